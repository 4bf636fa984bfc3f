package app.obnotor;

import static org.junit.Assert.*;

import java.io.File;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;

import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.TextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideParserTest {
    private static final String DATA = "stubs/server/data/";
    private final Logger log = new Logger("test");

    private GuideParser.StationMap parse(String path) throws Exception {
        return GuideParser.parseRoot(TextUtil.parseXmlFile(new File(DATA + path)), log);
    }

    private static long tokyo(int d, int h, int m) {
        return ZonedDateTime.of(2026, 12, d, h, m, 0, 0, ZoneId.of("Asia/Tokyo")).toInstant().toEpochMilli();
    }

    @Test
    public void parsesGuideByDate() throws Exception {
        GuideParser.StationMap map = parse("v3/program/date/20261214/JP13.xml");
        assertEquals("1800", map.title);
        assertEquals(3, map.size());
        GuideParser.StationPrograms sola = map.get("SOLA");
        assertEquals("ソラFM", sola.stationName);
        assertEquals("20261214", sola.date);
        assertEquals(3, sola.size());
        GuideParser.ProgramItem first = sola.get(0);
        assertEquals("ソラ・モーニング", first.title);
        assertEquals("SOLA", first.stationId);
        assertEquals("0500", first.startTimeS);
        assertEquals("<p>交通情報は毎時15分から。</p>", first.info);
        assertEquals(tokyo(14, 5, 0), first.startMillis);
        assertEquals(tokyo(14, 9, 0), first.endMillis);
        assertEquals(Arrays.asList("#ソラモ"), first.getMetaValues("twitter"));
        assertFalse(first.failedRecord);
    }

    @Test
    public void parsesGuideOfStation() throws Exception {
        GuideParser.StationPrograms sola = parse("v3/program/station/date/20261214/SOLA.xml").get("SOLA");
        assertEquals(6, sola.size());
        // The broadcast day runs from 05:00 to 05:00 the next day.
        assertEquals(tokyo(15, 5, 0), sola.get(5).endMillis);
        assertEquals("0", sola.get(5).tsInNg);
        // An empty <metas/> leaves metas null.
        assertNull(sola.get(5).metas);
    }

    @Test
    public void parsesNowOnAir() throws Exception {
        GuideParser.StationMap map = parse("v3/program/now/JP13.xml");
        assertEquals(3, map.size());
        GuideParser.StationPrograms mnt = map.get("MNT");
        assertEquals(2, mnt.size());
        assertEquals("港 一郎", mnt.get(0).performer);
        assertEquals(tokyo(14, 8, 30), mnt.get(0).endMillis);
    }

    @Test
    public void rejectsOtherRootAndDropsStationsWithoutPrograms() throws Exception {
        assertNull(GuideParser.parseRoot(null, log));
        assertNull(GuideParser.parseRoot(TextUtil.parseXmlString("<radiko><stations/></radiko>"), log));
        GuideParser.StationMap map = GuideParser.parseRoot(TextUtil.parseXmlString("<solvolor><stations>"
                + "<station id='A'><name>A</name><progs><date>20261214</date></progs></station>"
                + "<station id='B'><progs><prog ft='20261214050000' to='20261214060000'>"
                + "<failed_record>1</failed_record></prog></progs></station>"
                + "</stations></solvolor>"), log);
        assertEquals(1, map.size());
        assertTrue(map.get("B").get(0).failedRecord);
    }

    @Test
    public void parsesSearchResult() throws Exception {
        GuideParser.SearchResult r = GuideParser.parseSearch(TextUtil.readFile(new File(DATA + "v3/api/program/search.json")), log);
        assertEquals(2, r.resultCount);
        assertEquals(0, r.pageIdx);
        assertEquals(Arrays.asList("モーニング"), r.keyList);
        // An empty "kakuchou" array gives null, not an empty list.
        assertNull(r.kakuchouList);
        assertEquals(2, r.size());
        GuideParser.ProgramItem item = r.get(0);
        assertEquals("SOLA", item.stationId);
        assertEquals("20261214050000", item.startTime);
        assertEquals(tokyo(14, 5, 0), item.startMillis);
        assertEquals(Arrays.asList("#ソラモ"), item.getMetaValues("twitter"));
        assertEquals("past", item.status);
        assertNull(r.get(1).metas);
    }

    @Test
    public void searchSkipsItemWithoutTimesAndRejectsMalformed() {
        GuideParser.SearchResult r = GuideParser.parseSearch(TextUtil.encodeUTF8("{\"data\":["
                + "{\"title\":\"no times\"},"
                + "{\"title\":\"ok\",\"start_time\":\"2026-12-14 05:00:00\",\"end_time\":\"2026-12-14 06:00:00\"}]}"), log);
        assertEquals(0, r.resultCount);
        assertEquals(1, r.size());
        assertEquals("ok", r.get(0).title);
        assertNull(GuideParser.parseSearch(TextUtil.encodeUTF8("{\"data\":["), log));
    }
}
