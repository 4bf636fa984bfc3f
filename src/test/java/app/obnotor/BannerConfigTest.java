package app.obnotor;

import static org.junit.Assert.*;

import java.io.File;

import jp.solvolor.LibUtil.TextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerConfigTest {

    @Test
    public void parsesCampaignsOfAppConfig() throws Exception {
        BannerConfig.BannerConfigMap map = BannerConfig.parseConfigXml(
                TextUtil.readFile(new File("stubs/server/data/res/app/config/APP_ID.xml")));
        // Only the two campaign keys are kept; the other configs are ignored.
        assertEquals(2, map.size());
        BannerConfig simul = map.get("image_before_simul_play");
        assertEquals("image_before_simul_play", simul.key);
        assertEquals(1, simul.entries.size());
        BannerConfig.BannerItem item = simul.entries.get(0);
        assertEquals("cp-2026-winter", item.evid);
        assertEquals("http://solvolor.jp/res/campaign/cp-2026-winter.png", item.img);
        assertEquals("http://solvolor.jp/campaign/winter/", item.href);
        assertEquals("100%", item.displaySize);
        assertEquals("5", item.displayDuration);
        assertEquals("20261201000000", item.fromTime);
        assertEquals("20261231235959", item.toTime);
        assertEquals("tf-guide-01", map.get("image_when_timefree_tab_tap").entries.get(0).evid);
    }

    @Test
    public void campaignWithoutItemsAndMalformed() {
        BannerConfig.BannerConfigMap map = BannerConfig.parseConfigXml(
                TextUtil.encodeUTF8("<configs><config key='image_before_simul_play'><value text='x'/></config></configs>"));
        assertTrue(map.get("image_before_simul_play").entries.isEmpty());
        assertNull(BannerConfig.parseConfigXml(TextUtil.encodeUTF8("<configs><config>")));
    }
}
