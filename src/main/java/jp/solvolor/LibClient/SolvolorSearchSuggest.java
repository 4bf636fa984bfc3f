/*
 * Reads a JSON search-suggestion response into one object. The "meta" object fills the query
 * fields, and the "data" array becomes a List of Item. parseStringList wraps parseRoot for raw
 * UTF-8 bytes and keeps only the non-empty keys. Item and List convert to and from Android
 * Bundles, so a result list can be saved and restored. parseRoot gives null on a null root, a
 * missing "meta", or any thrown error.
 */
package jp.solvolor.LibClient;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.TextUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolvolorSearchSuggest {
    /**
     * Null when meta has no such array; empty strings inside it are dropped.
     */
    public ArrayList<String> key;
    public ArrayList<String> station_id;
    public ArrayList<String> area_id;
    public String cur_area_id;
    public String region_id;
    public String start_day;
    public String end_day;
    public String filter;
    /**
     * result_count, page_idx and row_limit are -1 when absent or not readable as an int.
     */
    public int result_count;
    public int page_idx;
    public int row_limit;
    /**
     * Starts empty; parseRoot replaces it with the parsed list.
     */
    public List data = new List();

    public static SolvolorSearchSuggest parseRoot(JSONObject root, LogCategory lc) {
        try {
            if (root == null) {
                lc.e("parseRoot: root is null");
                return null;
            }
            JSONObject meta = root.optJSONObject("meta");
            if (meta == null) {
                lc.e("parseRoot: missing meta in JSON data");
                return null;
            }
            SolvolorSearchSuggest feed = new SolvolorSearchSuggest();

            feed.key = decodeStringArray(meta, "key");
            feed.station_id = decodeStringArray(meta, "station_id");
            feed.area_id = decodeStringArray(meta, "area_id");
            feed.cur_area_id = decodeString(meta, "cur_area_id");
            feed.region_id = decodeString(meta, "region_id");
            feed.start_day = decodeString(meta, "start_day");
            feed.end_day = decodeString(meta, "end_day");
            feed.filter = decodeString(meta, "filter");
            feed.result_count = decodeInt(meta, "result_count", -1);
            feed.page_idx = decodeInt(meta, "page_idx", -1);
            feed.row_limit = decodeInt(meta, "row_limit", -1);

            feed.data = new List();
            JSONArray items = root.optJSONArray("data");
            if (items != null) {
                for (int i = 0, n = items.length(); i < n; i++) {
                    // Elements that are not JSON objects give null here, and parseItem's null
                    // result skips them.
                    JSONObject item_json = items.optJSONObject(i);
                    Item item = parseItem(item_json);
                    if (item != null) {
                        feed.data.add(item);
                    }
                }
            }
            return feed;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static class Item {
        public String key;
        public int action_rank;

        /**
         * The keys "k" and "ar" must match those read in decodeBundle.
         */
        public Bundle encodeBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("k", key);
            bundle.putInt("ar", action_rank);
            return bundle;
        }
        public static Item decodeBundle(Bundle bundle) {
            Item item = new Item();
            item.key = bundle.getString("k");
            // Bundle.getInt gives 0 when "ar" is missing, not the -1 default used by parseItem.
            item.action_rank = bundle.getInt("ar");
            return item;
        }
    }
    public static class List extends ArrayList<Item> {
        /**
         * Stores the size under "n" and each non-null item under its index as a string. Example:
         * items A, null, B give n = 3, with bundles at "0" and "2". decodeBundle then yields A and
         * B, so null entries disappear on the round trip.
         */
        public Bundle encodeBundle() {
            Bundle bundle = new Bundle();
            int n = size();
            bundle.putInt("n", n);
            for (int i = 0; i < n; i++) {
                Item item = get(i);
                if (item != null) {
                    Bundle bundle_item = item.encodeBundle();
                    if (bundle_item != null) {
                        bundle.putBundle(Integer.toString(i), bundle_item);
                    }
                }
            }
            return bundle;
        }
        public static List decodeBundle(Bundle bundle) {
            List list = new List();
            int n = bundle.getInt("n");
            for (int i = 0; i < n; i++) {
                Bundle bundle_item = bundle.getBundle(Integer.toString(i));
                if (bundle_item != null) {
                    Item item = Item.decodeBundle(bundle_item);
                    list.add(item);
                }
            }
            return list;
        }
    }

    private static Item parseItem(JSONObject item_json) {
        if (item_json == null) {
            return null;
        }
        Item item = new Item();
        item.key = TextUtil.optString(item_json, "key");
        item.action_rank = decodeInt(item_json, "action_rank", -1);
        return item;
    }

    /**
     * Any failure, including a missing key, returns def.
     */
    private static int decodeInt(JSONObject json, String key, int def) {
        try {
            return json.getInt(key);
        } catch (Throwable e) {}
        return def;
    }
    /**
     * Empty strings become null, so callers only need to test for null.
     */
    private static String decodeString(JSONObject json, String key) {
        String s = TextUtil.optString(json, key);
        return TextUtils.isEmpty(s) ? null : s;
    }

    /**
     * Null when the key is absent or not an array. Empty entries are skipped, so positions can
     * shift relative to the JSON.
     */
    private static ArrayList<String> decodeStringArray(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        int n = array.length();
        ArrayList<String> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String item = TextUtil.optString(array, i);
            if (!TextUtils.isEmpty(item)) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Unlike parseRoot, errors from decoding the bytes or building the JSONObject propagate to the
     * caller. Returns null when parseRoot fails; otherwise returns the keys in order, without
     * empty ones.
     */
    public static ArrayList<String> parseStringList(byte[] bytes, LogCategory lc) throws Throwable {
        final JSONObject root = new JSONObject(TextUtil.decodeUTF8(bytes));
        final SolvolorSearchSuggest feed = parseRoot(root, lc);
        if (feed != null && feed.data != null) {
            ArrayList<String> list = new ArrayList<>();
            for (Item item : feed.data) {
                if (!TextUtils.isEmpty(item.key)) {
                    list.add(item.key);
                }
            }
            return list;
        }
        return null;
    }
}
