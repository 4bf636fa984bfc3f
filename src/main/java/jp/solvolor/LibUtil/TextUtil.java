package jp.solvolor.LibUtil;

import android.content.Context;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Text, JSON and XML helpers shared by the parsers. Callers name several of these functions in
 * more than one way; each name is kept and leads to the same code.
 */
public final class TextUtil {

	private TextUtil() {
	}

	// ---- bytes and strings

	public static String decodeUTF8(byte[] data) {
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	public static String decodeUtf8(byte[] data) { return decodeUTF8(data); }

	public static String bytesToString(byte[] data) { return decodeUTF8(data); }

	public static String fromBytes(byte[] data) { return decodeUTF8(data); }

	public static String decodeString(byte[] data) { return decodeUTF8(data); }

	public static byte[] encodeUTF8(String text) {
		return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] toBytes(String text) { return encodeUTF8(text); }

	public static byte[] encode(String text) { return encodeUTF8(text); }

	/**
	 * The lower-case hex MD5 of the UTF-8 text.
	 */
	public static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(encodeUTF8(text));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static int parseInt(String text, int def) {
		if (text == null) return def;
		try {
			return Integer.parseInt(text.trim(), 10);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static int parse_int(String text, int def) { return parseInt(text, def); }

	public static int parseIntOrDefault(String text, int def) { return parseInt(text, def); }

	/**
	 * A device name reduced to lower-case letters and digits, as used in the OS name sent to the
	 * server.
	 */
	public static String sanitize(String name) {
		return name.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
	}

	public static String normalizeDeviceName(String name) { return sanitize(name); }

	public static String normalizeText(String text) {
		return text == null ? null : Normalizer.normalize(text, Normalizer.Form.NFKC);
	}

	// ---- files

	public static byte[] readFile(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public static byte[] loadFile(File file) throws IOException { return readFile(file); }

	public static String readText(File file) throws IOException {
		return decodeUTF8(readFile(file));
	}

	// ---- Android resources

	/**
	 * The id of the string resource named prefix + name, or 0 when there is none.
	 */
	public static int getResourceId(String prefix, String name, Context context) {
		return context.getResources().getIdentifier(prefix + name, "string", context.getPackageName());
	}

	public static int findResourceId(String prefix, String name, Context context) {
		return getResourceId(prefix, name, context);
	}

	public static String getString(Bundle b, String key, String def) {
		return b.getString(key, def);
	}

	// ---- JSON

	/**
	 * The value under key as text, or def when the key is missing or null.
	 */
	public static String optString(JSONObject json, String key, String def) {
		if (json == null || json.isNull(key)) return def;
		return String.valueOf(json.opt(key));
	}

	public static String optString(JSONObject json, String key) { return optString(json, key, null); }

	public static String getString(JSONObject json, String key, String def) { return optString(json, key, def); }

	public static String getJsonString(JSONObject json, String key) { return optString(json, key, null); }

	public static String getJsonStringOrDefault(JSONObject json, String key, String def) {
		return optString(json, key, def);
	}

	public static String optValueString(JSONObject json, String key) { return optString(json, key, null); }

	public static String getText(JSONObject json, String key) { return optString(json, key, null); }

	public static String getTextOr(JSONObject json, String key, String def) { return optString(json, key, def); }

	public static String optArrayString(JSONArray list, int index, String def) {
		if (list == null || list.isNull(index)) return def;
		return String.valueOf(list.opt(index));
	}

	public static String getArrayString(JSONArray list, int index) { return optArrayString(list, index, null); }

	public static String getArrayStringOrDefault(JSONArray list, int index, String def) {
		return optArrayString(list, index, def);
	}

	public static ArrayList<String> toStringList(JSONArray list) {
		ArrayList<String> out = new ArrayList<String>();
		for (int i = 0; i < list.length(); i++) {
			out.add(optArrayString(list, i, null));
		}
		return out;
	}

	public static JSONArray toJsonArray(List<String> list) {
		return list == null ? null : new JSONArray(list);
	}

	// ---- XML

	public static Document parseDocument(InputStream in) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		return builder.parse(in);
	}

	public static Document parseDocument(byte[] data) throws Exception {
		return parseDocument(new ByteArrayInputStream(data));
	}

	public static Document parseDocument(String text) throws Exception {
		return parseDocument(encodeUTF8(text));
	}

	/**
	 * The root element of the document, which is what the parsers start from.
	 */
	public static Element parseXml(byte[] data) throws Exception {
		return getRootElement(parseDocument(data));
	}

	public static Element parseXmlFile(File file) throws Exception {
		try (InputStream in = new FileInputStream(file)) {
			return getRootElement(parseDocument(in));
		}
	}

	public static Element loadXml(File file) throws Exception { return parseXmlFile(file); }

	public static Element xml_document(File file) throws Exception { return parseXmlFile(file); }

	public static Element parseXml(File file) throws Exception { return parseXmlFile(file); }

	public static Element parseXmlString(String text) throws Exception {
		return getRootElement(parseDocument(text));
	}

	/**
	 * A document's root element; an element is its own root.
	 */
	public static Element getRootElement(Node node) {
		return node instanceof Document ? ((Document) node).getDocumentElement() : (Element) node;
	}

	/**
	 * The attribute's value, or null when the node has no such attribute.
	 */
	public static String getAttribute(NamedNodeMap atts, String name) {
		if (atts == null) return null;
		Node n = atts.getNamedItem(name);
		return n == null ? null : n.getNodeValue();
	}

	public static String getAttributeValue(NamedNodeMap atts, String name) { return getAttribute(atts, name); }

	public static String getAttrValue(NamedNodeMap atts, String name) { return getAttribute(atts, name); }

	/**
	 * The node's text content, trimmed when asked.
	 */
	public static String getText(Node node, boolean trim) {
		if (node == null) return null;
		String text = node.getTextContent();
		return (trim && text != null) ? text.trim() : text;
	}

	public static String getText(Node node) { return getText(node, false); }

	public static String getNodeText(Node node) { return getText(node, false); }

	public static String getTextContent(Node node) { return getText(node, false); }

	public static String readNodeText(Node node, boolean trim) { return getText(node, trim); }

	public static String readText(Node node, boolean trim) { return getText(node, trim); }
}
