/*
 * Models a prefecture as an id, a name and a romanized name, with conversions to and from Android
 * Bundles and org.json, and a fixed table of 47 entries looked up by id. Equality and hashing use
 * only the id, so two instances with the same id match in lists, sets and maps whatever their
 * names. Lists are stored in a Bundle under the keys "0", "1" and so on, which listToBundle writes
 * and listFromBundle reads until the first missing index.
 */
package app.obnotor;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.solvolor.LibUtil.TextUtil;

public class Prefecture {

    public String id;
    public String name;
    public String roman;

    /**
     * Called only by fromBundle and fromJson, which fill the fields afterwards.
     */
    private Prefecture() {
    }

    public Prefecture(String id, String name, String roman) {
        this.id	= id;
        this.name	= name;
        this.roman	= roman;
    }

    /**
     * Absent keys leave fields null.
     */
    public static Prefecture fromBundle(Bundle b) {
        if (b == null) {
            return null;
        }

        Prefecture s = new Prefecture();

        s.id = b.getString("id");
        s.name = b.getString("name");
        s.roman = b.getString("roman");

        return s;
    }

    /**
     * Stops at the first missing index, so a gap ends the list; a value that is not a Bundle
     * yields a null element through fromBundle.
     */
    public static PrefectureList listFromBundle(Bundle b) {
        if (b == null)
            return null;

        PrefectureList list = new PrefectureList();

        for (int i = 0; b.containsKey(Integer.toString(i)); ++i) {
            Bundle ub = b.getBundle(Integer.toString(i));
            list.add(fromBundle(ub));
        }

        return list;
    }

    public static Prefecture fromJson(JSONObject j) {
        if (j == null) {
            return null;
        }

        Prefecture s = new Prefecture();

        // Each field passes an empty string as the default argument to TextUtil.getString.
        s.id = TextUtil.getString(j, "id" ,"");
        s.name = TextUtil.getString(j, "name" ,"");
        s.roman = TextUtil.getString(j, "roman" ,"");

        return s;
    }

    /**
     * Elements that are not JSON objects are skipped, so the result can be shorter than the array
     * but keeps its order.
     */
    public static PrefectureList listFromJson(JSONArray j) {
        if (j == null) {
            return null;
        }

        PrefectureList listData = new PrefectureList();

        int len = j.length();
        for (int i = 0; i < len; ++i) {
            Object obj = j.opt(i);
            if (!(obj instanceof JSONObject)) {
                continue;
            }
            listData.add(fromJson((JSONObject) obj));
        }

        return listData;
    }

    /**
     * Takes a raw Iterable and casts each element, so any element that is not a Prefecture throws
     * ClassCastException.
     */
    public static Bundle listToBundle(Iterable list) {
        if (list == null) {
            return null;
        }

        Bundle b = new Bundle();

        int len = 0;
        Iterator itr = list.iterator();
        while (itr.hasNext()) {
            Prefecture s = (Prefecture) itr.next();
            // A null element is skipped but still consumes its index, so [A, null, B] is written
            // under "0" and "2"; listFromBundle then stops at the missing "1" and returns only
            // [A].
            if (s != null) {
                b.putBundle(Integer.toString(len), s.toBundle());
            }
            ++len;
        }

        return b;
    }

    /**
     * Null elements are dropped, so the array is compacted rather than holding gaps.
     */
    public static JSONArray listToJson(PrefectureList list) throws JSONException {
        if (list == null) {
            return null;
        }

        JSONArray out = new JSONArray();

        Iterator itr = list.iterator();
        while (itr.hasNext()) {
            Prefecture s = (Prefecture) itr.next();
            if (s != null) {
                out.put(s.toJson());
            }
        }

        return out;
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();

        b.putString("id", this.id);
        b.putString("name", this.name);
        b.putString("roman", this.roman);

        return b;
    }

    /**
     * Only ids are compared; name and roman are ignored.
     */
    public boolean equals(Object o) {
        if (!(o instanceof Prefecture))
            return false;

        Prefecture s = (Prefecture) o;
        return this.id.equals(s.id);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject j = new JSONObject();

        j.put("id", this.id);
        j.put("name", this.name);
        j.put("roman", this.roman);

        return j;
    }

    /**
     * Hashes the id to stay consistent with equals, falling back to the identity hash when the id
     * is null.
     */
    public int hashCode() {
        if (this.id != null)
            return this.id.hashCode();
        return super.hashCode();
    }

    /**
     * Raw, untyped list; the converters cast its elements to Prefecture.
     */
    public static class PrefectureList extends ArrayList {}

    /**
     * The entry at index i has id "JP" followed by i + 1, running from "JP1" to "JP47".
     */
    public static final Prefecture[] PREFECTURES = new Prefecture[]{
            new Prefecture("JP1", "北海道", "Hokkaido"),
            new Prefecture("JP2", "青森", "Aomori"),
            new Prefecture("JP3", "岩手", "Iwate"),
            new Prefecture("JP4", "宮城", "Miyagi"),
            new Prefecture("JP5", "秋田", "Akita"),
            new Prefecture("JP6", "山形", "Yamagata"),
            new Prefecture("JP7", "福島", "Fukushima"),
            new Prefecture("JP8", "茨城", "Ibaraki"),
            new Prefecture("JP9", "栃木", "Tochigi"),
            new Prefecture("JP10", "群馬", "Gunma"),
            new Prefecture("JP11", "埼玉", "Saitama"),
            new Prefecture("JP12", "千葉", "Chiba"),
            new Prefecture("JP13", "東京", "Tokyo"),
            new Prefecture("JP14", "神奈川", "Kanagawa"),
            new Prefecture("JP15", "新潟", "Niigata"),
            new Prefecture("JP16", "富山", "Toyama"),
            new Prefecture("JP17", "石川", "Ishikawa"),
            new Prefecture("JP18", "福井", "Fukui"),
            new Prefecture("JP19", "山梨", "Yamanashi"),
            new Prefecture("JP20", "長野", "Nagano"),
            new Prefecture("JP21", "岐阜", "Gifu"),
            new Prefecture("JP22", "静岡", "Shizuoka"),
            new Prefecture("JP23", "愛知", "Aichi"),
            new Prefecture("JP24", "三重", "Mie"),
            new Prefecture("JP25", "滋賀", "Shiga"),
            new Prefecture("JP26", "京都", "Kyoto"),
            new Prefecture("JP27", "大阪", "Osaka"),
            new Prefecture("JP28", "兵庫", "Hyogo"),
            new Prefecture("JP29", "奈良", "Nara"),
            new Prefecture("JP30", "和歌山", "Wakayama"),
            new Prefecture("JP31", "鳥取", "Tottori"),
            new Prefecture("JP32", "島根", "Shimane"),
            new Prefecture("JP33", "岡山", "Okayama"),
            new Prefecture("JP34", "広島", "Hiroshima"),
            new Prefecture("JP35", "山口", "Yamaguchi"),
            new Prefecture("JP36", "徳島", "Tokushima"),
            new Prefecture("JP37", "香川", "Kagawa"),
            new Prefecture("JP38", "愛媛", "Ehime"),
            new Prefecture("JP39", "高知", "Kochi"),
            new Prefecture("JP40", "福岡", "Fukuoka"),
            new Prefecture("JP41", "佐賀", "Saga"),
            new Prefecture("JP42", "長崎", "Nagasaki"),
            new Prefecture("JP43", "熊本", "Kumamoto"),
            new Prefecture("JP44", "大分", "Oita"),
            new Prefecture("JP45", "宮崎", "Miyazaki"),
            new Prefecture("JP46", "鹿児島", "Kagoshima"),
            new Prefecture("JP47", "沖縄", "Okinawa"),
    };

    /**
     * Linear scan of the table that returns the shared table instance, not a copy, or null when
     * nothing matches, including for a null id since equals(null) is false.
     */
    public static Prefecture findById(String id) {
        for (Prefecture p: PREFECTURES) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }
}
