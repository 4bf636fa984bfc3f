/*
 * Reads an XML "feed" element into a List of items plus a rotation interval. parseRoot starts the
 * list with default_rotate_sec and lets a "meta" child override it with its rotate_sec attribute.
 * It passes each "items" child to parseItems, which calls parseItem for each "item" element.
 * Broken structure is logged and gives null or skips that node.
 */
package jp.solvolor.LibClient;

import java.util.ArrayList;

import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.TextUtil;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 局選択リスト用スクロールデータ
 */
public class SolvolorStationSelectFeed {

    /**
     * スクロールデータアイテムのリスト
     */
    public static class List extends ArrayList<SolvolorStationSelectFeed> {
        /**
         * Taken from meta when the value parses to 1 or more; otherwise it stays at the default
         * passed to parseRoot.
         */
        public int rotate_sec;
    }

    /** グループ */
    public String group;

    /** エピソードID */
    public String evid;

    /** 説明 */
    public String desc;

    /** リンクURL */
    public String href;

    /** 画像URL */
    public String img;

    public String img_large;


    /**
     * Appends to lead instead of returning a new list, so several "items" elements add up in
     * document order. The element check skips text and comment nodes.
     */
    static void parseItems(List lead, Node root, LogCategory lc) {
        NodeList child = root.getChildNodes();
        if (child == null) {
            lc.e("parseItems: missing child nodes");
            return;
        }
        for (int i = 0, n = child.getLength(); i < n; i++) {
            Node node1 = child.item(i);
            if (node1.getNodeType() == Node.ELEMENT_NODE) {
                if ("item".equals(node1.getNodeName())) {
                    SolvolorStationSelectFeed item = parseItem(node1, lc);
                    if (item != null) {
                        lead.add(item);
                    }
                }
            }
        }
    }

    /**
     * Copies only the six known attributes and ignores the rest; any attribute that is absent
     * leaves its field null.
     */
    static SolvolorStationSelectFeed parseItem(Node root, LogCategory lc) {
        NamedNodeMap attrs = root.getAttributes();
        if (attrs == null) {
            lc.e("parseItem: missing attrs");
            return null;
        }
        SolvolorStationSelectFeed item = new SolvolorStationSelectFeed();
        for (int i = 0, n = attrs.getLength(); i < n; i++) {
            Node attr = attrs.item(i);
            String k = attr.getNodeName();
            String v = attr.getNodeValue();
            if ("group".equals(k)) {
                item.group = v;
            } else if ("evid".equals(k)) {
                item.evid = v;
            } else if ("desc".equals(k)) {
                item.desc = v;
            } else if ("href".equals(k)) {
                item.href = v;
            } else if ("img".equals(k)) {
                item.img = v;
            } else if ("img_large".equals(k)) {
                item.img_large = v;
            }
        }
        return item;
    }

    /**
     * Returns null when root is null or not named "feed"; a feed with no items gives an empty
     * list.
     */
    public static List parseRoot(Node root, LogCategory lc, int default_rotate_sec) {
        if (root == null) {
            lc.e("parseRoot: node is null");
            return null;
        }
        if (!"feed".equals(root.getNodeName())) {
            lc.e("parseRoot: root node name not match");
            return null;
        }
        NodeList child = root.getChildNodes();
        if (child == null) {
            lc.e("parseItems: missing child nodes");
            return null;
        }
        final List lead = new List();
        lead.rotate_sec = default_rotate_sec;
        for (int i = 0, n = child.getLength(); i < n; i++) {
            Node node1 = child.item(i);
            if (node1.getNodeType() == Node.ELEMENT_NODE) {
                final String nn = node1.getNodeName();
                if ("meta".equals(nn)) {
                    try {
                        // A value that fails Integer.parseInt is caught, and values below 1 are
                        // ignored, so rotate_sec="0" keeps the default. With several meta
                        // elements, the last valid one wins.
                        int item_rotate_sec = Integer.parseInt(TextUtil.getAttrValue(node1.getAttributes(), "rotate_sec"), 10);
                        if (item_rotate_sec >= 1) {
                            lead.rotate_sec = item_rotate_sec;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else if ("items".equals(nn)) {
                    parseItems(lead, node1, lc);
                }
            }
        }
        return lead;
    }

}
