/*
 * Groups broadcast stations into named regions and moves region lists between XML, JSON and
 * Android Bundles. parseRegionList turns every stations element in an XML file into a region and
 * hands each station element to SolvolorStation.parseStation. The encode and decode pairs delegate
 * the station lists to SolvolorStation's list helpers and must agree on key names. The nested List
 * type looks regions up by id, and can also map an area id containing a number to a fixed region
 * id.
 */
package jp.solvolor.LibBase;

import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.TextUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SolvolorRegion
{

    static final String EXTRA_LIST_ITEM = "list_item";
    static final String EXTRA_LIST_COUNT = "list_count";

    static final String EXTRA_STATION_LIST = "station_list";
    static final String EXTRA_NAME = "name";
    static final String EXTRA_ID = "id";

    public static class List extends ArrayList<SolvolorRegion>
    {

        /**
         * Linear scan returning the first index whose id equals the argument, or -1; every stored
         * region must have a non-null id or equals throws.
         */
        public int findRegionIndex(String id)
        {
            int n = size();
            for (int i = 0; i < n; ++i) {
                if (get(i).id.equals(id)) return i;
            }
            return -1;
        }

        public SolvolorRegion findRegion(String id)
        {
            int n = size();
            for (int i = 0; i < n; ++i) {
                if (get(i).id.equals(id)) return get(i);
            }
            return null;
        }

        /**
         * Takes the first run of digits in area_id. For example, "JP13" gives 13, which falls in 8
         * to 14 and returns the kanto region. If there are no digits, the number is 0, or it is
         * above 47, it falls back to treating area_id itself as a region id. A mapped id missing
         * from the list yields null rather than falling back.
         */
        public SolvolorRegion findByAreaId(String area_id)
        {
            if (area_id == null) return null;

            Matcher m = reNumber.matcher(area_id);
            if (m.find()) {
                int district = TextUtil.parse_int(m.group(1), 0);
                if (district > 0) {
                    if (district <= 7) {
                        return findRegion("hokkaido-tohoku");
                    } else if (district <= 14) {
                        return findRegion("kanto");
                    } else if (district <= 20) {
                        return findRegion("hokuriku-koushinetsu");
                    } else if (district <= 24) {
                        return findRegion("chubu");
                    } else if (district <= 30) {
                        return findRegion("kinki");
                    } else if (district <= 39) {
                        return findRegion("chugoku-shikoku");
                    } else if (district <= 47) {
                        return findRegion("kyushu");
                    }
                }
            }

            return findRegion(area_id);
        }

    }

    /**
     * Finds the first digit run; group 1 is the digits only.
     */
    static final Pattern reNumber = Pattern.compile("(\\d+)");

    public String id;

    public String name;

    public final SolvolorStation.List station_list = new SolvolorStation.List();

    /**
     * Private so instances come only from the parse and decode methods here.
     */
    private SolvolorRegion()
    {
    }


    /**
     * The count is stored first, then one nested Bundle per region under "list_item" plus its
     * index, so the first two regions go under list_item0 and list_item1. decodeBundle depends on
     * that count to know how many keys to read.
     */
    public static Bundle encodeBundle(final List list, boolean simple_mode)
    {
        if (list == null) return null;

        Bundle bundle = new Bundle();

        bundle.putInt(EXTRA_LIST_COUNT, list.size());

        for (int i = 0, n = list.size(); i < n; ++i) {
            SolvolorRegion item = list.get(i);

            Bundle b = new Bundle();
            b.putString(EXTRA_ID, item.id);
            b.putString(EXTRA_NAME, item.name);
            b.putBundle(EXTRA_STATION_LIST, SolvolorStation.encodeBundleFromList(item.station_list, simple_mode));
            bundle.putBundle(EXTRA_LIST_ITEM + i, b);
        }

        return bundle;
    }

    /**
     * A region whose nested Bundle is absent is skipped, so the result can be shorter than the
     * stored count. A missing count reads as 0 and gives an empty list.
     */
    public static List decodeBundle(Bundle bundle)
    {
        if (bundle == null) return null;

        List list = new List();

        int count = bundle.getInt(EXTRA_LIST_COUNT);

        for (int i = 0; i < count; ++i) {
            Bundle b = bundle.getBundle(EXTRA_LIST_ITEM + i);
            if (b == null) continue;

            SolvolorRegion item = new SolvolorRegion();
            item.id = b.getString(EXTRA_ID);
            item.name = b.getString(EXTRA_NAME);
            item.station_list.addAll(SolvolorStation.decodeBundleFromList(b.getBundle(EXTRA_STATION_LIST)));

            list.add(item);
        }

        return list;
    }

    /**
     * Same content as encodeBundle but as a JSON array, so no count key is needed; simple_mode is
     * passed straight to the station encoder.
     */
    public static JSONArray encodeJSON(final SolvolorRegion.List list, boolean simple_mode) throws JSONException
    {
        if (list == null) return null;

        JSONArray jList = new JSONArray();

        for (int i = 0, n = list.size(); i < n; ++i) {
            SolvolorRegion item = list.get(i);

            JSONObject b = new JSONObject();
            b.put(EXTRA_ID, item.id);
            b.put(EXTRA_NAME, item.name);
            b.put(EXTRA_STATION_LIST, SolvolorStation.encodeJSONFromList(item.station_list, simple_mode));
            jList.put(b);
        }

        return jList;
    }

    /**
     * Non-object entries are skipped. A missing id or name becomes "" here, whereas the Bundle
     * decoder leaves it null.
     */
    public static List decodeJSON(JSONArray jList)
    {
        if (jList == null) return null;

        List list = new List();

        for (int i = 0, n = jList.length(); i < n; ++i) {
            JSONObject b = jList.optJSONObject(i);
            if (b == null) continue;

            SolvolorRegion item = new SolvolorRegion();
            item.id = TextUtil.optString(b, EXTRA_ID, "");
            item.name = TextUtil.optString(b, EXTRA_NAME, "");
            item.station_list.addAll(SolvolorStation.decodeJSONFromList(b.optJSONArray(EXTRA_STATION_LIST)));

            list.add(item);
        }

        return list;
    }

    /**
     * Region id and name come from the region_id and region_name attributes. Only children named
     * station are parsed; text nodes are named #text and never match. area_id is passed unchanged
     * to every station, and stations for which parseStation returns null are left out.
     */
    public static SolvolorRegion parseRegion(final LogCategory log, Node node, String area_id)
    {
        NamedNodeMap attr_list = node.getAttributes();

        SolvolorRegion region = new SolvolorRegion();
        region.id = TextUtil.getAttrValue(attr_list, "region_id");
        region.name = TextUtil.getAttrValue(attr_list, "region_name");

        NodeList child_list = node.getChildNodes();
        for (int i = 0; i < child_list.getLength(); ++i) {
            Node child = child_list.item(i);
            if (child.getNodeName().equals("station")) {
                SolvolorStation station = SolvolorStation.parseStation(log, child, area_id);
                if (station != null) {
                    region.station_list.add(station);
                }
            }
        }

        return region;
    }

    /**
     * Every stations element anywhere in the document becomes one region, in document order. Any
     * exception while reading or parsing the file is printed and makes the method return null
     * instead of a partial list.
     */
    public static List parseRegionList(final LogCategory log, File xml, String area_id)
    {
        try {
            List list = new List();

            Document doc = TextUtil.xml_document(xml);

            NodeList node_list = doc.getElementsByTagName("stations");
            for (int i = 0; i < node_list.getLength(); ++i) {
                SolvolorRegion region = parseRegion(log, node_list.item(i), area_id);
                if (region != null) {
                    list.add(region);
                }
            }

            return list;
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        return null;
    }

}
