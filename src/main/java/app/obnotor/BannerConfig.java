/*
 * Converts banner configuration between an Android Bundle, org.json objects and an XML document,
 * all holding one shape: a map from a name to a BannerConfig, each with a key and an ordered list
 * of BannerItem records of seven string fields. The Bundle form stores a list as a count under
 * "list_entry" plus one nested bundle per index under "list_entry0", "list_entry1" and so on,
 * which toBundle writes and fromBundle reads back. The JSON form keeps the entries as an array
 * under "list_entry". parseConfigXml builds a map from XML and keeps only two named config keys,
 * while the Bundle and JSON parsers return null on null input.
 */
package app.obnotor;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import jp.solvolor.LibUtil.TextUtil;

public class BannerConfig {
    public String key;
    /**
     * Null when nothing was read: fromBundle leaves it null for a zero count and configFromJson
     * for no non-empty array, while parseConfigXml always sets a list, possibly empty.
     */
    public ArrayList<BannerItem> entries;

    /**
     * Reads the layout written by toBundle; a missing count reads as 0, and absent index bundles
     * are skipped, so the list can be shorter than the count.
     */
    private static BannerConfig fromBundle(Bundle b) {
        if (b == null) {
            return null;
        }

        BannerConfig s = new BannerConfig();

        s.key = b.getString("key");
        int len = b.getInt("list_entry", 0);
        // With a zero count entries stays null rather than becoming an empty list.
        if (len > 0) {
            s.entries = new ArrayList<BannerItem>();
            for (int i = 0; i < len; ++i) {
                BannerItem bc = bannerItemFromBundle(b.getBundle("list_entry" + i));
                if (bc != null) {
                    s.entries.add(bc);
                }
            }
        }

        return s;
    }

    /**
     * Key names match BannerItem.toBundle; a missing key leaves its field null, since
     * Bundle.getString returns null for absent keys.
     */
    private static BannerItem bannerItemFromBundle(Bundle b) {
        if (b == null) {
            return null;
        }

        BannerItem s = new BannerItem();

        s.evid = b.getString("evid");
        s.img = b.getString("img");
        s.href = b.getString("href");
        s.displaySize = b.getString("display_size");
        s.displayDuration = b.getString("display_duration");
        s.fromTime = b.getString("ft");
        s.toTime = b.getString("to");

        return s;
    }

    /**
     * Unlike the Bundle path, optString turns a missing field into an empty string instead of
     * null.
     */
    private static BannerItem bannerItemFromJson(JSONObject j) {
        if (j == null) {
            return null;
        }

        BannerItem s = new BannerItem();

        s.evid = j.optString("evid");
        s.img = j.optString("img");
        s.href = j.optString("href");
        s.displaySize = j.optString("display_size");
        s.displayDuration = j.optString("display_duration");
        s.fromTime = j.optString("ft");
        s.toTime = j.optString("to");

        return s;
    }

    private static BannerConfig configFromJson(JSONObject j) {
        if (j == null) {
            return null;
        }

        BannerConfig s = new BannerConfig();
        // A "key" field supplies s.key directly; any other non-empty key except "list_entry"
        // overwrites s.key, so the result keeps the last such key visited. Entries
        // come only from the last key that maps to a non-empty array, because each such array
        // replaces the previous list.
        Iterator<String> itr = j.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            if (key == null || key.length() == 0) {
                continue;
            }

            if ("key".equals(key)) {
                s.key = j.optString(key);
            } else if (!"list_entry".equals(key)) {
                s.key = key;
            }
            // Every non-empty name, "key" included, is also tried as an array; a value that is not
            // an array is skipped once the key handling above is done.
            JSONArray jl = j.optJSONArray(key);
            if (jl == null) {
                continue;
            }

            int len = jl.length();
            if (len > 0) {
                // An empty array does not reach this line, so it leaves any earlier list in place.
                s.entries = new ArrayList<BannerItem>();
                for (int i = 0; i < len; ++i) {
                    // optJSONObject gives null for an element that is not an object, and that null
                    // is added as is, so entries can hold null items.
                    BannerItem bc = bannerItemFromJson(jl.optJSONObject(i));
                    s.entries.add(bc);
                }
            }
        }

        return s;
    }

    /**
     * Treats every top-level name as a config name; a value that is not a Bundle comes back null
     * from getBundle, so the map stores null for that name.
     */
    public static BannerConfigMap mapFromBundle(Bundle b) {
        if (b == null) {
            return null;
        }

        BannerConfigMap map = new BannerConfigMap();
        for (String key : b.keySet()) {
            BannerConfig s = fromBundle(b.getBundle(key));
            map.put(key, s);
        }
        return map;
    }

    /**
     * Empty names and values that are not JSON objects are skipped, so unlike mapFromBundle this
     * never stores a null value.
     */
    public static BannerConfigMap mapFromJson(JSONObject j) {
        if (j == null) {
            return null;
        }

        BannerConfigMap map = new BannerConfigMap();

        Iterator<String> itr = j.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            if (key == null || key.length() == 0) {
                continue;
            }

            JSONObject jl = j.optJSONObject(key);
            if (jl == null) {
                continue;
            }

            BannerConfig bc = configFromJson(jl);
            map.put(key, bc);

        }

        return map;
    }

    /**
     * The count is written only for a non-null list, and fromBundle reads a zero count as null, so
     * both a null and an empty list come back as null.
     */
    public Bundle toBundle() {
        Bundle b = new Bundle();

        b.putString("key", this.key);
        if (this.entries != null) {
            b.putInt("list_entry", this.entries.size());
            for(int i = 0; i < this.entries.size(); ++i) {
                b.putBundle("list_entry" + i, this.entries.get(i).toBundle());
            }
        }

        return b;
    }

    /**
     * With a null key, JSONObject.put drops the name, so no "key" field is written; configFromJson
     * reads "key" and "list_entry" back on a round trip.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject j = new JSONObject();

        j.put("key", this.key);
        JSONArray jl = new JSONArray();
        if (this.entries != null) {
            for (BannerItem e : this.entries) {
                jl.put(e.toJson());
            }
        }
        j.put("list_entry", jl);

        return j;
    }

    /**
     * One banner record whose fields are kept as the strings read; the size, duration and time
     * values are not parsed here.
     */
    public static class BannerItem {

        public String displaySize;
        public String displayDuration;
        public String evid;
        public String img;
        public String href;
        public String fromTime;
        public String toTime;

        public BannerItem() {
        }

        /**
         * Key names must stay in step with bannerItemFromBundle, bannerItemFromJson and the XML
         * attribute names.
         */
        public Bundle toBundle() {
            Bundle b = new Bundle();

            b.putString("evid", this.evid);
            b.putString("img", this.img);
            b.putString("href", this.href);
            b.putString("display_size", this.displaySize);
            b.putString("display_duration", this.displayDuration);
            b.putString("ft", this.fromTime);
            b.putString("to", this.toTime);

            return b;
        }

        /**
         * Null fields are left out by JSONObject.put, and bannerItemFromJson later reads them as
         * empty strings.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject j = new JSONObject();
            j.put("evid", this.evid);
            j.put("img", this.img);
            j.put("href", this.href);
            j.put("display_size", this.displaySize);
            j.put("display_duration", this.displayDuration);
            j.put("ft", this.fromTime);
            j.put("to", this.toTime);
            return j;
        }
    }

    public static class BannerConfigMap extends HashMap<String, BannerConfig> {

        public Bundle toBundle() {
            Bundle b = new Bundle();

            // Calls toBundle on each value, so every value in the map must be non-null here and in
            // toJson.
            for (Map.Entry<String, BannerConfig> entry : entrySet()) {
                b.putBundle(entry.getKey(), entry.getValue().toBundle());
            }

            return b;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject j = new JSONObject();

            for (Map.Entry<String, BannerConfig> entry : entrySet()) {
                j.put(entry.getKey(), entry.getValue().toJson());
            }

            return j;
        }
    }

    /**
     * Any Throwable raised while parsing or walking the tree is printed and turns the whole result
     * into null.
     */
    public static BannerConfigMap parseConfigXml(byte[] data) {
        try {
            Element ele = TextUtil.getRootElement(TextUtil.parseDocument(data));
            BannerConfigMap map = new BannerConfigMap();

            // getElementsByTagName matches config elements at any depth below the root, in
            // document order.
            NodeList configNods = ele.getElementsByTagName("config");

            for (int i0 = 0; i0 < configNods.getLength(); ++i0) {
                Node configNode = configNods.item(i0);
                String key = null;

                String attr = TextUtil.getAttribute(configNode.getAttributes(), "key");
                if (attr != null) {
                    key = attr;
                }

                // Configs with no key attribute or any other key are dropped, so only these two
                // keys can reach the map.
                if (!"image_before_simul_play".equals(key) && !"image_when_timefree_tab_tap".equals(key))
                    continue;

                BannerConfig eleConfig = new BannerConfig();
                eleConfig.key = key;
                // A kept config always gets a list, empty when it has no item children.
                eleConfig.entries = new ArrayList<BannerItem>();

                // Only direct children are read, and the name check skips text and any element not
                // named item.
                NodeList itemNodeList = configNode.getChildNodes();
                for (int i1 = 0; i1 < itemNodeList.getLength(); ++i1) {
                    Node itemNode = itemNodeList.item(i1);

                    if(!"item".equals(itemNode.getNodeName()))
                        continue;

                    BannerItem item = new BannerItem();
                    // An absent attribute leaves its field null, unlike the JSON path.
                    attr = TextUtil.getAttribute(itemNode.getAttributes(), "evid");
                    if (attr != null) {
                        item.evid = attr;
                    }

                    attr = TextUtil.getAttribute(itemNode.getAttributes(), "img");
                    if (attr != null) {
                        item.img = attr;
                    }

                    attr = TextUtil.getAttribute(itemNode.getAttributes(), "href");
                    if (attr != null) {
                        item.href = attr;
                    }

                    attr = TextUtil.getAttribute(itemNode.getAttributes(),"display_size");
                    if (attr != null) {
                        item.displaySize = attr;
                    }

                    attr = TextUtil.getAttribute(itemNode.getAttributes(), "display_duration");
                    if (attr != null) {
                        item.displayDuration = attr;
                    }

                    attr = TextUtil.getAttribute(itemNode.getAttributes(), "ft");
                    if (attr != null) {
                        item.fromTime = attr;
                    }

                    attr = TextUtil.getAttribute(itemNode.getAttributes(), "to");
                    if (attr != null) {
                        item.toTime = attr;
                    }

                    eleConfig.entries.add(item);
                }

                if (!TextUtils.isEmpty(key)) {
                    // A later config with the same key replaces an earlier one.
                    map.put(key, eleConfig);
                }
            }

            return map;
        } catch ( Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
}
