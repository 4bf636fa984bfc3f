/*
 * Holds one logo's URL, pixel size, primary flag and local file path, and converts it to and from
 * Android Bundles and org.json objects under the short keys "u", "w", "h", "p" and "f". Lists of
 * logos go to Bundle form as one outer Bundle whose entries are keyed by decimal index "0", "1",
 * and so on, and to JSON form as a JSONArray. The readers and writers are paired, so a value
 * written by toBundle or toJson can be read back by fromBundle or fromJson.
 */
package app.obnotor;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.solvolor.LibUtil.TextUtil;

public class Logo {
    public String   url;       // ロゴURL
    public int      width;     // ロゴの幅
    public int      height;    // ロゴの高さ
    public boolean  primary;
    public String  filePath;  // ファイルパス

    /**
     * Raw list: toBundleList and toJsonArray cast each non-null element to Logo, so only Logo
     * instances or null belong here.
     */
    public static class LogoList extends ArrayList { }

    public static Logo fromBundle(Bundle map) {
        if (map == null) {
            return null;
        }
        Logo dst = new Logo();
        dst.url    = map.getString("u");
        // A missing key keeps the field default: 0 for width and height, false for primary, while
        // getString gives null for an absent "u" or "f".
        dst.width   = map.getInt(   "w", dst.width );
        dst.height  = map.getInt(   "h", dst.height );
        dst.primary = map.getBoolean("p", dst.primary );
        dst.filePath = map.getString("f");
        return dst;
    }

    public static LogoList listFromBundle(Bundle map) {
        if (map == null) {
            return null;
        }
        LogoList dst = new LogoList();
        // Indices are probed in order and the first absent one ends the scan, so a Bundle with
        // keys "0" and "2" yields a single logo.
        for (int i = 0; ;++i) {
            if (!map.containsKey(Integer.toString(i))) {
                break;
            }
            dst.add(fromBundle(map.getBundle(Integer.toString(i))));
        }
        return dst;
    }

    public static Logo fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        Logo dst = new Logo();
        // The JSON path passes "" as the url fallback but null for filePath, so the two string
        // fields are not treated alike when a key is missing.
        dst.url = TextUtil.optString(json, "u", "");
        dst.width = json.optInt("w", dst.width);
        dst.height = json.optInt("h", dst.height);
        dst.primary = json.optBoolean("p", dst.primary);
        dst.filePath = TextUtil.optString(json, "f", null);
        return dst;
    }

    public static LogoList listFromJson(JSONArray json) {
        if (json == null) {
            return null;
        }
        LogoList dst = new LogoList();
        int length = json.length();
        for (int i = 0; i < length; ++i) {
            // opt gives the raw entry, and anything that is not a JSONObject (a string, a number,
            // JSONObject.NULL) is dropped, so the result can be shorter than the array.
            Object v = json.opt(i);
            if (v instanceof JSONObject) {
                dst.add(Logo.fromJson((JSONObject)v));
            }
        }
        return dst;
    }

    public static Bundle toBundleList(Iterable list) {
        if (list == null) {
            return null;
        }
        Bundle dst = new Bundle();
        int i = 0;
        for (Object e: list) {
            if (e != null) {
                // The index advances even for null entries so each Logo keeps its list position as
                // its key. A null therefore leaves a gap, and listFromBundle stops reading at that
                // gap.
                dst.putBundle(Integer.toString(i), ((Logo)e).toBundle());
            }
            ++i;
        }
        return dst;
    }

    public static JSONArray toJsonArray(LogoList list) throws JSONException {
        if (list == null) {
            return null;
        }
        JSONArray dst = new JSONArray();
        // Null items are skipped, so array positions are compacted rather than kept.
        for (Logo item: (Iterable<Logo>) list) {
            if (item != null) {
                dst.put(item.toJson());
            }
        }
        return dst;
    }

    public Bundle toBundle() {
        Bundle dst = new Bundle();
        dst.putString( "u", url);
        dst.putInt(    "w", width);
        dst.putInt(    "h", height);
        dst.putBoolean( "p", primary);
        dst.putString( "f", filePath);
        return dst;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject dst = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null url or filePath writes no
        // "u" or "f", and fromJson then falls back to its defaults.
        dst.put( "u", url);
        dst.put(    "w", width);
        dst.put(    "h", height);
        dst.put( "p", primary);
        dst.put( "f", filePath);
        return dst;
    }

}
