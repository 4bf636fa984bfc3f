package app.obnotor;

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
public class StationTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Logger log = new Logger("test");

    @Test
    public void parsesAreaStationList() {
        Station.StationList list = Station.parseStations(log, new File("stubs/server/data/v3/station/list/JP13.xml"), "APP_ID");
        assertEquals(4, list.size());
        Station sola = list.findById("SOLA");
        assertEquals("ソラFM", sola.stationName);
        assertEquals("SOLA FM", sola.asciiName);
        assertEquals("http://www.sola-fm.example/", sola.href);
        assertTrue(sola.areaFree && sola.timeFree);
        // Only the two "lrtrim" logos are kept.
        assertEquals(2, sola.logos.size());
        Logo logo = (Logo) sola.logos.get(0);
        assertEquals(224, logo.width);
        assertEquals("http://solvolor.jp/v2/static/station/logo/SOLA/224x100.png", logo.url);
        // KUMO is app_only for APP_ID, so this app keeps it.
        assertFalse(list.findById("KUMO").areaFree);
    }

    @Test
    public void parsesAllStationList() {
        Station.StationList list = Station.parseStations(log, new File("stubs/server/data/v3/station/region/list-with-all.xml"), "APP_ID");
        assertEquals(11, list.size());
        assertEquals("JP13", list.findById("SOLA").areaId);
        assertEquals("JP27", list.findById("NAMI").areaId);
        assertEquals(4, list.indexOfId("HAMA"));
    }

    @Test
    public void appOnlyAndLogoRules() throws Exception {
        File f = write("<stations>"
                + "<station><id>A</id><app_only>OTHER_APP</app_only></station>"
                + "<station><id>B</id><areafree>true</areafree>"
                + "<logo align='lrtrim'></logo><logo align='lrtrim'>http://x/b.png</logo></station>"
                + "</stations>");
        Station.StationList list = Station.parseStations(log, f, "APP_ID");
        assertEquals(1, list.size());
        Station b = (Station) list.get(0);
        assertFalse(b.areaFree);
        // The empty logo is skipped; the one without sizes gets 1x1.
        assertEquals(1, b.logos.size());
        Logo logo = (Logo) b.logos.get(0);
        assertEquals(1, logo.width);
        assertEquals(1, logo.height);
    }

    @Test
    public void unreadableFileGivesNull() throws Exception {
        assertNull(Station.parseStations(log, write("<stations><station>"), "APP_ID"));
        assertNull(Station.parseStations(log, new File(tmp.getRoot(), "missing.xml"), "APP_ID"));
    }

    private File write(String xml) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
