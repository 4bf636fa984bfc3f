/*
 * Holds one logo (URL, width, height, preferred flag and local file path) and converts it to and
 * from Bundle and JSON under one-letter keys. The list helpers store logos as nested bundles under
 * "0", "1", … or as a JSON array. SolvolorStation uses them to carry its logo_list. Missing
 * numeric and boolean fields decode to 0 and false.
 */
package jp.solvolor.LibBase;

import android.os.Bundle;

import java.util.ArrayList;

import jp.solvolor.LibUtil.TextUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolvolorStationLogo {

    /**
     * The same short keys are used in both the Bundle and the JSON form.
     */
    private static final String EXTRA_FILEPATH = "f";
    private static final String EXTRA_URL = "u";
    private static final String EXTRA_WIDTH = "w";
    private static final String EXTRA_HEIGHT = "h";
    private static final String EXTRA_PREFERED= "p";

    public String url;
    public int width;
    public int height;
    public boolean preferred;

    public String filepath; // ローカルファイルパス

    public Bundle encodeBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_URL, url);
        bundle.putInt(EXTRA_WIDTH, width);
        bundle.putInt(EXTRA_HEIGHT, height);
        bundle.putBoolean(EXTRA_PREFERED, preferred);
        bundle.putString(EXTRA_FILEPATH, filepath);
        return bundle;
    }

    public JSONObject encodeJSON() throws JSONException {
        JSONObject jso = new JSONObject();
        jso.put(EXTRA_URL, url);
        jso.put(EXTRA_WIDTH, width);
        jso.put(EXTRA_HEIGHT, height);
        jso.put(EXTRA_PREFERED, preferred);
        jso.put(EXTRA_FILEPATH, filepath);
        return jso;
    }

    /**
     * Missing width, height or preferred keys keep the field defaults 0, 0 and false; missing
     * strings give null.
     */
    public static SolvolorStationLogo decodeBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        SolvolorStationLogo logo = new SolvolorStationLogo();
        logo.url = bundle.getString(EXTRA_URL);
        logo.width = bundle.getInt(EXTRA_WIDTH, logo.width);
        logo.height = bundle.getInt(EXTRA_HEIGHT, logo.height);
        logo.preferred = bundle.getBoolean(EXTRA_PREFERED, logo.preferred);
        logo.filepath = bundle.getString(EXTRA_FILEPATH);
        return logo;
    }

    /**
     * url falls back to "" but filepath falls back to null, so an absent URL decodes differently
     * here than from a Bundle.
     */
    public static SolvolorStationLogo decodeJSON(JSONObject jso) {
        if (jso == null) {
            return null;
        }
        SolvolorStationLogo logo = new SolvolorStationLogo();
        logo.url = TextUtil.optString(jso, EXTRA_URL, "");
        logo.width = jso.optInt(EXTRA_WIDTH, logo.width);
        logo.height = jso.optInt(EXTRA_HEIGHT, logo.height);
        logo.preferred = jso.optBoolean(EXTRA_PREFERED, logo.preferred);
        logo.filepath = TextUtil.optString(jso, EXTRA_FILEPATH, null);
        return logo;
    }

    /**
     * The index advances even for null logos, and decodeBundleFromList stops at the first missing
     * index, so logos after a null entry are not read back.
     */
    public static Bundle encodeBundleFromList(Iterable<SolvolorStationLogo> logos) {
        if (logos == null) {
            return null;
        }
        int i = 0;
        Bundle bundle = new Bundle();
        for (SolvolorStationLogo logo : logos) {
            if (logo != null) {
                bundle.putBundle(Integer.toString(i), logo.encodeBundle());
            }
            i++;
        }
        return bundle;
    }

    /**
     * A key holding something other than a Bundle makes getBundle return null, which adds a null
     * logo to the list.
     */
    public static List decodeBundleFromList(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        List list = new List();
        for (int i = 0; ; i++) {
            String key = Integer.toString(i);
            if (!bundle.containsKey(key)) {
                break;
            }
            list.add(decodeBundle(bundle.getBundle(key)));
        }
        return list;
    }

    /**
     * Null logos are skipped, so the array can be shorter than the list.
     */
    public static JSONArray encodeJSONFromList(List list) throws JSONException {
        if (list == null) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        for (SolvolorStationLogo logo : list) {
            if (logo != null) {
                jsonArray.put(logo.encodeJSON());
            }
        }
        return jsonArray;
    }

    /**
     * Elements that are not JSON objects are skipped.
     */
    public static List decodeJSONFromList(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }
        List list = new List();
        int count = jsonArray.length();
        for (int i = 0; i < count; i++) {
            Object o = jsonArray.opt(i);
            if (o instanceof JSONObject) {
                list.add(decodeJSON((JSONObject) o));
            }
        }
        return list;
    }

    /**
     * A named list type shared by SolvolorStation.logo_list and these helpers; it adds no behavior
     * to ArrayList.
     */
    public static class List extends ArrayList<SolvolorStationLogo> {

    }
}
