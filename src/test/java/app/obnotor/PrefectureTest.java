package app.obnotor;

import static org.junit.Assert.*;

import java.io.File;

import jp.solvolor.LibUtil.TextUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefectureTest {

    @Test
    public void parsesAreaList() throws Exception {
        JSONArray json = new JSONArray(TextUtil.readText(new File("stubs/server/data/area/area_list.json")));
        Prefecture.PrefectureList list = Prefecture.listFromJson(json);
        assertEquals(2, list.size());
        Prefecture tokyo = (Prefecture) list.get(0);
        assertEquals("Tokyo", tokyo.roman);
        // Each parsed area resolves to the entry of the fixed table.
        assertSame(Prefecture.PREFECTURES[12], Prefecture.findById(tokyo.id));
        assertEquals("埼玉", Prefecture.findById(((Prefecture) list.get(1)).id).name);
    }

    @Test
    public void skipsNonObjectsAndDefaultsMissingKeys() throws Exception {
        Prefecture.PrefectureList list = Prefecture.listFromJson(new JSONArray("[\"JP13\", null, 7, {\"id\":\"JP14\"}]"));
        assertEquals(1, list.size());
        Prefecture p = (Prefecture) list.get(0);
        assertEquals("JP14", p.id);
        assertEquals("", p.name);
        assertEquals("", Prefecture.fromJson(new JSONObject()).roman);
    }

    @Test
    public void findByIdUnknownGivesNull() {
        assertNull(Prefecture.findById("JP48"));
        assertNull(Prefecture.findById(null));
    }
}
