/*
 * Turns program guide data into ProgramItem objects by two routes. parseSearch reads a JSON
 * response with an optional meta block and a data array of programs. parseRoot walks a DOM tree
 * from a solvolor root through stations, station, progs and prog elements, and each parse method
 * hands the next level down to the next method. Both routes finish each program with computeTimes,
 * so the millisecond fields follow the compact time strings. A single ProgramItem is flattened
 * with toBundle and rebuilt with fromBundle, which use the same key names.
 */
package app.obnotor;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.TextUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses program guide data from JSON search responses and from a DOM tree rooted at a "solvolor"
 * element, and round-trips single programs through a Bundle.
 */
public abstract class GuideParser {

	/**
	 * Plain holder for one program; startTime and endTime are the inputs from which startMillis
	 * and endMillis are derived.
	 */
	public static class ProgramItem {
		public String startTimeS;
		public String endTimeS;
		public String startTime;
		public String endTime;
		public String title;
		public String performer;
		public String programUrl;
		public String description;
		public String info;
		public String stationId;
		public String status;

		public String tsInNg;
		public String tsOutNg;

		/**
		 * Set only by computeTimes and not written to the Bundle, so fromBundle has to recompute
		 * them.
		 */
		public long startMillis;
		public long endMillis;

		public String imageUrl;
		public boolean failedRecord;
		public MetaList metas;

		/**
		 * -1 means no database row or alarm until a caller assigns one.
		 */
		public long dbId = -1;
		public long alarmId = -1;
		public boolean alarmEnabled = false;

		/**
		 * Must be called again whenever startTime or endTime changes, because nothing else updates
		 * the millisecond fields.
		 */
		public void computeTimes() {
			startMillis = ProgramTime.parseCompactDateTimeMillis(startTime);
			endMillis = ProgramTime.parseCompactDateTimeMillis(endTime);
		}

		/**
		 * These keys must match the ones fromBundle reads; ftl, tol, ft and to are the same names
		 * parseItem reads as XML attributes.
		 */
		public Bundle toBundle() {
			Bundle b = new Bundle();
			b.putString("ftl", startTimeS);
			b.putString("tol", endTimeS);
			b.putString("ft", startTime);
			b.putString("to", endTime);
			b.putString("title", title);
			b.putString("pfm", performer);
			b.putString("url", programUrl);
			b.putString("desc", description);
			b.putString("info", info);
			b.putString("station_id", stationId);
			b.putString("status", status);
			b.putString("ts_in_ng", tsInNg);
			b.putString("ts_out_ng", tsOutNg);
			b.putString("img", imageUrl);
			b.putBoolean("failed_record", failedRecord);
			b.putLong("db_id", dbId);
			b.putLong("alarm_id", alarmId);
			b.putBoolean("alarm_enabled", alarmEnabled);
			return b;
		}

		/**
		 * Collects the value of every meta whose name matches, in list order and including
		 * duplicates; returns an empty list rather than null when there are no metas.
		 */
		public ArrayList getMetaValues(String name) {
			ArrayList list = new ArrayList();
			if (metas != null) {
				for (MetaItem item : metas) {
					if (name.equals(item.metaName)) {
						list.add(item.metaValue);
					}
				}
			}
			return list;
		}
	}

	public static class ProgramList extends ArrayList<ProgramItem> {
	}

	public static class MetaItem {
		public String metaName;
		public String metaValue;
	}

	public static class MetaList extends ArrayList<MetaItem> {
	}

	/**
	 * Programs of one station as read from a station element; date comes from the date child of
	 * progs.
	 */
	public static class StationPrograms extends ProgramList {
		public String date;
		public String stationId;
		public String stationName;
	}

	/**
	 * Keyed by station id; title comes from the root's ttl element.
	 */
	public static class StationMap extends HashMap<String, StationPrograms> {
		public String title;
	}

	/**
	 * One search page: resultCount and pageIdx default to 0 when the meta block lacks them, and
	 * keyList and kakuchouList are null when their arrays are missing or hold no non-empty
	 * strings.
	 */
	public static class SearchResult extends ProgramList {
		public String query;
		public int resultCount;
		public int pageIdx;
		public ArrayList keyList;
		public ArrayList kakuchouList;
		public String suisengo;

		public SearchResult() {
		}

		public SearchResult(String query) {
			this.query = query;
		}
	}

	public static ProgramItem fromBundle(Bundle bundle) {
		if (bundle == null) return null;
		ProgramItem t = new ProgramItem();
		t.startTimeS = bundle.getString("ftl");
		t.endTimeS = bundle.getString("tol");
		t.startTime = bundle.getString("ft");
		t.endTime = bundle.getString("to");
		t.title = bundle.getString("title");
		t.performer = bundle.getString("pfm");
		t.programUrl = bundle.getString("url");
		t.description = bundle.getString("desc");
		t.info = bundle.getString("info");
		t.stationId = bundle.getString("station_id");
		t.status = bundle.getString("status");
		t.tsInNg = bundle.getString("ts_in_ng");
		t.tsOutNg = bundle.getString("ts_out_ng");
		t.imageUrl = bundle.getString("img");
		t.failedRecord = bundle.getBoolean("failed_record", false);
		// getLong returns 0 for an absent key, so a Bundle without db_id or alarm_id gives 0 here,
		// not the -1 field default.
		t.dbId = bundle.getLong("db_id");
		t.alarmId = bundle.getLong("alarm_id");
		t.alarmEnabled = bundle.getBoolean("alarm_enabled");
		// The millisecond fields are not in the Bundle, so they are rebuilt from the restored ft
		// and to strings.
		t.computeTimes();
		return t;
	}

	@SuppressWarnings("unchecked")
	private static ArrayList parseStringList(JSONObject meta, String key) {
		JSONArray list = meta.optJSONArray(key);
		if (list == null) return null;
		int n = list.length();
		ArrayList buf = new ArrayList(n);
		for (int i = 0; i < n; i++) {
			String s = TextUtil.getArrayString(list, i);
			// Empty strings are dropped, and an array with only empty strings yields null, the
			// same as a missing array.
			if (!TextUtils.isEmpty(s)) {
				buf.add(s);
			}
		}
		return buf.isEmpty() ? null : buf;
	}

	/**
	 * 番組検索レスポンス (JSON) を解析する。
	 *
	 * @param bytes response
	 * @return result, or null on failure
	 */
	public static SearchResult parseSearch(byte[] bytes, Logger log) {
		try {
			String text = TextUtil.bytesToString(bytes);
			JSONObject root = new JSONObject(text);
			SearchResult result = new SearchResult();

			// The meta block is optional; without it the counts stay 0 and the lists stay null.
			JSONObject meta = root.optJSONObject("meta");
			if (meta != null) {
				result.resultCount = meta.optInt("result_count");
				result.pageIdx = meta.optInt("page_idx");
				result.keyList = parseStringList(meta, "key");
				result.kakuchouList = parseStringList(meta, "kakuchou");
				result.suisengo = TextUtil.getJsonString(meta, "suisengo");
			}

			JSONArray list = root.optJSONArray("data");
			if (list != null) {
				int n = list.length();
				for (int i = 0; i < n; i++) {
					// Each entry has its own catch, so a malformed program is logged and skipped
					// while the rest of the page is still returned.
					try {
						JSONObject oe = list.optJSONObject(i);
						if (oe == null) continue;
						ProgramItem item = new ProgramItem();
						item.title = TextUtil.getJsonString(oe,"title");
						item.performer = TextUtil.getJsonString(oe,"performer");
						item.info = TextUtil.getJsonString(oe,"info");
						item.description = TextUtil.getJsonString(oe,"description");
						item.stationId = TextUtil.getJsonString(oe,"station_id");
						item.programUrl = TextUtil.getJsonString(oe,"program_url");
						item.imageUrl = TextUtil.getJsonString(oe,"img");
						item.status = TextUtil.getJsonString(oe,"status");
						JSONArray jsMetas = oe.optJSONArray("metas");
						// metas stays null, not an empty list, when the array is missing or empty;
						// elements that are not objects are skipped.
						if (jsMetas != null && jsMetas.length() > 0) {
							item.metas = new MetaList();
							int mc = jsMetas.length();
							for (int j = 0; j < mc; j++) {
								JSONObject jsMeta = jsMetas.optJSONObject(j);
								if (jsMeta == null) continue;
								MetaItem metaItem = new MetaItem();
								metaItem.metaName = TextUtil.getJsonString(jsMeta,"name");
								metaItem.metaValue = TextUtil.getJsonString(jsMeta,"value");
								item.metas.add(metaItem);
							}
						}
						item.startTimeS = TextUtil.getJsonString(oe,"start_time_s");
						item.endTimeS = TextUtil.getJsonString(oe,"end_time_s");
						item.startTime = TextUtil.getJsonString(oe,"start_time");
						// Removes every non-digit to get the compact form computeTimes parses; for
						// example "12:30:00" becomes "123000".
						item.startTime = item.startTime.replaceAll("\\D", "");
						item.endTime = TextUtil.getJsonString(oe,"end_time");
						item.endTime = item.endTime.replaceAll("\\D", "");
						item.computeTimes();
						result.add(item);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
			return result;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads one prog element: the four time strings come from attributes and the text fields from
	 * child elements. Returns null only when the node has no attribute map or child list, and
	 * parseProgs skips such a result.
	 */
	static ProgramItem parseItem(Node ep, String stationId, Logger log) {

		NamedNodeMap ats = ep.getAttributes();
		if (ats == null) {
			log.error("parseItem: missing attrs");
			return null;
		}

		NodeList items = ep.getChildNodes();
		if (items == null) {
			log.error("parseItem: missing child node list");
			return null;
		}

		ProgramItem item = new ProgramItem();
		item.stationId = stationId;

		int n;

		n = ats.getLength();
		for (int i = 0; i < n; i++) {
			Node node = ats.item(i);
			String name = node.getNodeName();
			String value = node.getNodeValue();
			if ("ftl".equals(name)) {
				item.startTimeS = value;
			} else if ("tol".equals(name)) {
				item.endTimeS = value;
			} else if ("ft".equals(name)) {
				item.startTime = value;
			} else if ("to".equals(name)) {
				item.endTime = value;
			} else if ("dur".equals(name) || "id".equals(name) || "master_id".equals(name)) {
				// nothing
			} else {
				// Attributes other than the four times and dur, id and master_id are logged, and
				// parsing goes on.
				log.warn("parseItem: unknown attr: %s ", name);
			}
		}

		n = items.getLength();
		for (int i = 0; i < n; i++) {
			Node node = items.item(i);
			// Text and comment nodes between elements are skipped.
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String name = node.getNodeName();
			if ("title".equals(name)) {
				item.title = TextUtil.getNodeText(node);
			} else if ("url".equals(name)) {
				item.programUrl = TextUtil.readNodeText(node, true);
			} else if ("ts_in_ng".equals(name)) {
				item.tsInNg = TextUtil.readNodeText(node, true);
			} else if ("ts_out_ng".equals(name)) {
				item.tsOutNg = TextUtil.readNodeText(node, true);
			} else if ("desc".equals(name)) {
				item.description = TextUtil.getNodeText(node);
			} else if ("info".equals(name)) {
				item.info = TextUtil.getNodeText(node);
			} else if ("pfm".equals(name)) {
				item.performer = TextUtil.getNodeText(node);
			} else if ("img".equals(name)) {
				item.imageUrl = TextUtil.getNodeText(node);
			} else if ("failed_record".equals(name)) {
				// Only the exact text "1" marks a failed recording; any other text leaves the flag
				// false.
				item.failedRecord ="1".equals(TextUtil.getNodeText(node));
			} else if ("metas".equals(name)) {
				MetaList list = parseMetaList(node, log);
				if (list != null && list.size() != 0) {
					// Several metas elements under one program are merged into one list in
					// document order.
					if (item.metas == null) {
						item.metas = list;
					} else {
						item.metas.addAll(list);
					}
				}
			} else if ("imgs".equals(name)) {
				// skip
			} else if ("links".equals(name)) {
				// skip
			} else {
				// imgs and links are skipped silently, and other unknown elements are logged and
				// ignored.
				log.warn("parseItem: unknown node: %s", name);
			}
		}

		item.computeTimes();
		return item;
	}

	/**
	 * Builds one meta from its name and value attributes; either field stays null when its
	 * attribute is absent.
	 */
	static MetaItem parseMeta(Node node, Logger log) {

		NamedNodeMap ats = node.getAttributes();
		if (ats == null) {
			log.error("parseMeta: missing attrs");
			return null;
		}

		MetaItem item = new MetaItem();
		int n = ats.getLength();
		for (int i = 0; i < n; i++) {
			Node nat = ats.item(i);
			String name = nat.getNodeName();
			String value = nat.getNodeValue();
			if ("name".equals(name)) {
				item.metaName = value;
			} else if ("value".equals(name)) {
				item.metaValue = value;
			} else {
				log.warn("parseItem: unknown attr: %s ", name);
			}
		}
		return item;
	}

	/**
	 * Reads only meta element children; with none present it returns an empty list, which
	 * parseItem treats the same as no metas.
	 */
	static MetaList parseMetaList(Node node, Logger log) {
		NodeList nodes = node.getChildNodes();
		if (nodes == null) {
			log.error("parseMetaList: missing child node list");
			return null;
		}
		MetaList list = new MetaList();
		int n = nodes.getLength();
		for (int i = 0; i < n; i++) {
			Node nx = nodes.item(i);
			if (nx.getNodeType() != Node.ELEMENT_NODE) continue;
			if (!"meta".equals(nx.getNodeName())) continue;
			MetaItem item = parseMeta(nx, log);
			if (item != null) list.add(item);
		}
		return list;
	}

	/**
	 * Fills station in place: date from a date child, and programs from each prog child in
	 * document order, each tagged with stationId.
	 */
	static void parseProgs(StationPrograms station, Node node, String stationId, Logger log) {
		NodeList items = node.getChildNodes();
		if (items == null) {
			log.error("parseProgs: missing child nodes.");
			return;
		}
		int n = items.getLength();
		for (int i = 0; i < n; i++) {
			Node nx = items.item(i);
			if (nx.getNodeType() != Node.ELEMENT_NODE) continue;
			String name = nx.getNodeName();
			if ("date".equals(name)) {
				station.date = TextUtil.readNodeText(nx, true);
			} else if ("prog".equals(name)) {
				ProgramItem item = parseItem(nx, stationId, log);
				if (item == null) continue;
				station.add(item);
			}
		}
	}

	/**
	 * The station id comes from the station element's id attribute and is passed down so that
	 * every program carries it.
	 */
	static StationPrograms parseStation(Node node, Logger log) {
		NodeList items = node.getChildNodes();
		if (items == null) {
			log.error("parseStation: missing child nodes.");
			return null;
		}
		StationPrograms station = new StationPrograms();
		station.stationId = TextUtil.getAttributeValue(node.getAttributes(), "id");
		int n = items.getLength();
		for (int i = 0; i < n; i++) {
			Node nx = items.item(i);
			if (nx.getNodeType() != Node.ELEMENT_NODE) continue;
			String name = nx.getNodeName();
			if ("name".equals(name)) {
				station.stationName = TextUtil.getNodeText(nx);
			} else if ("progs".equals(name)) {
				parseProgs(station, nx, station.stationId, log);
			}
		}
		return station;
	}

	public static void parseStations(StationMap out, Node node, Logger log) {
		NodeList items = node.getChildNodes();
		if (items == null) {
			log.error("parseStations: missing child nodes.");
			return;
		}
		int n = items.getLength();
		for (int i = 0; i < n; i++) {
			Node nx = items.item(i);
			if (nx.getNodeType() != Node.ELEMENT_NODE) continue;
			String name = nx.getNodeName();
			if ("station".equals(name)) {
				StationPrograms t = parseStation(nx, log);
				// Stations with no programs are left out, and a later station with the same id
				// replaces the earlier one in the map.
				if (t != null && t.size() > 0) {
					out.put(t.stationId, t);
				}
			}
		}
	}

	public static StationMap parseRoot(Node node, Logger log) {
		int i, n;
		if (node == null) {
			log.error("parseRoot: root node is null.");
			return null;
		}
		// Only a root element named solvolor is accepted; any other tree logs an error and returns
		// null.
		if (!"solvolor".equals(node.getNodeName())) {
			log.error("parseRoot: root node name not match: %s", node.getNodeName());
			return null;
		}
		NodeList items = node.getChildNodes();
		if (items == null) {
			log.error("parseRoot: missing child nodes.");
			return null;
		}
		StationMap map = new StationMap();
		n = items.getLength();
		for (i = 0; i < n; i++) {
			Node nx = items.item(i);
			if (nx.getNodeType() != Node.ELEMENT_NODE) continue;
			String name = nx.getNodeName();
			// ttl sets the map title, and each stations element adds its stations to the same map.
			if ("ttl".equals(name)) {
				map.title = TextUtil.getNodeText(nx);
			} else if ("stations".equals(name)) {
				parseStations(map, nx, log);
			}
		}
		return map;
	}
}
