/*
 * Represents one station: id, names, link, area, icon path, two availability flags and an optional
 * list of logos. parseStation builds one from a <station> XML element and rejects it when its
 * app_only entries do not include the given app name; parseStationList applies this to every
 * station in a file. The encode and decode pairs convert a station, a List, or a map of Lists to
 * and from Bundle and JSON, handing logo lists to SolvolorStationLogo. area_id is filled only by
 * parseStation, because no encoder writes it and no decoder reads it.
 */
package jp.solvolor.LibBase;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.TextUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("unused")
public class SolvolorStation {

    /**
     * These keys are shared by the Bundle and JSON forms; "ascii" carries the value parsed from
     * the ascii_name element.
     */
    private static final String EXTRA_ID = "id";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_ASCII = "ascii";
    private static final String EXTRA_HREF = "href";
    private static final String EXTRA_ICON_PATH = "icon_path";
    private static final String EXTRA_AREAFREE = "areafree";
    private static final String EXTRA_TIMEFREE = "timefree";
    private static final String EXTRA_LOGO_LIST = "logo_list";

    public String id;
    public String name;
    public String ascii;
    public String href;
    public String area_id;
    public String icon_path;
    public boolean areafree;
    public boolean timefree;
    /**
     * Stays null when no logo was parsed or decoded, or when encoding left logos out.
     */
    public SolvolorStationLogo.List logo_list;

    /**
     * With withLogo false the logo key is absent, so decodeBundle receives a null nested bundle
     * and sets logo_list to null.
     */
    public Bundle encodeBundle(boolean withLogo) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_ID, id);
        bundle.putString(EXTRA_NAME, name);
        bundle.putString(EXTRA_ASCII, ascii);
        bundle.putString(EXTRA_HREF, href);
        bundle.putString(EXTRA_ICON_PATH, icon_path);
        bundle.putBoolean(EXTRA_AREAFREE, areafree);
        bundle.putBoolean(EXTRA_TIMEFREE, timefree);
        if (logo_list != null && withLogo) {
            bundle.putBundle(EXTRA_LOGO_LIST, SolvolorStationLogo.encodeBundleFromList(logo_list));
        }
        return bundle;
    }

    /**
     * Null string fields are left out of the object, because JSONObject.put with a null value
     * removes the key.
     */
    public JSONObject encodeJSON(boolean withLogo) throws JSONException {
        JSONObject jso = new JSONObject();
        jso.put(EXTRA_ID, id);
        jso.put(EXTRA_NAME, name);
        jso.put(EXTRA_ASCII, ascii);
        jso.put(EXTRA_HREF, href);
        jso.put(EXTRA_ICON_PATH, icon_path);
        jso.put(EXTRA_AREAFREE, areafree);
        jso.put(EXTRA_TIMEFREE, timefree);
        if (logo_list != null && withLogo) {
            jso.put(EXTRA_LOGO_LIST, SolvolorStationLogo.encodeJSONFromList(logo_list));
        }
        return jso;
    }

    /**
     * Missing string keys give null, and missing flags keep the field default false.
     */
    public static SolvolorStation decodeBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        SolvolorStation station = new SolvolorStation();
        station.id = bundle.getString(EXTRA_ID);
        station.name = bundle.getString(EXTRA_NAME);
        station.ascii = bundle.getString(EXTRA_ASCII);
        station.href = bundle.getString(EXTRA_HREF);
        station.icon_path = bundle.getString(EXTRA_ICON_PATH);
        station.areafree = bundle.getBoolean(EXTRA_AREAFREE, station.areafree);
        station.timefree = bundle.getBoolean(EXTRA_TIMEFREE, station.timefree);
        station.logo_list = SolvolorStationLogo.decodeBundleFromList(bundle.getBundle(EXTRA_LOGO_LIST));
        return station;
    }

    /**
     * Unlike decodeBundle, id, name, ascii and href are read with "" as the fallback while
     * icon_path falls back to null. logo_list is set only when the stored value is a JSON array.
     */
    public static SolvolorStation decodeJSON(JSONObject jso) {
        if (jso == null) {
            return null;
        }
        SolvolorStation station = new SolvolorStation();
        station.id = TextUtil.optString(jso, EXTRA_ID, "");
        station.name = TextUtil.optString(jso, EXTRA_NAME, "");
        station.ascii = TextUtil.optString(jso, EXTRA_ASCII, "");
        station.href = TextUtil.optString(jso, EXTRA_HREF, "");
        station.icon_path = TextUtil.optString(jso, EXTRA_ICON_PATH, null);
        station.areafree = jso.optBoolean(EXTRA_AREAFREE, station.areafree);
        station.timefree = jso.optBoolean(EXTRA_TIMEFREE, station.timefree);
        Object value = jso.opt(EXTRA_LOGO_LIST);
        if (value instanceof JSONArray) {
            station.logo_list = SolvolorStationLogo.decodeJSONFromList((JSONArray) value);
        }
        return station;
    }

    /**
     * Stations are stored as nested bundles under "0", "1", and so on. The counter also advances
     * past null entries, so [A, null, B] is written under "0" and "2". decodeBundleFromList stops
     * at the first missing index, so only A is read back.
     */
    public static Bundle encodeBundleFromList(Iterable<SolvolorStation> stations, boolean withLogo) {
        if (stations == null) {
            return null;
        }
        int i = 0;
        Bundle bundle = new Bundle();
        for (SolvolorStation station : stations) {
            if (station != null) {
                bundle.putBundle(Integer.toString(i), station.encodeBundle(withLogo));
            }
            i++;
        }
        return bundle;
    }

    /**
     * Reads "0", "1", … until the first absent key. A key whose value is not a Bundle gives null
     * from getBundle, and decodeBundle turns that into a null element in the list.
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
            list.add(SolvolorStation.decodeBundle(bundle.getBundle(key)));
        }
        return list;
    }

    /**
     * Each map key gets the nested bundle of its list; null lists are skipped because
     * encodeBundleFromList returns null for them.
     */
    public static Bundle encodeBundleFromMap(Map<String, List> map, boolean withLogo) {
        if (map == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, List> e : map.entrySet()) {
            Bundle inner = encodeBundleFromList(e.getValue(), withLogo);
            if (inner != null) {
                bundle.putBundle(e.getKey(), inner);
            }
        }
        return bundle;
    }

    /**
     * Values that are not bundles reach decodeBundleFromList as null and are left out of the map.
     */
    public static HashMap<String, List> decodeBundleFromMap(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        HashMap<String, List> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            List list = decodeBundleFromList(bundle.getBundle(key));
            if (list != null) {
                map.put(key, list);
            }
        }
        return map;
    }

    /**
     * Null stations are skipped without leaving a gap, so array positions do not match list
     * positions.
     */
    public static JSONArray encodeJSONFromList(List list, boolean withLogo) throws JSONException {
        if (list == null) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        for (SolvolorStation station : list) {
            if (station != null) {
                jsonArray.put(station.encodeJSON(withLogo));
            }
        }
        return jsonArray;
    }

    /**
     * Elements that are not JSON objects are skipped, so the list can be shorter than the array.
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
                list.add(SolvolorStation.decodeJSON((JSONObject) o));
            }
        }
        return list;
    }

    /**
     * Mirrors encodeBundleFromMap, with one JSON array per map key.
     */
    public static JSONObject encodeJSONFromMap(HashMap<String, List> map, boolean withLogo) throws JSONException {
        if (map == null) {
            return null;
        }
        JSONObject jso = new JSONObject();
        for (Map.Entry<String, List> e : map.entrySet()) {
            JSONArray inner = encodeJSONFromList(e.getValue(), withLogo);
            if (inner != null) {
                jso.put(e.getKey(), inner);
            }
        }
        return jso;
    }

    public static HashMap<String, List> decodeJSONFromMap(JSONObject jso) {
        if (jso == null) {
            return null;
        }
        HashMap<String, List> map = new HashMap<>();
        Iterator<String> i = jso.keys();
        while (i.hasNext()) {
            String key = i.next();
            // optJSONArray returns null for values that are not arrays, so those keys are left out
            // of the map.
            List list = decodeJSONFromList(jso.optJSONArray(key));
            if (list != null) {
                map.put(key, list);
            }
        }
        return map;
    }

    @Override
    public boolean equals(Object o) {
        // Two stations are equal when their ids are equal; every other field is ignored.
        return o instanceof SolvolorStation && this.id.equals(((SolvolorStation) o).id);
    }

    @Override
    public int hashCode() {
        // Hashes the id to stay consistent with equals, and falls back to the identity hash when
        // id is null.
        return id != null ? id.hashCode() : super.hashCode();
    }

    /**
     * 放送局パース.
     *
     * @param logcat ログ出力先
     * @param station Elementはstationである
     * @param appName app_only と照合するアプリ名
     * @return 放送局。app_only が一致しない場合は null
     */
    public static SolvolorStation parseStation(LogCategory logcat, Node station, String appName) {
        final SolvolorStation stationInfo = new SolvolorStation();
        ArrayList<String> app_only_list = new ArrayList<>();
        final NodeList station_list = station.getChildNodes();
        // Only direct children are scanned. When a scalar element repeats, the last one wins,
        // while logo and app_only entries accumulate.
        for (int i2 = 0; i2 < station_list.getLength(); i2++) {
            final Node node = station_list.item(i2);
            final short node_type = node.getNodeType();
            String name = node.getNodeName();
            if (name == null) {
                name = "?";
            }
            // Text and other non-element children are skipped, and element names with no case fall
            // through the switch to the next child.
            if (node_type == Node.ELEMENT_NODE) {
                switch (name) {
                    case "name":
                        stationInfo.name = TextUtil.getTextContent(node);
                        continue;
                    case "id":
                        stationInfo.id = TextUtil.getTextContent(node);
                        continue;
                    case "href":
                        stationInfo.href = TextUtil.getTextContent(node);
                        continue;
                    case "ascii_name":
                        stationInfo.ascii = TextUtil.getTextContent(node);
                        continue;
                    case "area_id":
                        stationInfo.area_id = TextUtil.getTextContent(node);
                        continue;
                    case "logo": {
                        // <logo align="lrtrim" width="38" height="17">(ロゴのURL)</logo>

                        try {
                            final NamedNodeMap attrs = node.getAttributes();
                            // 一応 align 値を見る
                            String align = TextUtil.getAttrValue(attrs, "align");
                            if (!"lrtrim".equals(align)) { // lrtrim 以外はパスする
                                // This break leaves the switch, not the loop, so control reaches
                                // the continue after the case block and the logo is not added.
                                break;
                            }
                            final SolvolorStationLogo logo = new SolvolorStationLogo();
                            // -1 is passed as the fallback so that a missing width or height can
                            // be detected below and replaced by 1.
                            logo.width = TextUtil.parse_int(TextUtil.getAttrValue(attrs, "width"), -1);
                            logo.height = TextUtil.parse_int(TextUtil.getAttrValue(attrs, "height"), -1);
                            // The URL is the value of the element's first child. An empty <logo/>
                            // has no child, and the exception this raises is caught below, so that
                            // logo is skipped.
                            logo.url = node.getFirstChild().getNodeValue();

                            if (logo.width < 0) {
                                // 幅が取れない場合は 1 にする
                                logcat.d("missing width in logo");
                                logo.width = 1;
                            }
                            if (logo.height < 0) {
                                // 高さが取れない場合は 1 にする
                                logcat.d("missing height in logo");
                                logo.height = 1;
                            }

                            if (stationInfo.logo_list == null) {
                                stationInfo.logo_list = new SolvolorStationLogo.List();
                            }
                            stationInfo.logo_list.add(logo);

                            // logo のローカル保存(キャッシュ)はここではやらない
                        } catch (Throwable e) {
                            // A failure here drops only this logo; parsing continues with the next
                            // child.
                            e.printStackTrace();
                        }
                    }
                    continue;
                    case "timefree":
                        // The flag is true only when the text returned is exactly "1"; any other
                        // text, including "true", gives false.
                        stationInfo.timefree = "1".equals(TextUtil.getTextContent(node));
                        continue;
                    case "areafree":
                        stationInfo.areafree = "1".equals(TextUtil.getTextContent(node));
                        continue;
                    case "app_only": {
                        String app_name = TextUtil.getTextContent(node);
                        if (!TextUtils.isEmpty(app_name)) {
                            // Names are trimmed here but compared with appName by exact,
                            // case-sensitive equals below.
                            app_only_list.add(app_name.trim());
                        }
                        continue;
                    }
                }
            }
        }

        // A station with no app_only is always kept. With
        // <app_only>A</app_only><app_only>B</app_only>, appName "B" keeps it and appName "C"
        // returns null.
        if (!app_only_list.isEmpty()) {
            // 指定された app_only のどれにも一致しない場合は追加されない
            boolean ok = false;
            for (String only : app_only_list) {
                if (only.equals(appName)) {
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                logcat.d("skip station %s : app_only not match", stationInfo.id);
                return null;
            }
        }
        return stationInfo;
    }

    /**
     * Collects every <station> element anywhere in the document, in document order, and leaves out
     * the ones parseStation rejects. Any exception while reading or parsing the file gives null,
     * whereas a file with no stations gives an empty list.
     */
    public static List parseStationList(LogCategory logcat, File file, String appName) {
        try {
            Element root = TextUtil.xml_document(file);
            List list = new List();
            NodeList station_list = root.getElementsByTagName("station");
            for (int i = 0; i < station_list.getLength(); i++) {
                Node station = station_list.item(i);
                SolvolorStation stationInfo = parseStation(logcat, station, appName);
                if (stationInfo != null) {
                    list.add(stationInfo);
                }
            }
            return list;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adds lookup by station id through a linear scan that stops at the first match.
     */
    public static class List extends ArrayList<SolvolorStation> {
        /**
         * Returns null when no station has the given id.
         */
        public SolvolorStation findStation(String station_id) {
            SolvolorStation result = null;
            for (SolvolorStation station : this) {
                if (station.id.equals(station_id)) {
                    result = station;
                    break;
                }
            }
            return result;
        }

        /**
         * Returns the position of the first station with the given id, or -1 when there is none.
         */
        public int findStationIndex(String station_id) {
            int index = -1;
            int i = 0;
            for (SolvolorStation station : this) {
                if (station.id.equals(station_id)) {
                    index = i;
                    break;
                }
                ++i;
            }
            return index;
        }
    }
}
