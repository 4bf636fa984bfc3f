/*
 * Groups stations under a region id and name, read from XML in which each stations element is one
 * region holding station children. A RegionList can be flattened into a Bundle or a JSON array and
 * rebuilt from either. The conversion of each station is handed to Station, with the remarks flag
 * passed through unchanged. The constructor is private, so instances come only from these parse
 * and conversion methods.
 */
package app.obnotor;

import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.TextUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RegionGroup {
	static final Pattern NUMBER_PATTERN = Pattern.compile("(\\d+)");

	public String id;
	public String name;

	/**
	 * Final and created with the object, so it is never null; the readers fill it with addAll.
	 */
	public final Station.StationList stations = new Station.StationList();

	public static class RegionList extends ArrayList<RegionGroup> {

		/**
		 * Linear search that returns the first region whose id equals the argument, or null when
		 * none matches.
		 */
		public RegionGroup findById(String id) {
			for (int i = 0, n = size(); i < n; i++) {
				if (get(i).id.equals(id)) {
					return get(i);
				}
			}
			return null;
		}

		/**
		 * Uses the same match as findById but returns the position, or -1 when there is no match.
		 */
		public int indexOfId(String id) {
			for (int i = 0, n = size(); i < n; i++) {
				if (get(i).id.equals(id)) {
					return i;
				}
			}
			return -1;
		}
	}

	private RegionGroup() {
	}

	public static Bundle toBundle(RegionList list, boolean remarks) {
		if (list == null) return null;
		Bundle b = new Bundle();
		// Regions are stored under numbered keys list_item0, list_item1 and so on, and list_count
		// tells fromBundle how many keys to read.
		b.putInt("list_count", list.size());
		int inx = 0;
		for (RegionGroup t: list) {
			Bundle tb = new Bundle();
			tb.putString("id", t.id);
			tb.putString("name", t.name);
			tb.putBundle("station_list", Station.toBundleList(t.stations, remarks));
			b.putBundle("list_item" + (inx++), tb);
		}
		return b;
	}

	public static RegionList fromBundle(Bundle bu) {
		if (bu == null) return null;
		RegionList list = new RegionList();
		int count = bu.getInt("list_count");
		for (int i = 0; i < count; i++) {
			Bundle tb = bu.getBundle("list_item" + i);
			// A missing numbered entry is skipped, so the result can be shorter than list_count.
			if (tb == null) continue;
			RegionGroup t = new RegionGroup();
			list.add(t);
			t.id = tb.getString("id");
			t.name = tb.getString("name");
			t.stations.addAll(Station.listFromBundle(tb.getBundle("station_list")));
		}
		return list;
	}

	public static JSONArray toJson(RegionList list, boolean remarks) throws JSONException {
		if (list == null) return null;
		JSONArray root = new JSONArray();
		for (RegionGroup t: list) {
			JSONObject tj = new JSONObject();
			tj.put("id", t.id);
			tj.put("name", t.name);
			tj.put("station_list", Station.toJsonArray(t.stations, remarks));
			root.put(tj);
		}
		return root;
	}

	public static RegionList fromJson(JSONArray array) {
		if (array == null) return null;
		RegionList list = new RegionList();
		int count = array.length();
		for (int i = 0; i < count; i++) {
			JSONObject tj = array.optJSONObject(i);
			if (tj == null) continue;
			RegionGroup t = new RegionGroup();
			list.add(t);
			// A missing id or name falls back to an empty string here, while fromBundle leaves it
			// as whatever getString returns.
			t.id = TextUtil.getJsonStringOrDefault(tj,"id","");
			t.name = TextUtil.getJsonStringOrDefault(tj,"name","");
			t.stations.addAll(Station.listFromJson(tj.optJSONArray("station_list")));
		}
		return list;
	}

	public static RegionGroup parseRegion(Logger log, Node node, String areaId) {
		NamedNodeMap ats = node.getAttributes();
		RegionGroup out = new RegionGroup();
		out.id = TextUtil.getAttributeValue(ats, "region_id");
		out.name = TextUtil.getAttributeValue(ats, "region_name");
		NodeList stations = node.getChildNodes();
		// Only children named station are read, each with the caller's areaId; a station for which
		// Station.parseStation returns null is skipped.
		for (int i = 0; i < stations.getLength(); i++) {
			Node nx = stations.item(i);
			if (nx.getNodeName().equals("station")) {
				Station st = Station.parseStation(log, nx, areaId);
				if (st != null) {
					out.stations.add(st);
				}
			}
		}
		return out;
	}

	public static RegionList parseFile(Logger log, File file, String areaId) {
		try {
			RegionList list = new RegionList();

			// Every stations element anywhere in the file becomes one region, in document order;
			// any exception while reading or parsing returns null instead of a partial list.
			NodeList stationsL = TextUtil.parseXmlFile(file).getElementsByTagName("stations");
			for (int i = 0; i < stationsL.getLength(); i++) {
				RegionGroup regionGroup = parseRegion(log, stationsL.item(i), areaId);
				if (regionGroup != null) {
					list.add(regionGroup);
				}
			}
			return list;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

}
