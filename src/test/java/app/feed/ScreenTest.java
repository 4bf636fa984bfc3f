package app.feed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void parsesHowTo() {
        Screen.ScreenMap map = Screen.parseScreenFile(new File("stubs/server/data/howto/index.xml"));
        assertEquals(4, map.size());
        Screen top = map.get("root");
        assertEquals("使い方", top.title);
        assertEquals(3, top.entries.size());
        Screen.ScreenEntry entry = (Screen.ScreenEntry) top.entries.get(1);
        assertEquals("timefree", entry.id);
        assertEquals("タイムフリーで聴く", entry.title);
        assertFalse(top.hasImages());
        Screen timefree = map.get(entry.id);
        assertEquals(3, timefree.imageUrls.size());
        assertEquals("http://solvolor.jp/howto/img/timefree_1.png", timefree.imageUrls.get(0));
        assertNull(timefree.entries);
    }

    @Test
    public void untitledScreenDroppedAndImageValueIsNoEntry() throws Exception {
        Screen.ScreenMap map = Screen.parseScreenFile(write("<screens><screen id='a'/>"
                + "<screen id='b' title='B'><value id='c' title='C' img='http://x/c.png'/></screen></screens>"));
        assertEquals(1, map.size());
        Screen b = map.get("b");
        assertNull(b.entries);
        assertEquals(1, b.imageUrls.size());
        assertNull(Screen.parseScreenFile(write("<screens><screen>")));
    }

    private File write(String xml) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
