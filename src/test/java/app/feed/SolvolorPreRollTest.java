package app.feed;

import static org.junit.Assert.*;

import java.io.File;

import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.TextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SolvolorPreRollTest {
    private final Logger log = new Logger("test");

    @Test
    public void parsesMovieList() throws Exception {
        SolvolorPreRoll.PreRollList list = SolvolorPreRoll.parse(TextUtil.readFile(new File("stubs/server/data/movie-list.xml")), log);
        assertEquals(2, list.size());
        SolvolorPreRoll first = (SolvolorPreRoll) list.get(0);
        assertEquals("冬のキャンペーン", first.title);
        assertEquals("pr-2026-winter", first.evid);
        assertEquals("http://solvolor.jp/campaign/winter/", first.cmUrl);
        assertEquals(3.0f, first.priority, 0f);
        assertEquals(2, first.streams.size());
        SolvolorPreRoll.StreamInfo hd = (SolvolorPreRoll.StreamInfo) first.streams.get(1);
        assertEquals(1280, hd.width);
        assertEquals(2500000, hd.bandwidth);
        assertEquals("http://solvolor.jp/res/preroll/pr-2026-winter_720p.mp4", hd.url);
    }

    @Test
    public void priorityAndStreamDefaults() {
        SolvolorPreRoll.PreRollList list = SolvolorPreRoll.parse(TextUtil.encodeUTF8("<movie>"
                + "<item title='zero' prio='0'/>"
                + "<item title='no prio'><url>http://x/a.mp4</url></item></movie>"), log);
        assertEquals(1, list.size());
        SolvolorPreRoll item = (SolvolorPreRoll) list.get(0);
        assertEquals(1.0f, item.priority, 0f);
        SolvolorPreRoll.StreamInfo s = (SolvolorPreRoll.StreamInfo) item.streams.get(0);
        assertEquals(1, s.width);
        assertEquals(1, s.bandwidth);
    }

    @Test
    public void otherRootOrMalformedGivesNull() {
        assertNull(SolvolorPreRoll.parse(TextUtil.encodeUTF8("<jacket><item/></jacket>"), log));
        assertNull(SolvolorPreRoll.parse(TextUtil.encodeUTF8("<movie><item>"), log));
    }
}
