/*
 * Builds program-guide entries from three sources: an XML guide tree, a JSON search response, and
 * Android Bundles. For XML, parseRoot walks solvolor, then ttl and stations, then station, then
 * progs, then prog and metas, each level handing its node down to the next parser. The result is a
 * StationList map from station id to Station, where each Station is a list of Items.
 * parseSearchResult fills a SearchList of Items from JSON, skipping bad entries one at a time.
 * Each path ends with calcUnixTime, which turns the ft/to strings into time_start/time_end. An
 * Item's Bundle form keeps the text fields and ids, while list_meta and the parsed times are left
 * out or rebuilt.
 */
package jp.solvolor.LibBase;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.TextUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SolvolorProgram
{

    static final String EXTRA_FTL           = "ftl";
    static final String EXTRA_TOL           = "tol";
    static final String EXTRA_FT            = "ft";
    static final String EXTRA_TO            = "to";
    static final String EXTRA_TITLE         = "title";
    static final String EXTRA_PFM           = "pfm";
    static final String EXTRA_URL           = "url";
    static final String EXTRA_DESC          = "desc";
    static final String EXTRA_INFO          = "info";
    static final String EXTRA_STATION_ID    = "station_id";
    static final String EXTRA_STATUS        = "status";
    static final String EXTRA_TS_IN_NG      = "ts_in_ng";
    static final String EXTRA_TS_OUT_NG     = "ts_out_ng";
    static final String EXTRA_IMG           = "img";
    static final String EXTRA_FAILED_RECORD = "failed_record";
    static final String EXTRA_DB_ID         = "db_id";
    static final String EXTRA_ALARM_ID      = "alarm_id";
    static final String EXTRA_ALARM_ENABLED = "alarm_enabled";

    /**
     * Keyed by station id; ttl carries the text of the root's ttl element.
     */
    public static class StationList extends HashMap<String, Station>
    {
        public String ttl;
    }


    // <station id=*>
    public static class Station extends List
    {
        public String station_id;
        public String station_name;
        public String program_date;
    }


    public static class List extends ArrayList<Item>
    {
    }


    // <prog *>
    public static class Item
    {
        public String ftl;

        public String tol;

        public long time_start;

        public String ft;

        public String to;

        public long time_end;

        public String title;

        public String url;

        public String info;

        public String desc;

        public String pfm;

        public String img;

        public String ts_in_ng;

        public String ts_out_ng;

        public String status;

        public String station_id;

        public MetaList list_meta;

        public boolean failed_record;

        public long db_id = -1;

        public long alarm_id = -1;
        public boolean alarm_enabled = false;

        /**
         * Collects every value whose meta name equals name, in list order, so repeated names give
         * several entries. Returns an empty list, never null, when list_meta is null or nothing
         * matches; name itself must be non-null.
         */
        public ArrayList<String> getMeta2(String name)
        {
            ArrayList<String> ret = new ArrayList<>();
            if (list_meta != null) {
                for (Meta m : list_meta) {
                    if (name.equals(m.name)) {
                        ret.add(m.value);
                    }
                }
            }
            return ret;
        }

        /**
         * list_meta, time_start and time_end are not written; decodeBundle recomputes the times
         * from ft and to, but metas do not survive a round trip.
         */
        public Bundle encodeBundle() {
            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_FTL, ftl);
            bundle.putString(EXTRA_TOL, tol);
            bundle.putString(EXTRA_FT, ft);
            bundle.putString(EXTRA_TO, to);
            bundle.putString(EXTRA_TITLE, title);
            bundle.putString(EXTRA_PFM, pfm);
            bundle.putString(EXTRA_URL, url);
            bundle.putString(EXTRA_DESC, desc);
            bundle.putString(EXTRA_INFO, info);
            bundle.putString(EXTRA_STATION_ID, station_id);
            bundle.putString(EXTRA_STATUS, status);
            bundle.putString(EXTRA_TS_IN_NG, ts_in_ng);
            bundle.putString(EXTRA_TS_OUT_NG, ts_out_ng);
            bundle.putString(EXTRA_IMG, img);
            bundle.putBoolean(EXTRA_FAILED_RECORD, failed_record);
            bundle.putLong(EXTRA_DB_ID, db_id);
            bundle.putLong(EXTRA_ALARM_ID,alarm_id);
            bundle.putBoolean(EXTRA_ALARM_ENABLED,alarm_enabled);
            return bundle;
        }

        /**
         * Both ends are parsed independently from ft and to, so it must run after those strings
         * are set; every parse path here calls it last.
         */
        public void calcUnixTime() {
            time_start = SolvolorTime.parseEPGTimeSpec(ft);
            time_end = SolvolorTime.parseEPGTimeSpec(to);
        }

    }



    public static class MetaList extends ArrayList<Meta>
    {

    }

    public static class Meta
    {
        public String name;

        public String value;
    }


    /**
     * Returns null for a null Bundle. A missing db_id or alarm_id key reads as 0 here, not the -1
     * the field initialisers give, because getLong is called without a default.
     */
    public static Item decodeBundle(Bundle bundle){
        if(bundle==null)return null;
        Item item=new Item();
        item.ftl=bundle.getString(EXTRA_FTL);
        item.tol=bundle.getString(EXTRA_TOL);
        item.ft=bundle.getString(EXTRA_FT);
        item.to=bundle.getString(EXTRA_TO);
        item.title=bundle.getString(EXTRA_TITLE);
        item.pfm=bundle.getString(EXTRA_PFM);
        item.url=bundle.getString(EXTRA_URL);
        item.desc=bundle.getString(EXTRA_DESC);
        item.info=bundle.getString(EXTRA_INFO);
        item.station_id=bundle.getString(EXTRA_STATION_ID);
        item.status=bundle.getString(EXTRA_STATUS);
        item.ts_in_ng=bundle.getString(EXTRA_TS_IN_NG);
        item.ts_out_ng=bundle.getString(EXTRA_TS_OUT_NG);
        item.img=bundle.getString(EXTRA_IMG);
        item.failed_record=bundle.getBoolean(EXTRA_FAILED_RECORD,false);
        item.db_id=bundle.getLong(EXTRA_DB_ID);
        item.alarm_id = bundle.getLong(EXTRA_ALARM_ID);
        item.alarm_enabled= bundle.getBoolean(EXTRA_ALARM_ENABLED);
        // Rebuilds time_start and time_end, which encodeBundle does not store.
        item.calcUnixTime();
        return item;
    }


    /**
     * Reads only the name and value attributes; an attribute that is absent leaves its field null,
     * and any other attribute is just logged. Returns null only when the node has no attribute
     * map.
     */
    static Meta parseMeta(Node node, final LogCategory log)
    {
        NamedNodeMap attr_list = node.getAttributes();
        if (attr_list == null) {
            log.e("parseMeta: missing attrs");
            return null;
        }

        Meta meta = new Meta();

        for (int j = 0, jn = attr_list.getLength(); j < jn; ++j) {
            Node attr = attr_list.item(j);

            String name = attr.getNodeName();
            String value = attr.getNodeValue();
            if ("name".equals(name)) {
                meta.name = value;
            } else if ("value".equals(name)) {
                meta.value = value;
            } else {
                log.d("parseItem: unknown attr: %s ", name);
            }
        }

        return meta;
    }

    /**
     * Keeps only element children named meta, in document order. Text and whitespace nodes are
     * skipped by the node-type check, and any other element names are ignored silently.
     */
    static MetaList parseMetaList(Node node, final LogCategory log)
    {
        NodeList child_list = node.getChildNodes();
        if (child_list == null) {
            log.e("parseMetaList: missing child node list");
            return null;
        }

        MetaList list = new MetaList();

        for (int j = 0, jn = child_list.getLength(); j < jn; ++j) {
            Node child = child_list.item(j);

            if (child.getNodeType() != Node.ELEMENT_NODE) continue;

            String node_name = child.getNodeName();
            if ("meta".equals(node_name)) {
                Meta meta = parseMeta(child, log);
                if (meta != null) {
                    list.add(meta);
                }
            }
        }

        return list;
    }

    /**
     * station_id comes from the enclosing station element, not from the prog node. Timing strings
     * come from the attributes, and text and metas come from the child elements. Returns null when
     * either the attribute map or the child list is missing.
     */
    static Item parseItem(Node node, final String station_id, final LogCategory log)
    {
        NamedNodeMap attr_list = node.getAttributes();
        if (attr_list == null) {
            log.e("parseItem: missing attrs");
            return null;
        }

        NodeList child_list = node.getChildNodes();
        if (child_list == null) {
            log.e("parseItem: missing child node list");
            return null;
        }

        Item item = new Item();
        // Set first so the item carries its station even when it has no other data.
        item.station_id = station_id;

        for (int j = 0, jn = attr_list.getLength(); j < jn; ++j) {
            Node attr = attr_list.item(j);

            String name = attr.getNodeName();
            String value = attr.getNodeValue();
            if ("ftl".equals(name)) {
                item.ftl = value;
            } else if ("tol".equals(name)) {
                item.tol = value;
            } else if ("ft".equals(name)) {
                item.ft = value;
            } else if ("to".equals(name)) {
                item.to = value;
            } else if ("dur".equals(name)) {
                // ignore
            } else if ("id".equals(name)) {
                // ignore
            } else if ("master_id".equals(name)) {
                // ignore
            } else {
                log.d("parseItem: unknown attr: %s ", name);
            }
        }

        for (int j = 0, jn = child_list.getLength(); j < jn; ++j) {
            Node child = child_list.item(j);

            if (child.getNodeType() != Node.ELEMENT_NODE) continue;

            String node_name = child.getNodeName();
            if ("title".equals(node_name)) {
                item.title = TextUtil.getTextContent(child);
            } else if ("url".equals(node_name)) {
                item.url = TextUtil.getTextContent(child, true);
            } else if ("ts_in_ng".equals(node_name)) {
                item.ts_in_ng = TextUtil.getTextContent(child, true);
            } else if ("ts_out_ng".equals(node_name)) {
                item.ts_out_ng = TextUtil.getTextContent(child, true);
            } else if ("desc".equals(node_name)) {
                item.desc = TextUtil.getTextContent(child);
            } else if ("info".equals(node_name)) {
                item.info = TextUtil.getTextContent(child);
            } else if ("pfm".equals(node_name)) {
                item.pfm = TextUtil.getTextContent(child);
            } else if ("img".equals(node_name)) {
                item.img = TextUtil.getTextContent(child);
            } else if ("failed_record".equals(node_name)) {
                // Only the exact text "1" sets the flag; any other text, or none, leaves it false.
                item.failed_record = "1".equals(TextUtil.getTextContent(child));
            } else if ("metas".equals(node_name)) {
                // Several metas elements under one prog are merged into one list in document
                // order. An empty list is never stored, so list_meta stays null when there are no
                // metas.
                MetaList list = parseMetaList(child, log);
                if (list != null && list.size() != 0) {
                    if (item.list_meta == null) {
                        item.list_meta = list;
                    } else {
                        item.list_meta.addAll(list);
                    }
                }
            } else if ("imgs".equals(node_name)) {
                // ignore
            } else if ("links".equals(node_name)) {
                // ignore
            } else {
                log.d("parseItem: unknown node: %s", node_name);
            }
        }

        // Done after the attribute loop because time_start and time_end depend on ft and to.
        item.calcUnixTime();

        return item;
    }

    /**
     * Fills station in place, appending prog items in document order. If several date elements
     * appear, the last one wins.
     */
    static void parseProgs(Station station, Node node, String station_id, final LogCategory log)
    {
        NodeList child_list = node.getChildNodes();
        if (child_list == null) {
            log.e("parseProgs: missing child nodes.");
            return;
        }

        for (int j = 0, jn = child_list.getLength(); j < jn; ++j) {
            Node child = child_list.item(j);

            if (child.getNodeType() != Node.ELEMENT_NODE) continue;

            String node_name = child.getNodeName();
            if ("date".equals(node_name)) {
                station.program_date = TextUtil.getTextContent(child, true);
            } else if ("prog".equals(node_name)) {
                Item item = parseItem(child, station_id, log);
                if (item != null) {
                    station.add(item);
                }
            }
        }
    }

    /**
     * The id attribute is read before the child loop so parseProgs can stamp it onto every Item.
     * The result is non-null whenever the node has a child list, even with no programs.
     */
    static Station parseStation(Node node, final LogCategory log)
    {
        NodeList child_list = node.getChildNodes();
        if (child_list == null) {
            log.e("parseStation: missing child nodes.");
            return null;
        }

        Station station = new Station();

        station.station_id = TextUtil.getAttrValue(node.getAttributes(), "id");

        for (int j = 0, jn = child_list.getLength(); j < jn; ++j) {
            Node child = child_list.item(j);

            if (child.getNodeType() != Node.ELEMENT_NODE) continue;

            String node_name = child.getNodeName();
            if ("name".equals(node_name)) {
                station.station_name = TextUtil.getTextContent(child);
            } else if ("progs".equals(node_name)) {
                parseProgs(station, child, station.station_id, log);
            }
        }

        return station;
    }

    /**
     * A station with no programs is dropped. Stations are keyed by id, so a repeated id replaces
     * the earlier entry through HashMap.put.
     */
    public static void parseStations(StationList list, Node node, final LogCategory log)
    {
        NodeList child_list = node.getChildNodes();
        if (child_list == null) {
            log.e("parseStations: missing child nodes.");
            return;
        }

        for (int j = 0, jn = child_list.getLength(); j < jn; ++j) {
            Node child = child_list.item(j);

            if (child.getNodeType() != Node.ELEMENT_NODE) continue;

            String node_name = child.getNodeName();
            if ("station".equals(node_name)) {
                Station station = parseStation(child, log);
                if (station != null && station.size() > 0) {
                    list.put(station.station_id, station);
                }
            }
        }
    }

    /**
     * Returns null for a null node, a wrong root name or a missing child list; otherwise returns a
     * list, which may be empty.
     */
    public static StationList parseRoot(Node node, final LogCategory log)
    {
        if (node == null) {
            log.e("parseRoot: root node is null.");
            return null;
        }

        // Only a root element named solvolor is accepted; anything else returns null.
        if (!"solvolor".equals(node.getNodeName())) {
            log.e("parseRoot: root node name not match: %s", node.getNodeName());
            return null;
        }

        NodeList child_list = node.getChildNodes();
        if (child_list == null) {
            log.e("parseRoot: missing child nodes.");
            return null;
        }

        StationList list = new StationList();

        for (int j = 0, jn = child_list.getLength(); j < jn; ++j) {
            Node child = child_list.item(j);

            if (child.getNodeType() != Node.ELEMENT_NODE) continue;

            String node_name = child.getNodeName();
            if ("ttl".equals(node_name)) {
                list.ttl = TextUtil.getTextContent(child);
            } else if ("stations".equals(node_name)) {
                parseStations(list, child, log);
            }
        }

        return list;
    }

    /**
     * Drops empty or null entries and returns null instead of an empty list. For example, ["a",
     * "", "b"] gives [a, b], while [""] or a missing key gives null.
     */
    private static ArrayList<String> decodeStringArray(JSONObject jo, String key)
    {
        JSONArray values = jo.optJSONArray(key);
        if (values == null) return null;

        ArrayList<String> list = new ArrayList<>(values.length());

        for (int i = 0, n = values.length(); i < n; i += 1) {
            String s = TextUtil.optString(values, i);
            if (!TextUtils.isEmpty(s)) {
                list.add(s);
            }
        }

        return list.isEmpty() ? null : list;
    }

    /**
     * Any failure in decoding or top-level parsing returns null. Each data entry is parsed inside
     * its own try block, so one bad entry is skipped and the rest are still added. A response with
     * neither meta nor data gives an empty SearchList.
     */
    public static SearchList parseSearchResult(final byte[] data, final LogCategory log)
    {
        try {
            String json_string = TextUtil.decodeUTF8(data);

            JSONObject root = new JSONObject(json_string);

            SearchList list = new SearchList();

            // "meta"
            {
                JSONObject meta = root.optJSONObject("meta");
                if (meta != null) {
                    list.result_count = meta.optInt("result_count");
                    list.page_idx = meta.optInt("page_idx");
                    list.key = decodeStringArray(meta, "key");
                    list.kakuchou = decodeStringArray(meta, "kakuchou");
                    list.suisengo = TextUtil.optString(meta, "suisengo");
                }
            }


            // "data"
            {
                JSONArray jData = root.optJSONArray("data");
                if (jData != null) {
                    for (int i = 0, in = jData.length(); i < in; ++i) {
                        try {
                            JSONObject root_item = jData.optJSONObject(i);
                            // Non-object elements of the data array are skipped without ending the
                            // loop.
                            if (root_item == null) continue;

                            Item item = new Item();

                            item.title = TextUtil.optString(root_item, "title");
                            item.pfm = TextUtil.optString(root_item, "performer");
                            item.info = TextUtil.optString(root_item, "info");
                            item.desc = TextUtil.optString(root_item, "description");
                            item.station_id = TextUtil.optString(root_item, "station_id");
                            item.url = TextUtil.optString(root_item, "program_url");
                            item.img = TextUtil.optString(root_item, "img");
                            item.status = TextUtil.optString(root_item, "status");

                            // "metas"
                            {
                                JSONArray metas = root_item.optJSONArray("metas");
                                // list_meta is created only when the array has entries, so an item
                                // without metas keeps list_meta null, as the XML path does.
                                if (metas != null && metas.length() > 0) {
                                    item.list_meta = new MetaList();

                                    for (int j = 0, jn = metas.length(); j < jn; ++j) {
                                        JSONObject jMeta = metas.optJSONObject(j);
                                        if (jMeta == null) continue;

                                        Meta m = new Meta();
                                        m.name = TextUtil.optString(jMeta, "name");
                                        m.value = TextUtil.optString(jMeta, "value");
                                        item.list_meta.add(m);
                                    }
                                }
                            }

                            item.ftl = TextUtil.optString(root_item, "start_time_s");
                            item.tol = TextUtil.optString(root_item, "end_time_s");
                            // Strips every non-digit so the JSON time text takes the all-digit
                            // form that calcUnixTime parses; for example "12:34:56" becomes
                            // "123456". If optString yields null here, the exception lands in the
                            // per-item catch and the item is skipped.
                            item.ft = TextUtil.optString(root_item, "start_time").replaceAll("\\D", "");
                            item.to = TextUtil.optString(root_item, "end_time").replaceAll("\\D", "");

                            item.calcUnixTime();

                            list.add(item);
                        } catch (Throwable tr) {
                            tr.printStackTrace();
                        }
                    }
                }
            }

            return list;
        } catch (Throwable tr) {
            tr.printStackTrace();
            return null;
        }
    }

    /**
     * Adds the paging and keyword fields from the meta object to the Item list. error is set only
     * through the one-argument constructor; parseSearchResult never sets it.
     */
    public static class SearchList extends List
    {
        public String error;

        public int result_count;
        public int page_idx;
        public ArrayList<String> key;
        public ArrayList<String> kakuchou;
        public String suisengo;

        public SearchList()
        {}

        public SearchList(String error)
        {
            this.error = error;
        }
    }


}
