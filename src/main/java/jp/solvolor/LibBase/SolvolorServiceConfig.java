/*
 * Holds configuration entries as a map from each key to an array of one or more strings, filled
 * from UTF-8 XML bytes by parse, or rebuilt from a Bundle or JSON object that encodeBundle or
 * encodeJSON produced. Every reader and writer drops null keys and null or empty arrays, so a
 * round trip keeps only keys that have at least one value. get1 reads the first value of a key.
 */
package jp.solvolor.LibBase;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.solvolor.LibUtil.TextUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ServiceConfig (の一部) の読み込み用の特殊Map
 */

@SuppressWarnings("unused")
public class SolvolorServiceConfig extends HashMap<String, String[]> {

    /**
     * These constants name keys callers look up with get or get1; the map itself accepts any key
     * string.
     */
    public static final String KEY_UPDATE = "update";

    public static final String KEY_AVAILABLE_TIME_OF_TIMEFREE = "available_time_of_timefree";
    public static final String KEY_REMAINING_TIME_OF_TIMEFREE = "remaining_time_of_timefree";
    public static final String KEY_SHOW_RPAA_BANNER = "show_rpaa_banner";

    public static final String KEY_PROGRAM_DEFAULT_IMAGE_LIVE = "program_default_image_live";
    public static final String KEY_PROGRAM_DEFAULT_IMAGE_TIMEFREE = "program_default_image_timefree";

    public static final String KEY_SOLVOLOR_HOWTO = "solvolor_howto";

    // 先頭の値を返す。値がない場合は null
    public String get1(final String key) {
        String[] a = get(key);
        return a != null && a.length != 0 ? a[0] : null;
    }

    /**
     * Passed to toArray only to fix the result type; because its length is zero, toArray allocates
     * a new array sized to the list, so this shared instance is never filled.
     */
    static final String[] emptyStringArray = new String[0];

    /**
     * Each non-empty array is put as a string array under its own key, which is the only form
     * decodeBundle reads back.
     */
    public Bundle encodeBundle() {
        Bundle bundle = new Bundle();
        for (Entry<String, String[]> e : entrySet()) {
            String key = e.getKey();
            String[] values = e.getValue();
            if (key == null || values == null) {
                continue;
            }
            if (values.length == 0) {
                continue;
            }
            bundle.putStringArray(key, values);
        }
        return bundle;
    }

    /**
     * Null elements inside an array are dropped, so ["a", null, "b"] is written as ["a","b"]. An
     * array holding only nulls is still written, as an empty JSONArray, which decodeJSON then
     * skips.
     */
    public JSONObject encodeJSON() throws JSONException {
        JSONObject jso = new JSONObject();
        for (Entry<String, String[]> e : entrySet()) {
            String key = e.getKey();
            String[] values = e.getValue();
            if (key == null || values == null) {
                continue;
            }
            if (values.length == 0) {
                continue;
            }
            JSONArray array = new JSONArray();
            for (String v : values) {
                if (v != null) {
                    array.put(v);
                }
            }
            jso.put(key, array);
        }
        return jso;
    }

    /**
     * Bundle.getStringArray yields null for a key whose value is not a string array, so such keys
     * are skipped along with empty keys and empty arrays.
     */
    public static SolvolorServiceConfig decodeBundle(final Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        final SolvolorServiceConfig config = new SolvolorServiceConfig();
        for (final String key : bundle.keySet()) {
            if (key == null || key.length() == 0) {
                continue;
            }
            final String[] values = bundle.getStringArray(key);
            if (values == null || values.length == 0) {
                continue;
            }
            config.put(key, values);
        }
        return config;
    }

    /**
     * Values that are not JSON arrays are skipped because optJSONArray returns null for them.
     * Elements that TextUtil.optString maps to null are dropped, and a key is stored only if at
     * least one value remains.
     */
    public static SolvolorServiceConfig decodeJSON(final JSONObject jsonObject) {
        final SolvolorServiceConfig config = new SolvolorServiceConfig();
        Iterator<String> i = jsonObject.keys();
        while (i.hasNext()) {
            String key = i.next();
            if (key == null || key.length() == 0) {
                continue;
            }
            JSONArray array = jsonObject.optJSONArray(key);
            if (array == null) {
                continue;
            }
            int len = array.length();
            if (len > 0) {
                ArrayList<String> list = new ArrayList<>();
                for (int i1 = 0; i1 < len; i1++) {
                    String v = TextUtil.optString(array, i1, null);
                    if (v != null) {
                        list.add(v);
                    }
                }
                if (list.size() > 0) {
                    String[] a = list.toArray(emptyStringArray);
                    config.put(key, a);
                }
            }
        }
        return config;
    }

    /**
     * Finds every <config> element under the root, takes its key attribute, and collects the text
     * attribute of each direct child <value> in document order. For example <config
     * key="update"><value text="a"/><value text="b"/></config> stores "update" mapped to
     * ["a","b"]. A later config with the same key replaces the earlier one.
     */
    public static SolvolorServiceConfig parse(byte[] data) {
        try {
            Element root = TextUtil.xml_document(TextUtil.decodeUTF8(data));
            SolvolorServiceConfig config = new SolvolorServiceConfig();
            NodeList config_list = root.getElementsByTagName("config");
            int count = config_list.getLength();
            for (int i = 0; i < count; i++) {
                Node config_node = config_list.item(i);
                NamedNodeMap attrs = config_node.getAttributes();
                String key = TextUtil.getAttrValue(attrs, "key");
                ArrayList<String> values = new ArrayList<>();
                NodeList nodes = config_node.getChildNodes();
                for (int i2 = 0; i2 < nodes.getLength(); i2++) {
                    Node node = nodes.item(i2);
                    // Only direct children named "value" count; text and whitespace nodes fail
                    // this name test.
                    if ("value".equals(node.getNodeName())) {
                        String v = TextUtil.getAttrValue(node.getAttributes(), "text");
                        if (v != null) {
                            values.add(v);
                        }
                    }
                }
                if (!TextUtils.isEmpty(key) && values.size() > 0) {
                    config.put(key, values.toArray(emptyStringArray));
                }
            }
            // An empty result is returned as null, the same as any exception, so callers cannot
            // tell "no entries" from a failure.
            return config.isEmpty() ? null : config;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

}
