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
public class RegionGroupTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Logger log = new Logger("test");

    @Test
    public void parsesRegionList() {
        // The app passes its app id as the last argument (it filters app_only stations).
        RegionGroup.RegionList list = RegionGroup.parseFile(log, new File("stubs/server/data/v3/station/region/list-with-all.xml"), "APP_ID");
        assertEquals(8, list.size());
        RegionGroup kanto = list.get(1);
        assertEquals("kanto", kanto.id);
        assertEquals("関東", kanto.name);
        assertEquals(4, kanto.stations.size());
        assertEquals("JP14", kanto.stations.findById("HAMA").areaId);
        assertEquals("NAMI", ((Station) list.findById("kinki").stations.get(0)).stationId);
        assertEquals(7, list.indexOfId("zenkoku"));
        assertEquals(-1, list.indexOfId("tohoku"));
    }

    @Test
    public void malformedFileGivesNull() throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), "<region><stations region_id='kanto'>".getBytes(StandardCharsets.UTF_8));
        assertNull(RegionGroup.parseFile(log, f, "APP_ID"));
    }
}
