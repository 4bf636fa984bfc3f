package app.feed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.solvolor.LibUtil.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioWebItemTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Logger log = new Logger("test");

    @Test
    public void parsesEvents() {
        RadioWebItem.RadioWebList list = RadioWebItem.parseList(new File("stubs/server/data/v3/radioweb/bansen/JP13.xml"), log);
        assertEquals(2, list.size());
        RadioWebItem ev = list.get(0);
        assertEquals("ev-20261220-sola", ev.itemId);
        assertEquals("event", ev.type);
        assertEquals("SOLA", ev.stationId);
        assertEquals("ソラFM", ev.stationName);
        assertEquals("http://solvolor.jp/res/radioweb/ev-20261220-sola.jpg", ev.imageUrl);
        assertEquals("http://www.sola-fm.example/event/winter-live/", ev.detailUrl);
        assertEquals("ソラ・モーニング", ev.programName);
        assertEquals("12月20日(日) 9:00〜11:00", ev.onair);
        assertEquals("青井 空", ev.performer);
        assertEquals("present", list.get(1).type);
    }

    @Test
    public void otherRootOrMalformedGivesNullAndNoItemsGivesEmptyList() throws Exception {
        assertNull(RadioWebItem.parseList(write("<events><item/></events>"), log));
        assertNull(RadioWebItem.parseList(write("<radioweb><item>"), log));
        assertTrue(RadioWebItem.parseList(write("<radioweb/>"), log).isEmpty());
    }

    private File write(String xml) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
