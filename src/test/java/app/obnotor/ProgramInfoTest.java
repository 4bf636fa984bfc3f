package app.obnotor;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import jp.solvolor.LibUtil.TextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgramInfoTest {

    private static ProgramInfo.ProgramInfoList load() throws Exception {
        // The stand-in dates its items by days before today; here they all fall on one date.
        return ProgramInfo.parseList(TextUtil.readText(new File("stubs/server/data/v2/information2/JP13.xml"))
                .replaceAll("DAYS_AGO_\\d+", "2026/12/14"));
    }

    @Test
    public void parsesInformation() throws Exception {
        ProgramInfo.ProgramInfoList list = load();
        assertEquals(3, list.size());
        ProgramInfo first = list.get(0);
        assertTrue(first.important);
        assertEquals("9001", first.id);
        assertEquals("重要なお知らせ", first.categoryName);
        assertEquals("<p>12月30日 2:00〜5:00 はメンテナンスのため聴取できません。</p>", first.body);
        // An empty <img></img> keeps the "" default.
        assertEquals("", first.img);
        assertEquals(ZonedDateTime.of(2026, 12, 14, 0, 0, 0, 0, ZoneId.of("Asia/Tokyo")).toInstant().toEpochMilli(),
                first.getDateMillis());
        ProgramInfo second = list.get(1);
        assertFalse(second.important);
        assertEquals("SOLA", second.stationId);
        assertEquals("http://solvolor.jp/res/information/9002.jpg", second.img);
    }

    @Test
    public void passesThroughBytesAsTheNoticeScreenDoes() throws Exception {
        ProgramInfo info = ProgramInfo.fromBytes(load().get(1).toBytes());
        assertEquals("ソラFM 冬の特別番組のご案内", info.title);
        // Bytes of another serialized class give null.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject("not an info");
        }
        assertNull(ProgramInfo.fromBytes(out.toByteArray()));
    }

    @Test
    public void malformedGivesNullAndEmptyGivesEmptyList() {
        assertNull(ProgramInfo.parseList("<informations><info>"));
        assertTrue(ProgramInfo.parseList("<informations/>").isEmpty());
    }
}
