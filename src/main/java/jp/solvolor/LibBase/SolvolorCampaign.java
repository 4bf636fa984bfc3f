/*
 * Reads campaign settings from XML and carries them between components as Bundles or JSON. parse
 * keeps only config elements whose key is one of the two KEY_ constants, building a campaign for
 * each key from its item children; each campaign holds a key and a list of Entry records whose
 * attributes are all kept as raw strings. Map holds campaigns by key and encodes each one, and the
 * two decodeMap overloads rebuild a Map from either form through the private decoders.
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SolvolorCampaign {

    /**
     * The same names serve as XML attribute names in parse and as Bundle and JSON keys, so
     * changing one changes all three formats.
     */
    static private final String EXTRA_EVID             = "evid"            ;
    static private final String EXTRA_IMG              = "img"             ;
    static private final String EXTRA_HREF             = "href"            ;
    static private final String EXTRA_DISPLAY_SIZE     = "display_size"    ;
    static private final String EXTRA_DISPLAY_DURATION = "display_duration";
    static private final String EXTRA_FT               = "ft"              ;
    static private final String EXTRA_TO               = "to"              ;

    /**
     * Plain holder for one item; values such as ft, to and display_duration are not parsed or
     * checked here.
     */
    public static class Entry {

        public String evid;
        public String img;
        public String href;
        public String display_size;
        public String display_duration;
        public String ft;
        public String to;

        //------------------------------------------------------------------------

        public Bundle encodeBundle() {
            Bundle extras = new Bundle();

            // A null field is stored as a null value, and Bundle.getString hands it back as null
            // on decode.
            extras.putString(EXTRA_EVID            , evid             );
            extras.putString(EXTRA_IMG             , img              );
            extras.putString(EXTRA_HREF            , href             );
            extras.putString(EXTRA_DISPLAY_SIZE    , display_size     );
            extras.putString(EXTRA_DISPLAY_DURATION, display_duration );
            extras.putString(EXTRA_FT              , ft               );
            extras.putString(EXTRA_TO              , to               );

            return extras;
        }

        public JSONObject encodeJSON() throws JSONException {
            JSONObject json = new JSONObject();

            // org.json drops keys whose value is null, and decodeEntry(JSONObject) reads missing
            // keys through optString as "", so a null field comes back as "" after a JSON round
            // trip.
            json.put(EXTRA_EVID            , evid              );
            json.put(EXTRA_IMG             , img               );
            json.put(EXTRA_HREF            , href              );
            json.put(EXTRA_DISPLAY_SIZE    , display_size      );
            json.put(EXTRA_DISPLAY_DURATION, display_duration  );
            json.put(EXTRA_FT              , ft                );
            json.put(EXTRA_TO              , to                );

            return json;
        }
    }

    /**
     * Missing keys give null fields, since Bundle.getString returns null for them.
     */
    static private Entry decodeEntry(Bundle extras) {
        if (extras == null) {
            return null;
        }
        Entry ret = new Entry();

        ret.evid = extras.getString(EXTRA_EVID);
        ret.img  = extras.getString(EXTRA_IMG);
        ret.href = extras.getString(EXTRA_HREF);
        ret.display_size = extras.getString(EXTRA_DISPLAY_SIZE);
        ret.display_duration = extras.getString(EXTRA_DISPLAY_DURATION);
        ret.ft = extras.getString(EXTRA_FT);
        ret.to = extras.getString(EXTRA_TO);

        return ret;
    }

    static private Entry decodeEntry(JSONObject json) {
        if (json == null) {
            return null;
        }
        Entry ret = new Entry();

        // optString returns "" for a missing key and the text form of a non-string value, so no
        // field is left null here.
        ret.evid = json.optString(EXTRA_EVID);
        ret.img  = json.optString(EXTRA_IMG);
        ret.href = json.optString(EXTRA_HREF);
        ret.display_size = json.optString(EXTRA_DISPLAY_SIZE);
        ret.display_duration = json.optString(EXTRA_DISPLAY_DURATION);
        ret.ft = json.optString(EXTRA_FT);
        ret.to = json.optString(EXTRA_TO);

        return ret;
    }

    //------------------------------------------------------------------------

    static public final String KEY_IMAGE_WHEN_TIMEFREE_TAB_TAP  = "image_when_timefree_tab_tap";
    /**
     * These two keys are the only config keys parse keeps; any other key in the XML is ignored.
     */
    static public final String KEY_IMAGE_BEFORE_SIMUL_PLAY      = "image_before_simul_play";

    /**
     * In encodeBundle "list_entry" holds the entry count while "list_entry0", "list_entry1" and so
     * on hold the entries; in encodeJSON the same key names the array.
     */
    private static final String EXTRA_KEY        = "key";
    private static final String EXTRA_LIST_ENTRY = "list_entry";

    public String key;
    public ArrayList<Entry> list_entry;

    //------------------------------------------------------------------------

    public static class Map extends HashMap<String, SolvolorCampaign> {

        /**
         * Stores each campaign's Bundle under its map key, which is the layout decodeMap(Bundle)
         * reads back.
         */
        public Bundle encodeBundle() {
            Bundle extras = new Bundle();

            for (java.util.Map.Entry<String, SolvolorCampaign> e : this.entrySet()) {
                extras.putBundle(e.getKey(), e.getValue().encodeBundle());
            }

            return extras;
        }

        /**
         * Nests each campaign's JSON object under its map key, matching what decodeMap(JSONObject)
         * expects.
         */
        public JSONObject encodeJSON() throws JSONException {
            JSONObject json = new JSONObject();

            for (java.util.Map.Entry<String, SolvolorCampaign> e : this.entrySet()) {
                json.put(e.getKey(), e.getValue().encodeJSON());
            }

            return json;
        }
    }

    /**
     * A list of two entries writes "list_entry"=2 plus "list_entry0" and "list_entry1". A null
     * list writes no count, and decodeBundle then reads the count as 0.
     */
    public Bundle encodeBundle() {
        Bundle extras = new Bundle();

        extras.putString(EXTRA_KEY, key);

        if (list_entry != null) {
            extras.putInt(EXTRA_LIST_ENTRY, list_entry.size());

            for (int i = 0; i < list_entry.size(); ++i) {
                Entry entry = list_entry.get(i);
                extras.putBundle(EXTRA_LIST_ENTRY + i, entry.encodeBundle());
            }
        }

        return extras;
    }

    public JSONObject encodeJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put(EXTRA_KEY, key);

        JSONArray js_list_entry = new JSONArray();
        // A null list_entry, as for a campaign decoded with no entries, is written as an empty array.
        if (list_entry != null) {
            for (Entry entry : list_entry) {
                js_list_entry.put(entry.encodeJSON());
            }
        }
        // Writes the layout {"key":..., "list_entry":[...]}; decodeJSON takes the campaign key
        // from the "key" field when it is present.
        json.put(EXTRA_LIST_ENTRY, js_list_entry);

        return json;
    }

    /**
     * The count defaults to 0, and a count of 0 leaves list_entry null, so an empty list and a
     * null list decode the same way; entries whose Bundle is missing are skipped, so the list can
     * be shorter than the count.
     */
    static private SolvolorCampaign decodeBundle(Bundle extras) {
        if (extras == null) {
            return null;
        }
        SolvolorCampaign ret = new SolvolorCampaign();

        ret.key = extras.getString(EXTRA_KEY);

        int n_list_entry = extras.getInt(EXTRA_LIST_ENTRY, 0);
        if (n_list_entry > 0) {
            ret.list_entry = new ArrayList<Entry>();

            for (int i = 0 ; i < n_list_entry; ++i) {
                Entry entry = decodeEntry( extras.getBundle(EXTRA_LIST_ENTRY + i) );
                if (entry != null) {
                    ret.list_entry.add(entry);
                }
            }
        }

        return ret;
    }

    /**
     * Tracing encodeJSON's output {"key":"k","list_entry":[...]}: the loop sets key to each field
     * name in turn and fills list_entry from the array, and the "key" check afterwards sets key to
     * "k" whatever the iteration order.
     */
    static private SolvolorCampaign decodeJSON(JSONObject json) {
        if (json == null) {
            return null;
        }
        SolvolorCampaign ret = new SolvolorCampaign();

        // Each non-empty key overwrites ret.key, and each array found replaces list_entry; unless a
        // "key" field is present, the key reflects whichever key the iterator returns last.
        for (Iterator<String> itr = json.keys(); itr.hasNext();) {
            String name = itr.next();
            if (name == null || name.length() == 0) {
                continue;
            }
            ret.key = name;
            JSONArray js_list_entry = json.optJSONArray(name);
            if (js_list_entry == null) {
                continue;
            }
            int n_list_entry = js_list_entry.length();
            // An empty array creates no list, so list_entry stays null or keeps the list built
            // from an earlier array field.
            if (n_list_entry > 0) {
                ret.list_entry = new ArrayList<Entry>();

                for (int i = 0 ; i < n_list_entry; ++i) {
                    // optJSONObject gives null for an element that is not an object, and
                    // decodeEntry returns null for it; that null is still added, unlike in the
                    // Bundle decoder.
                    JSONObject js_entry = js_list_entry.optJSONObject(i);
                    Entry entry = decodeEntry( js_entry );
                    ret.list_entry.add(entry);
                }
            }
        }
        if (json.has(EXTRA_KEY)) {
            ret.key = json.optString(EXTRA_KEY);
        }

        return ret;
    }

    /**
     * Every key becomes a map entry; Bundle.getBundle yields null for a value that is not a
     * Bundle, and decodeBundle then stores null for that key.
     */
    static public Map decodeMap(Bundle extras) {
        if (extras == null) {
            return null;
        }
        Map ret = new Map();

        for (String key : extras.keySet()) {
            ret.put( key, decodeBundle(extras.getBundle(key)) );
        }

        return ret;
    }

    /**
     * Unlike the Bundle overload, empty keys and values that are not JSON objects are skipped
     * rather than stored as null.
     */
    static public Map decodeMap(JSONObject json) {
        if (json == null) {
            return null;
        }
        Map ret = new Map();

        for (Iterator<String> itr=json.keys(); itr.hasNext();) {
            String key = itr.next();

            if (key == null || key.length() == 0) {
                continue;
            }
            JSONObject json_campaign = json.optJSONObject(key);
            if (json_campaign == null) {
                continue;
            }

            ret.put( key, decodeJSON(json_campaign) );
        }

        return ret;
    }

    //------------------------------------------------------------------------

    /**
     * キャンペーン設定のXMLを解析する。
     * 対応しているキーの config 要素だけを読み込む。
     */
    static public Map parse(byte[] xml_bytes) {
        try {
            Element root = TextUtil.xml_document(TextUtil.decodeUTF8(xml_bytes));
            Map ret = new Map();

            // getElementsByTagName searches all descendants of root in document order, so config
            // elements are found at any depth, though root itself is not included.
            NodeList nl_config = root.getElementsByTagName("config");
            for (int n_config = 0; n_config < nl_config.getLength(); ++n_config) {
                Node node_config = nl_config.item(n_config);

                String key = TextUtil.getAttrValue(node_config.getAttributes(), "key");

                if (KEY_IMAGE_BEFORE_SIMUL_PLAY.equals(key) || KEY_IMAGE_WHEN_TIMEFREE_TAB_TAP.equals(key)) {
                    SolvolorCampaign campaign = new SolvolorCampaign();

                    campaign.key = key;
                    campaign.list_entry = new ArrayList<Entry>();

                    // Only direct children are examined, so item elements nested deeper inside
                    // config are not read; text and comment nodes fail the name check.
                    NodeList nl_item = node_config.getChildNodes();
                    for (int n_item = 0; n_item < nl_item.getLength(); ++n_item) {
                        Node node_item = nl_item.item(n_item);

                        if ("item".equals(node_item.getNodeName())) {

                            Entry entry = new Entry();

                            // Each attribute is copied only when getAttrValue returns non-null, so
                            // absent attributes leave the Entry field null.
                            String evid = TextUtil.getAttrValue(node_item.getAttributes(), EXTRA_EVID);
                            if (evid != null) {
                                entry.evid = evid;
                            }

                            String img = TextUtil.getAttrValue(node_item.getAttributes(), EXTRA_IMG);
                            if (img != null) {
                                entry.img = img;
                            }

                            String href = TextUtil.getAttrValue(node_item.getAttributes(), EXTRA_HREF);
                            if (href != null) {
                                entry.href = href;
                            }

                            String display_size = TextUtil.getAttrValue(node_item.getAttributes(), EXTRA_DISPLAY_SIZE);
                            if (display_size != null) {
                                entry.display_size = display_size;
                            }

                            String display_duration = TextUtil.getAttrValue(node_item.getAttributes(), EXTRA_DISPLAY_DURATION);
                            if (display_duration != null) {
                                entry.display_duration = display_duration;
                            }

                            String ft = TextUtil.getAttrValue(node_item.getAttributes(), EXTRA_FT);
                            if (ft != null) {
                                entry.ft = ft;
                            }

                            String to = TextUtil.getAttrValue(node_item.getAttributes(), EXTRA_TO);
                            if (to != null) {
                                entry.to = to;
                            }

                            campaign.list_entry.add(entry);
                        }
                    }

                    if (!TextUtils.isEmpty(key)) {
                        // HashMap.put replaces an earlier campaign, so when two config elements
                        // share a key the later one in document order wins.
                        ret.put(key, campaign);
                    }
                }
            }

            return ret;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
