/*
 * Describes one area by id, name and roman, and copies it to and from Bundle and JSON, singly or
 * as lists. Bundles store a list under index keys "0", "1" and so on, while JSON uses an array.
 * area_list is a fixed table of 47 areas, JP1 to JP47, that findArea searches by id. Equality and
 * hashing use the id alone.
 */
package jp.solvolor.LibBase;

import android.os.Bundle;

import java.util.ArrayList;

import jp.solvolor.LibUtil.TextUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class SolvolorArea {

	private static final String EXTRA_ID    = "id";
	private static final String EXTRA_NAME  = "name";
	private static final String EXTRA_ROMAN = "roman";

	public String id;
	public String name;
	public String roman;

	//--------------------------------------------

	public Bundle encodeBundle() {
		Bundle ret = new Bundle();
		ret.putString(EXTRA_ID, id);
		ret.putString(EXTRA_NAME, name);
		ret.putString(EXTRA_ROMAN, roman);
		return ret;
	}

	/**
	 * org.json's put drops a key whose value is null, so a null field is absent from the output.
	 */
	public JSONObject encodeJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(EXTRA_ID, id);
		json.put(EXTRA_NAME, name);
		json.put(EXTRA_ROMAN, roman);
		return json;
	}

	/**
	 * Bundle.getString returns null for a missing key, so absent fields decode as null here,
	 * whereas decodeJSON passes "" as the default.
	 */
	public static SolvolorArea decodeBundle(Bundle extras) {
		if (extras == null) {
			return null;
		}
		SolvolorArea ret = new SolvolorArea();
		ret.id = extras.getString(EXTRA_ID);
		ret.name = extras.getString(EXTRA_NAME);
		ret.roman = extras.getString(EXTRA_ROMAN);
		return ret;
	}

	public static SolvolorArea decodeJSON(JSONObject json) {
		if (json == null) {
			return null;
		}
		SolvolorArea ret = new SolvolorArea();
		ret.id = TextUtil.optString(json, EXTRA_ID, "");
		ret.name = TextUtil.optString(json, EXTRA_NAME, "");
		ret.roman = TextUtil.optString(json, EXTRA_ROMAN, "");
		return ret;
	}

	//------------------------------------------------------------------------
	// リスト⇔Bundle/JSONArray
	//------------------------------------------------------------------------

	public static class List extends ArrayList<SolvolorArea> {}

	/**
	 * Each area goes under the decimal string of its position; a null element leaves its
	 * position's key unset while the index still advances, so [A, null, B] writes keys "0" and
	 * "2".
	 */
	public static Bundle encodeBundleFromList(Iterable<SolvolorArea> list) {
		if (list == null) {
			return null;
		}
		Bundle ret = new Bundle();
		int idx = 0;
		for (SolvolorArea p : list) {
			if (p != null) {
				ret.putBundle(Integer.toString(idx), p.encodeBundle());
			}
			++idx;
		}
		return ret;
	}

	public static List decodeBundleFromList(Bundle extras) {
		if (extras == null) {
			return null;
		}
		List ret = new List();
		int idx = 0;
		// Reads keys from "0" upward and stops at the first index that is not present; the Bundle
		// written from [A, null, B] decodes to [A].
		while (extras.containsKey(Integer.toString(idx))) {
			ret.add(decodeBundle(extras.getBundle(Integer.toString(idx))));
			++idx;
		}
		return ret;
	}

	/**
	 * Null elements are left out, so the array is compacted rather than holding gaps.
	 */
	public static JSONArray encodeJSONFromList(List list) throws JSONException {
		if (list == null) {
			return null;
		}
		JSONArray ret = new JSONArray();
		for (SolvolorArea p : list) {
			if (p != null) {
				ret.put(p.encodeJSON());
			}
		}
		return ret;
	}

	public static List decodeJSONFromList(JSONArray json) {
		if (json == null) {
			return null;
		}
		List ret = new List();
		int n = json.length();
		for (int i = 0; i < n; ++i) {
			Object p = json.opt(i);
			// Elements that are not JSON objects are skipped, so the list can be shorter than the
			// array.
			if (p instanceof JSONObject) {
				ret.add(SolvolorArea.decodeJSON((JSONObject) p));
			}
		}
		return ret;
	}

	//---------------------------------------------------------------

	private SolvolorArea() {
	}

	public SolvolorArea(String id, String name, String roman) {
		this.id = id;
		this.name = name;
		this.roman = roman;
	}

	/**
	 * Areas are equal when their ids are equal; name and roman are ignored, so two objects with id
	 * "JP13" match even if their names differ.
	 */
	@Override public boolean equals(Object o) {
		return (o instanceof SolvolorArea) && id.equals(((SolvolorArea) o).id);
	}

	/**
	 * Hashes the id to stay consistent with equals; with a null id it falls back to the identity
	 * hash.
	 */
	@Override public int hashCode() {
		if (id != null) {
			return id.hashCode();
		}
		return super.hashCode();
	}

	//------------------------------------------------------------------------

	public final static SolvolorArea area_list[] = {
			new SolvolorArea("JP1", "北海道", "Hokkaido"),
			new SolvolorArea("JP2", "青森", "Aomori"),
			new SolvolorArea("JP3", "岩手", "Iwate"),
			new SolvolorArea("JP4", "宮城", "Miyagi"),
			new SolvolorArea("JP5", "秋田", "Akita"),
			new SolvolorArea("JP6", "山形", "Yamagata"),
			new SolvolorArea("JP7", "福島", "Fukushima"),
			new SolvolorArea("JP8", "茨城", "Ibaraki"),
			new SolvolorArea("JP9", "栃木", "Tochigi"),
			new SolvolorArea("JP10", "群馬", "Gunma"),
			new SolvolorArea("JP11", "埼玉", "Saitama"),
			new SolvolorArea("JP12", "千葉", "Chiba"),
			new SolvolorArea("JP13", "東京", "Tokyo"),
			new SolvolorArea("JP14", "神奈川", "Kanagawa"),
			new SolvolorArea("JP15", "新潟", "Niigata"),
			new SolvolorArea("JP16", "富山", "Toyama"),
			new SolvolorArea("JP17", "石川", "Ishikawa"),
			new SolvolorArea("JP18", "福井", "Fukui"),
			new SolvolorArea("JP19", "山梨", "Yamanashi"),
			new SolvolorArea("JP20", "長野", "Nagano"),
			new SolvolorArea("JP21", "岐阜", "Gifu"),
			new SolvolorArea("JP22", "静岡", "Shizuoka"),
			new SolvolorArea("JP23", "愛知", "Aichi"),
			new SolvolorArea("JP24", "三重", "Mie"),
			new SolvolorArea("JP25", "滋賀", "Shiga"),
			new SolvolorArea("JP26", "京都", "Kyoto"),
			new SolvolorArea("JP27", "大阪", "Osaka"),
			new SolvolorArea("JP28", "兵庫", "Hyogo"),
			new SolvolorArea("JP29", "奈良", "Nara"),
			new SolvolorArea("JP30", "和歌山", "Wakayama"),
			new SolvolorArea("JP31", "鳥取", "Tottori"),
			new SolvolorArea("JP32", "島根", "Shimane"),
			new SolvolorArea("JP33", "岡山", "Okayama"),
			new SolvolorArea("JP34", "広島", "Hiroshima"),
			new SolvolorArea("JP35", "山口", "Yamaguchi"),
			new SolvolorArea("JP36", "徳島", "Tokushima"),
			new SolvolorArea("JP37", "香川", "Kagawa"),
			new SolvolorArea("JP38", "愛媛", "Ehime"),
			new SolvolorArea("JP39", "高知", "Kochi"),
			new SolvolorArea("JP40", "福岡", "Fukuoka"),
			new SolvolorArea("JP41", "佐賀", "Saga"),
			new SolvolorArea("JP42", "長崎", "Nagasaki"),
			new SolvolorArea("JP43", "熊本", "Kumamoto"),
			new SolvolorArea("JP44", "大分", "Oita"),
			new SolvolorArea("JP45", "宮崎", "Miyazaki"),
			new SolvolorArea("JP46", "鹿児島", "Kagoshima"),
			new SolvolorArea("JP47", "沖縄", "Okinawa"),
	};

	/**
	 * Linear scan over area_list with exact, case-sensitive comparison; an unknown or null id
	 * returns null, and a hit returns the table instance itself, whose public fields any caller
	 * can change.
	 */
	public static SolvolorArea findArea(String id) {
		for (SolvolorArea p : area_list) {
			if (p.id.equals(id)) {
				return p;
			}
		}
		return null;
	}
}
