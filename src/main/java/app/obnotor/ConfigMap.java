/*
 * Holds configuration as a map from each key to an ordered array of string values. The map is
 * built from XML in which config elements carry a key attribute and value children carry a text
 * attribute. It can be copied into a Bundle of string arrays or a JSON object of string arrays and
 * rebuilt from either. Each conversion drops entries with no values, so a round trip never brings
 * back an empty array.
 */
package app.obnotor;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import jp.solvolor.LibUtil.TextUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigMap extends HashMap<String, String[]> {
	/**
	 * Shared zero-length array passed to toArray, so that toArray copies the list into a new
	 * String[] of the right size.
	 */
	static final String[] EMPTY_ARRAY = new String[0];

	public static ConfigMap parseXml(byte[] buf) {
		try {
			String t = TextUtil.bytesToString(buf);
			Element root = TextUtil.parseXmlString(t);
			ConfigMap configMap = new ConfigMap();
			NodeList configNodes = root.getElementsByTagName("config");
			for (int i = 0; i < configNodes.getLength(); i++) {
				Node n1 = configNodes.item(i);
				NamedNodeMap ats = n1.getAttributes();
				String key = TextUtil.getAttributeValue(ats,"key");
				ArrayList vs = new ArrayList();
				NodeList values = n1.getChildNodes();
				for (int j = 0; j < values.getLength(); j++) {
					Node n2 = values.item(j);
					// Only direct children named value count; text nodes and other elements
					// between them are skipped.
					if (!"value".equals(n2.getNodeName())) continue;
					NamedNodeMap ats1 = n2.getAttributes();
					String value = TextUtil.getAttributeValue(ats1,"text");
					if (value != null)
						vs.add(value);
				}
				// A config with no key or with no value is dropped, so each stored key has at
				// least one value.
				if (!TextUtils.isEmpty(key) && vs.size() > 0) {
					configMap.put(key, (String[]) vs.toArray(EMPTY_ARRAY));
				}
			}
			// Callers get null rather than an empty map when nothing usable was found, and also
			// when parsing threw.
			if (configMap.isEmpty()) {
				configMap = null;
			}
			return configMap;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	public Bundle toBundle() {
		Bundle b = new Bundle();
		for (Entry<String, String[]> e : entrySet()) {
			String k = e.getKey();
			String[] vs = e.getValue();
			if (k != null && vs != null && vs.length != 0) {
				b.putStringArray(k, vs);
			}
		}
		return b;
	}

	public static ConfigMap fromBundle(Bundle b) {
		if (b == null) return null;
		ConfigMap cfg = new ConfigMap();
		Set<String> keys = b.keySet();
		for (String k: keys) {
			// Empty keys are skipped, as in parseXml, which never stores them.
			if (k == null || k.length() == 0) continue;
			String[] vs = b.getStringArray(k);
			if (vs == null || vs.length == 0) continue;
			cfg.put(k, vs);
		}
		return cfg;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject root = new JSONObject();
		for (Entry<String, String[]> e : entrySet()) {
			String k = e.getKey();
			String[] vs = e.getValue();
			if (k != null && vs != null && vs.length != 0) {
				JSONArray a = new JSONArray();
				for (String s: vs) {
					// Null elements are left out, so the JSON array can be shorter than the stored
					// array.
					if (s != null)
						a.put(s);
				}
				root.put(k, a);
			}
		}
		return root;
	}

	public static ConfigMap fromJson(JSONObject root) {
		ConfigMap cfg = new ConfigMap();
		for (Iterator<String> it = root.keys(); it.hasNext();) {
			String k = it.next();
			if (k == null || k.length() == 0) continue;
			JSONArray a = root.optJSONArray(k);
			if (a == null) continue;
			int n = a.length();
			if (n > 0) {
				ArrayList<String> vs = new ArrayList<String>();
				for (int i = 0; i < n; i++) {
					// Elements that yield null are left out, and a key whose list ends up empty is
					// not stored.
					String s = TextUtil.getArrayStringOrDefault(a, i, null);
					if (s != null) {
						vs.add(s);
					}
				}
				if (vs.size() > 0) {
					cfg.put(k, vs.toArray(EMPTY_ARRAY));
				}
			}
		}
		return cfg;
	}

	/**
	 * Returns the first value in stored order, or null when the key is absent or has no values.
	 */
	public String getFirst(String key) {
		String[] vs = get(key);
		if (vs != null && vs.length != 0) {
			return vs[0];
		}
		return null;
	}
}
