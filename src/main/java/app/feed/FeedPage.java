/*
 * Turns a JSON object with a "meta" object and a "data" array into a FeedPage. The meta values
 * fill the public fields, and each "data" element becomes an ActionEntry in the actions list.
 * ActionList and ActionEntry can also be written to an Android Bundle and read back, using the
 * same short keys in both directions.
 */
package app.feed;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.TextUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedPage {
	public static class ActionList extends ArrayList {
		/**
		 * Reads the count from "n", then the sub-bundles stored under "0" to "n-1". A missing
		 * sub-bundle is skipped, so the list can be shorter than n. A bundle without "n" gives 0
		 * and an empty list.
		 */
		static public ActionList fromBundle(Bundle b) {
			ActionList actions = new ActionList();
			Bundle		subBundle;
			int 		idx;
			int			n = b.getInt("n");

			for (idx = 0; idx < n; idx++) {
				subBundle = b.getBundle(Integer.toString(idx));

				if (subBundle != null)
					actions.add(ActionEntry.fromBundle(subBundle));
			}

			return actions;
		}

		/**
		 * "n" is the full size, null entries included, and each entry is keyed by its own index. A
		 * skipped null at index 1 therefore leaves key "1" absent, and fromBundle steps over it.
		 */
		public Bundle toBundle() {
			int 	n = size();
			Bundle	b = new Bundle();
			ActionEntry action;
			Bundle		subBundle;

			b.putInt("n", n);

			for (int idx = 0; idx < n; idx++) {
				action = (ActionEntry) get(idx);
				if (action == null) continue;

				subBundle = action.toBundle();
				if (subBundle == null) continue;

				b.putBundle(Integer.toString(idx), subBundle);
			}

			return b;
		}
	}

	public static class ActionEntry {
		public String	key;
		public int 		actionRank;

		/**
		 * Mirrors toBundle, which stores the key as "k" and the rank as "ar".
		 */
		static public ActionEntry fromBundle(Bundle bundle) {
			ActionEntry entry = new ActionEntry();
			entry.key = bundle.getString("k");
			entry.actionRank = bundle.getInt("ar");

			return entry;
		}

		public Bundle toBundle() {
			Bundle bundle = new Bundle();

			bundle.putString("k", key);
			bundle.putInt("ar", actionRank);

			return bundle;
		}
	}

	// meta
	public ArrayList 	keys;
	public ArrayList 	stationIds;
	public ArrayList 	areaIds;
	public String		curAreaId;
	public String 		regionId;
	public String 		startDay;
	public String 		endDay;
	public String 		filter;
	public int			resultCount;
	public int 			pageIdx;
	public int 			rowLimit;

	// data
	public ActionList 	actions = new ActionList();

	/**
	 * Any failure, such as a missing key or a non-numeric value, returns defVal. parse passes -1
	 * so that an absent value can be told apart.
	 */
	private static int getIntOrDefault(JSONObject node, String key, int defVal) {
		try {
			return node.getInt(key);

		} catch (Throwable tr) {
			// do nothing
		}

		return defVal;
	}

	private static String getStringOrNull(JSONObject node, String key) {
		String res = TextUtil.getJsonString(node, key);

		// An empty string is turned into null, so callers only have to check for null.
		if (TextUtils.isEmpty(res))
			return null;

		return res;
	}

	private static ArrayList getStringList(JSONObject node, String key) {
		JSONArray l = node.optJSONArray(key);

		// A missing key or a non-array value gives null, while an empty array gives an empty list.
		if (l == null) return null;

		int len = l.length();
		ArrayList r = new ArrayList(len);

		String curStr;

		for (int idx = 0; idx < len; idx++) {
			curStr = TextUtil.getArrayString(l, idx);

			// Empty elements are dropped, so ["a","","b"] becomes [a, b].
			if (!TextUtils.isEmpty(curStr))
				r.add(curStr);
		}

		return r;
	}

	private static ActionEntry parseAction(JSONObject node) {
		// A null node, which comes from a non-object element in "data", yields null, and the
		// caller skips it. The rank falls back to -1.
		if (node == null) return null;

		ActionEntry entry = new ActionEntry();
		entry.key = TextUtil.getJsonString(node, "key");
		entry.actionRank = getIntOrDefault(node, "action_rank", -1);

		return entry;
	}

	/**
	 * Returns null on a null root, a missing "meta", or any thrown error. Only the first two are
	 * logged, and the rest print a stack trace.
	 */
	public static FeedPage parse(JSONObject root, Logger logger) {
		// return null to indicate error

		try {
			if (root == null) {
				logger.error("parseRoot: root is null");
				return null;
			}

			JSONObject meta = root.optJSONObject("meta");
			if (meta == null) {
				logger.error("parseRoot: missing meta in JSON data");
				return null;
			}

			FeedPage res = new FeedPage();
			res.keys = getStringList(meta, "key");
			res.stationIds = getStringList(meta, "station_id");
			res.areaIds = getStringList(meta, "area_id");
			res.curAreaId = getStringOrNull(meta, "cur_area_id");
			res.regionId = getStringOrNull(meta, "region_id");
			res.startDay = getStringOrNull(meta, "start_day");
			res.endDay = getStringOrNull(meta, "end_day");
			res.filter = getStringOrNull(meta, "filter");
			res.resultCount = getIntOrDefault(meta, "result_count", -1);
			res.pageIdx = getIntOrDefault(meta, "page_idx", -1);
			res.rowLimit = getIntOrDefault(meta, "row_limit", -1);

			// Starts a fresh list, so a missing "data" array gives an empty list rather than null.
			res.actions = new ActionList();

			JSONArray dataArray = root.optJSONArray("data");
			if (dataArray != null) {
				int len = dataArray.length();
				ActionEntry curEntry;
				JSONObject curObj;

				for (int idx = 0; idx < len; idx++) {
					// optJSONObject returns null for an element that is not an object, and such
					// elements are skipped.
					curObj = dataArray.optJSONObject(idx);
					curEntry = parseAction(curObj);
					if (curEntry == null) continue;

					res.actions.add(curEntry);
				}
			}

			return res;

		} catch (Throwable tr) {
			tr.printStackTrace();
		}

		return null;
	}
}
