package app.obnotor;

import static org.junit.Assert.*;

import java.io.File;

import jp.solvolor.LibUtil.TextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigMapTest {

    @Test
    public void parsesAppConfig() throws Exception {
        ConfigMap map = ConfigMap.parseXml(TextUtil.readFile(new File("stubs/server/data/res/app/config/APP_ID.xml")));
        // The two campaign configs hold <item>s, not <value>s, so they are dropped.
        assertEquals(7, map.size());
        assertNull(map.get("image_before_simul_play"));
        assertEquals("http://solvolor.jp/howto/index.xml", map.getFirst("solvolor_howto"));
        assertEquals("10800", map.getFirst("available_time_of_timefree"));
        assertArrayEquals(new String[]{"http://solvolor.jp/res/program/default/live_1.png",
                "http://solvolor.jp/res/program/default/live_2.png"}, map.get("program_default_image_live"));
    }

    @Test
    public void dropsConfigsWithEmptyKeyOrNoValues() {
        ConfigMap map = ConfigMap.parseXml(TextUtil.encodeUTF8("<configs>"
                + "<config key=''><value text='x'/></config>"
                + "<config key='no_text'><value/></config>"
                + "<config key='a'><value text='1'/></config>"
                + "<config key='a'><value text=''/><other text='2'/></config>"
                + "</configs>"));
        // The repeated key replaces the earlier one; its empty string is kept.
        assertEquals(1, map.size());
        assertArrayEquals(new String[]{""}, map.get("a"));
    }

    @Test
    public void emptyOrMalformedGivesNull() {
        assertNull(ConfigMap.parseXml(TextUtil.encodeUTF8("<configs><config key='a'/></configs>")));
        assertNull(ConfigMap.parseXml(TextUtil.encodeUTF8("<configs><config key='a'>")));
    }
}
