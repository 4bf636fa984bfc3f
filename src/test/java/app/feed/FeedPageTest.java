package app.feed;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.TextUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FeedPage reads the search suggest answer (SearchFormFragment.loadSuggest). */
@RunWith(RobolectricTestRunner.class)
public class FeedPageTest {
    private final Logger log = new Logger("test");

    @Test
    public void parsesSuggest() throws Exception {
        JSONObject root = new JSONObject(TextUtil.readText(new File("stubs/server/data/v3/api/program/search/suggest.json")));
        FeedPage page = FeedPage.parse(root, log);
        assertEquals(Arrays.asList("モー"), page.keys);
        // An empty array gives an empty list, an empty string null.
        assertEquals(Collections.emptyList(), page.stationIds);
        assertNull(page.regionId);
        assertEquals("JP13", page.curAreaId);
        assertEquals(3, page.resultCount);
        assertEquals(10, page.rowLimit);
        assertEquals(3, page.actions.size());
        FeedPage.ActionEntry second = (FeedPage.ActionEntry) page.actions.get(1);
        assertEquals("ソラ・モーニング", second.key);
        assertEquals(2, second.actionRank);
    }

    @Test
    public void missingMetaFailsAndMissingFieldsDefault() throws Exception {
        assertNull(FeedPage.parse(new JSONObject("{\"data\":[]}"), log));
        assertNull(FeedPage.parse(null, log));
        FeedPage page = FeedPage.parse(new JSONObject("{\"meta\":{},\"data\":[\"x\",{\"key\":\"k\"}]}"), log);
        assertNull(page.keys);
        assertEquals(-1, page.resultCount);
        assertEquals(1, page.actions.size());
        assertEquals(-1, ((FeedPage.ActionEntry) page.actions.get(0)).actionRank);
        assertTrue(FeedPage.parse(new JSONObject("{\"meta\":{}}"), log).actions.isEmpty());
    }
}
