/*
 * Models a station read from an XML file of station elements, with its ID, names, link, icon path,
 * logos and two feature flags. It converts single stations, StationLists, and maps from String
 * keys to StationLists to and from Android Bundles and org.json objects. Logos are nested through
 * Logo's own converters, and the hasLogo flag on the writers decides whether they are written.
 * parseStations walks every station element and hands each one to parseStation, which drops a
 * station whose app_only IDs exclude the calling app. areaId is filled only by that XML path and
 * no converter reads or writes it.
 */
package app.obnotor;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.TextUtil;

public class Station
{
    public String         stationId;		// 局ID
    public String         stationName;		// 局名
    public String         asciiName;		// 局名を英字表記に
    public String         areaId;			// エリアID (取得時だけ、保存しない)
    public String         href;				// リンク先
    public Logo.LogoList  logos;            // ロゴ配列
    public String         iconPath;         // アイコンのパス
    public boolean        areaFree;			// エリアフリーに対応してるか
    public boolean        timeFree;			// タイムフリーに対応してるか

    public static Station fromBundle(Bundle map) {
        if (map == null) {
            return null;
        }
        Station dst = new Station();
        dst.stationId  = map.getString( "id" );
        dst.stationName = map.getString( "name" );
        dst.asciiName   = map.getString( "ascii" );
        dst.href        = map.getString( "href" );
        dst.iconPath = map.getString( "icon_path" );
        dst.areaFree = map.getBoolean( "areafree", dst.areaFree );
        dst.timeFree = map.getBoolean( "timefree", dst.timeFree );

        // Logo.listFromBundle returns null for a null Bundle, so logos stays null when "logo_list"
        // is absent, for example after toBundle with hasLogo false.
        dst.logos = Logo.listFromBundle( map.getBundle("logo_list") );
        return dst;
    }

    public static StationList listFromBundle(Bundle map) {
        if (map == null) {
            return null;
        }
        StationList dst = new StationList();
        // Same index scan as in Logo: keys "0", "1", and so on are read in order until the first
        // missing one.
        for (int i = 0; ;++i) {
            if (!map.containsKey(Integer.toString(i))) {
                break;
            }
            dst.add(fromBundle(map.getBundle(Integer.toString(i))));
        }
        return dst;
    }

    public static HashMap mapFromBundle(Bundle map) {
        if (map == null) {
            return null;
        }
        HashMap dst = new HashMap();
        // Each outer key names a group. A value that is not a Bundle makes getBundle return null,
        // listFromBundle then returns null, and the key is left out.
        for (String key : map.keySet()) {
            StationList list = listFromBundle(map.getBundle(key));
            if (list != null) {
                dst.put(key, list);
            }
        }
        return dst;
    }

    public static Station fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        Station dst = new Station();
        // Missing string keys become "", except icon_path, which becomes null.
        dst.stationId  = TextUtil.optString(json, "id", "");
        dst.stationName = TextUtil.optString(json, "name", "");
        dst.asciiName   = TextUtil.optString(json, "ascii", "");
        dst.href        = TextUtil.optString(json, "href", "");
        dst.iconPath = TextUtil.optString(json, "icon_path", null);
        dst.areaFree = json.optBoolean("areafree", dst.areaFree);
        dst.timeFree = json.optBoolean("timefree", dst.timeFree);

        // logos is set only when "logo_list" holds an array; otherwise it stays null.
        Object v = json.opt("logo_list");
        if (v instanceof JSONArray) {
            dst.logos = Logo.listFromJson((JSONArray) v);
        }
        return dst;
    }

    public static StationList listFromJson(JSONArray json) {
        if (json == null) {
            return null;
        }
        StationList dst = new StationList();
        int length = json.length();
        for (int i = 0; i < length; ++i) {
            Object v = json.opt(i);
            if (v instanceof JSONObject) {
                dst.add(Station.fromJson((JSONObject)v));
            }
        }
        return dst;
    }

    public static HashMap mapFromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        HashMap dst = new HashMap();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            // optJSONArray returns null for a missing or non-array value, so such keys are skipped
            // rather than mapped to an empty list.
            StationList list = listFromJson(json.optJSONArray(key));
            if (list != null) {
                dst.put(key, list);
            }
        }
        return dst;
    }

    public static Bundle toBundleList(Iterable list, boolean hasLogo) {
        if (list == null) {
            return null;
        }
        Bundle dst = new Bundle();
        int i = 0;
        for (Object e: list) {
            if (e != null) {
                // The position index advances past nulls as well, so a null element leaves a gap
                // that ends listFromBundle's scan.
                dst.putBundle(Integer.toString(i), ((Station)e).toBundle(hasLogo));
            }
            ++i;
        }
        return dst;
    }

    /**
     * Each value must be an Iterable of Station and each key a String, or the casts throw
     * ClassCastException.
     */
    public static Bundle toBundleMap(Map map, boolean hasLogo) {
        if (map == null) {
            return null;
        }
        Bundle dst = new Bundle();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            Object value = entry.getValue();
            // A null value gives a null Bundle from toBundleList, and that key is omitted from the
            // result.
            Bundle bp = toBundleList( (Iterable)value, hasLogo);
            if (bp != null) {
                dst.putBundle((String) entry.getKey(), bp);
            }
        }
        return dst;
    }

    public static JSONArray toJsonArray(StationList list, boolean hasLogo) throws JSONException {
        if (list == null) {
            return null;
        }
        JSONArray dst = new JSONArray();
        for (Station item: (Iterable<Station>) list) {
            if (item != null) {
                dst.put(item.toJson(hasLogo));
            }
        }
        return dst;
    }

    public static JSONObject toJsonObject(HashMap map, boolean hasLogo) throws JSONException {
        if (map == null) {
            return null;
        }
        JSONObject dst = new JSONObject();
        for (Object v: map.entrySet()) {
            HashMap.Entry entry = (HashMap.Entry) v;
            Object value = entry.getValue();
            // Each value is cast to StationList. A null value makes toJsonArray return null, so
            // the key is not written.
            JSONArray list = toJsonArray((StationList) value, hasLogo);
            if (list != null) {
                dst.put((String) entry.getKey(), list);
            }
        }
        return dst;
    }

    @Override
    public boolean equals(Object o) {
        // Identity rests on stationId alone: two stations with the same ID are equal whatever
        // their other fields hold, and list lookups such as contains or remove rely on this.
        return ((o instanceof Station) && stationId.equals(((Station)o).stationId));
    }

    @Override
    public int hashCode() {
        // With a null ID the hash falls back to the object's identity hash.
        return (stationId != null) ? stationId.hashCode() : super.hashCode();
    }

    public Bundle toBundle(boolean hasLogo) {
        Bundle dst = new Bundle();
        dst.putString( "id", stationId );
        dst.putString( "name", stationName );
        dst.putString( "ascii", asciiName );
        dst.putString( "href", href );
        dst.putString( "icon_path", iconPath );
        dst.putBoolean( "areafree", areaFree );
        dst.putBoolean( "timefree", timeFree );

        // Logos are written only when hasLogo is true and logos exist; when they are not written,
        // fromBundle leaves logos null.
        if ((logos != null) && hasLogo) {
            dst.putBundle( "logo_list", Logo.toBundleList(logos) );
        }
        return dst;
    }

    public JSONObject toJson(boolean hasLogo) throws JSONException {
        JSONObject dst = new JSONObject();
        dst.put("id", stationId );
        dst.put("name", stationName );
        dst.put("ascii", asciiName );
        dst.put("href", href );
        // Null strings put into a JSONObject remove the key, so for example a null iconPath
        // produces no "icon_path" and fromJson reads it back as null.
        dst.put("icon_path", iconPath );
        dst.put("areafree", areaFree );
        dst.put("timefree", timeFree );

        if ((logos != null) && hasLogo) {
            dst.put( "logo_list", Logo.toJsonArray(logos) );
        }
        return dst;
    }

    // 局のリスト
    public static class StationList extends ArrayList
    {
        // 指定のIDの局を返す
        public Station findById(String id) {
            // Linear scan in list order; the first element whose stationId equals id is returned.
            for (Object v : this) {
                if (((Station) v).stationId.equals(id)) {
                    return (Station) v;
                }
            }
            return null;
        }
        // 指定のIDの局の位置を返す (無ければ -1)
        public int indexOfId(String id) {
            // The counter advances for every element, so the result is the list position usable
            // with get or remove.
            int i = 0;
            for (Object v : this) {
                if (((Station)v).stationId.equals(id)) {
                    return i;
                }
                ++ i;
            }
            return -1;
        }

    }

    /**
     * Reads the direct children of one station node. Element children are matched by tag name and
     * copied into fields, unknown tags are ignored, and text or other non-element children are
     * skipped. It returns null when app_only entries exist and none equals selfAppId.
     */
    public static Station parseStation(Logger logger,Node node, String selfAppId) {
        Station dst = new Station();
        ArrayList app_only = new ArrayList();
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i)
        {
            Node n_ele = nodes.item(i);
            short type = n_ele.getNodeType();
            String tag = n_ele.getNodeName();
            // A string switch on null would throw NullPointerException, so a missing name is
            // mapped to "?", which falls to default.
            if (tag == null) {
                tag = "?";
            }
            if (type == Node.ELEMENT_NODE) {
                switch (tag) {
                    case "id":
                        dst.stationId = TextUtil.getText(n_ele);
                        break;
                    case "area_id":
                        dst.areaId = TextUtil.getText(n_ele);
                        break;
                    case "name":
                        dst.stationName = TextUtil.getText(n_ele);
                        break;
                    case "ascii_name":
                        dst.asciiName = TextUtil.getText(n_ele);
                        break;
                    case "href":
                        dst.href = TextUtil.getText(n_ele);
                        break;
                    case "areafree":
                        // The flag is true only when the text from getText equals "1" exactly; any
                        // other text, such as "true", gives false.
                        dst.areaFree = "1".equals(TextUtil.getText(n_ele));
                        break;
                    case "timefree":
                        dst.timeFree = "1".equals(TextUtil.getText(n_ele));
                        break;
                    case "logo":
                        try {
                            NamedNodeMap atts = n_ele.getAttributes();
                            // Only logo elements with align="lrtrim" are kept; all other logo
                            // variants are ignored.
                            if ("lrtrim".equals(TextUtil.getAttribute(atts, "align"))) {
                                Logo logo = new Logo();
                                // -1 is the fallback passed to parseInt. Any negative result is
                                // replaced by 1 and logged, so a logo without a width attribute
                                // ends up with width 1.
                                logo.width = TextUtil.parseInt(TextUtil.getAttribute(atts, "width"), -1);
                                logo.height = TextUtil.parseInt(TextUtil.getAttribute(atts, "height"), -1);
                                // The URL is the node value of the first child, which is the
                                // element's text. An empty element has no first child, and the
                                // resulting exception is caught below, so that logo is dropped
                                // while the rest of the station is still parsed.
                                logo.url = n_ele.getFirstChild().getNodeValue();
                                if (logo.width < 0) {
                                    logo.width = 1;
                                    logger.log("missing width in logo");
                                }
                                if (logo.height < 0) {
                                    logo.height = 1;
                                    logger.log("missing height in logo");
                                }
                                // The list is created on the first kept logo, so a station with no
                                // lrtrim logos keeps logos null.
                                if (dst.logos == null) {
                                    dst.logos = new Logo.LogoList();
                                }
                                dst.logos.add(logo);
                            }
                        } catch (Throwable e) {
                            // Any failure while building one logo is printed and skipped; it does
                            // not abort the station.
                            e.printStackTrace();
                        }
                        break;
                    case "app_only":
                        String v = TextUtil.getText(n_ele);
                        if ( ! TextUtils.isEmpty(v) ) {
                            // Each non-empty app_only element adds one trimmed ID, so a station
                            // can list several allowed apps.
                            app_only.add(v.trim());
                        }
                        break;

                    default:
                        break;
                }
            }
        }
        // app_only が指定されていて自分のアプリIDが含まれなければ除外
        if ( ! app_only.isEmpty() ) {
            // The match is an exact equals against selfAppId. For example, app_only "a" and "b"
            // with selfAppId "b" keeps the station, while a null selfAppId never matches.
            boolean match = false;
            for (Object app : app_only) {
                if (app.equals(selfAppId)) {
                    match = true;
                    break;
                }
            }
            if (!match) {
                logger.log("skip station %s : app_only not match", dst.stationId);
                return null;
            }
        }

        return dst;
    }

    /**
     * Parses the file with TextUtil.parseXml, then takes every station element at any depth,
     * because getElementsByTagName searches all descendants. Stations rejected by parseStation are
     * not added.
     */
    public static StationList parseStations(Logger logger, File file, String selfAppId) {
        try {
            Element root = TextUtil.parseXml(file);
            StationList dst = new StationList();
            NodeList stations = root.getElementsByTagName("station");
            for (int i = 0; i < stations.getLength(); ++i) {
                Station item = parseStation(logger, stations.item(i), selfAppId);
                if (item != null) {
                    dst.add(item);
                }
            }
            return dst;
        } catch (Throwable e) {
            // Any failure in reading or parsing is printed, and the method returns null. Callers
            // can therefore tell a failure (null) from a file with no usable stations (an empty
            // list).
            e.printStackTrace();
        }
        return null;
    }
}
