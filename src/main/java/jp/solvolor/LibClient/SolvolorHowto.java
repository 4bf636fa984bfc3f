/*
 * Reads a how-to XML file of <screen> elements into a map from screen id to SolvolorHowto. Each
 * screen holds image names and text entries taken from its <value> children. The encodeBundle
 * methods on Map, SolvolorHowto and Entry nest one Bundle per screen, and decodeMap, decodeScreen
 * and decodeEntry reverse this using the same keys.
 */
package jp.solvolor.LibClient;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import jp.solvolor.LibUtil.TextUtil;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SolvolorHowto {
	/** <screen>要素1画面分の内容 */
	public String id;
	public String title;
	/** <screen>内の<value>の@imgを0個以上持つ。 */
	public ArrayList<String> list_image;
	/** 一画面内の各段落 */
	public ArrayList<Entry> list_entry;

	/** <value>要素の解析結果 */
	public static class Entry {
		/** &lt;value&gt;のid属性 */
		public String id;
		/** &lt;value&gt;のtitle属性 */
		public String title;
		/**
		 * The literal keys equal EXTRA_ID and EXTRA_TITLE, which decodeEntry reads back.
		 */
		public Bundle encodeBundle() {
			Bundle b = new Bundle();
			b.putString("id", id);
			b.putString("title", title);
			return b;
		}
	}

	/**
	 * 画面id=&gt;情報。<br>
	 * 例：<br>
	 * <pre>{@code
	 *		<screen id="s0" title="..."> <value id="v1" title="..." /> <value id="v2" title="..." /> </screen>
	 *		<screen id="s1" title="..."> <value img="01.jpg" /> <value img="02.jpg" />	</screen>
	 * }</pre>
	 */
	public static class Map extends HashMap<String, SolvolorHowto> {
		public Bundle encodeBundle() {
			Bundle b = new Bundle();
			// Stores one nested Bundle per screen, keyed by screen id; decodeMap treats every
			// top-level key as such a screen bundle.
			for(java.util.Map.Entry<String, SolvolorHowto> i : entrySet()){
				b.putBundle(i.getKey(), i.getValue().encodeBundle());
			}
			return b;
		}
	}

	public boolean hasImage() {
		return list_image != null && list_image.size() > 0;
	}

	static final String EXTRA_ID = "id";
	static final String EXTRA_TITLE = "title";
	static final String EXTRA_LIST_IMAGE = "list_image";
	static final String EXTRA_LIST_ENTRY = "list_entry";

	/**
	 * Entries are stored flat: the count under "list_entry", and each entry under "list_entry"
	 * plus its index. E.g. two entries give the keys list_entry=2, list_entry0 and list_entry1.
	 * list_image is written only when non-null, so decoding gives null for it.
	 */
	public Bundle encodeBundle() {
		Bundle b = new Bundle();
		b.putString(EXTRA_ID, id);
		b.putString(EXTRA_TITLE, title);
		if(list_image!=null)
			b.putStringArrayList(EXTRA_LIST_IMAGE, list_image);
		if(list_entry!=null) {
			b.putInt(EXTRA_LIST_ENTRY, list_entry.size());
			for (int i = 0, l = list_entry.size(); i < l; i++) {
				b.putBundle(EXTRA_LIST_ENTRY + i, list_entry.get(i).encodeBundle());
			}
		}
		return b;
	}
	/**
	 * A key whose value throws while decoding is printed and skipped. A key whose value is not a
	 * Bundle maps to null, since decodeScreen returns null for it.
	 */
	public static Map decodeMap(Bundle b){
		if(b==null) return null;
		Map r = new Map();
		for (String key : b.keySet()) {
			try {
				Bundle b_entry = b.getBundle(key);
				SolvolorHowto entry = decodeScreen(b_entry);
				r.put(key, entry);
			}catch(Throwable t){
				t.printStackTrace();
			}
		}
		return r;
	}
	private static SolvolorHowto decodeScreen(Bundle b){
		if(b==null) return null;
		SolvolorHowto r =  new  SolvolorHowto();
		r.id = b.getString(EXTRA_ID);
		r.title = b.getString(EXTRA_TITLE);
		r.list_image = b.getStringArrayList(EXTRA_LIST_IMAGE);
		// A missing count reads as 0 and leaves list_entry null, as for a screen encoded without
		// entries. Missing sub-bundles are skipped, so the list can be shorter than the count.
		int entrys = b.getInt(EXTRA_LIST_ENTRY,0);
		if(entrys>0) {
			r.list_entry = new ArrayList<>();
			for (int i = 0; i < entrys; i++) {
				Bundle b_entry = b.getBundle(EXTRA_LIST_ENTRY + i);
				Entry entry = decodeEntry(b_entry);
				if(entry!=null)
					r.list_entry.add(entry);
			}
		}
		return r;
	}

	private static Entry decodeEntry(Bundle b) {
		if(b==null)return null;
		Entry r = new Entry();
		r.id = b.getString(EXTRA_ID);
		r.title = b.getString(EXTRA_TITLE);
		return r;
	}

	/**
	 * xmlファイルのroot要素を解析
	 * @param file xmlファイル
	 * @return null=異常
	 */
	public static Map parse(File file) {
		try {
			Map root = new Map();
			// Only direct children of the node that TextUtil.xml_document returns are checked for
			// <screen>.
			NodeList child = TextUtil.xml_document(file).getChildNodes();
			for (int cj = 0, lj = child.getLength(); cj < lj; cj++) {
				Node child_node = child.item(cj);
				String nodename = child_node.getNodeName();

				if ("screen".equals(nodename)) {
					SolvolorHowto s = parseScreen(child_node);
					// Screens without a title are dropped, and a repeated id replaces the earlier
					// screen.
					if (s != null && !TextUtils.isEmpty(s.title))
						root.put(s.id, s);
				}
			}
			return root;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * screen要素を解析
	 * @param node screen要素
	 * @return 解析結果
	 */
	private static SolvolorHowto parseScreen(Node node) {
		SolvolorHowto out = new SolvolorHowto();
		NamedNodeMap attr = node.getAttributes();
		out.id = TextUtil.getAttrValue(attr, "id");
		out.title = TextUtil.getAttrValue(attr, "title");

		NodeList child = node.getChildNodes();
		for (int cj = 0, lj = child.getLength(); cj < lj; cj++) {
			Node child_node = child.item(cj);
			String nodename = child_node.getNodeName();
			if ("value".equals(nodename)) {
				NamedNodeMap value_attr = child_node.getAttributes();
				String img = TextUtil.getAttrValue(value_attr, "img");
				// A <value> with a non-empty img counts only as an image. Otherwise it becomes an
				// Entry, even with no id or title; both lists keep document order.
				if (!TextUtils.isEmpty(img)) {
					if (out.list_image == null)
						out.list_image = new ArrayList<String>();
					out.list_image.add(img);
				} else {
					Entry entry = new Entry();
					entry.id = TextUtil.getAttrValue(value_attr, "id");
					entry.title = TextUtil.getAttrValue(value_attr, "title");
					if (out.list_entry == null)
						out.list_entry = new ArrayList<Entry>();
					out.list_entry.add(entry);
				}
			}
		}
		return out;
	}

}
