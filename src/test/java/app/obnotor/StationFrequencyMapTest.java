package app.obnotor;

import static org.junit.Assert.*;

import java.io.File;

import jp.solvolor.LibUtil.TextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationFrequencyMapTest {

    @Test
    public void parsesFrequencyMap() throws Exception {
        StationFrequencyMap map = StationFrequencyMap.fromXml(TextUtil.readFile(new File("stubs/server/data/res/station-frequency.xml")));
        assertEquals(3, map.stations.size());
        StationFrequencyMap.Station sola = map.getStation("SOLA");
        assertEquals(80000, sola.fmFrequency);
        assertEquals(35.6586, sola.latitude, 1e-9);
        assertEquals("東京タワー", sola.place);
        assertEquals(2, sola.relays.size());
        assertEquals(78600, sola.relays.get(0).fmFrequency);
        assertEquals(954, map.getStation("MNT").amFrequency);
        // An AM-only station has no FM frequency.
        StationFrequencyMap.Station kumo = map.getStation("KUMO");
        assertEquals(0, kumo.fmFrequency);
        assertEquals(1134, kumo.amFrequency);
    }

    @Test
    public void dropsStationWithoutIdAndRelayWithoutFrequency() {
        StationFrequencyMap map = StationFrequencyMap.fromXml(TextUtil.encodeUTF8("<stations>"
                + "<station name='no id' freq_fm='80.0'/>"
                + "<station id='A' freq_fm='120.0'><relay freq_fm='75.0' place='x'/><relay freq_fm='89.1'/></station>"
                + "</stations>"));
        assertEquals(1, map.stations.size());
        StationFrequencyMap.Station a = map.getStation("A");
        assertEquals(0, a.fmFrequency);
        assertEquals("?", a.stationName);
        assertEquals(1, a.relays.size());
        assertEquals("?", a.relays.get(0).place);
        assertNull(a.latitude);
    }

    @Test
    public void noStationsOrMalformedGivesNull() {
        assertNull(StationFrequencyMap.fromXml(TextUtil.encodeUTF8("<stations/>")));
        assertNull(StationFrequencyMap.fromXml(TextUtil.encodeUTF8("<stations><station id='A'>")));
    }
}
