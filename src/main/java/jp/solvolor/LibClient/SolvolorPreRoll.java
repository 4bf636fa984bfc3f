/*
 * Turns an XML document with a "movie" root into a list of pre-roll entries, then picks one entry
 * and one of its streams. parse hands the root to parseList, which calls parseItem for each "item"
 * child; parseItem calls parseStream for each "url" child. Parse failures are logged through the
 * given LogCategory or printed, and give null instead of throwing. List.chooseItem picks an entry
 * at random, weighted by prio, and chooseStream picks a stream on that entry by comparing
 * bandwidth with bps_current, which must be set before the call.
 */
package jp.solvolor.LibClient;

import java.util.ArrayList;

import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.TextUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SolvolorPreRoll {
    /**
     * One "url" element: its width, height and bandwidth attributes, with its text content as url.
     */
    public static class Stream {
        public int width;
        public int height;
        public int bandwidth;
        public String url;
    }
    /**
     * Filled by parseItem in document order; chooseStream returns null when it is empty.
     */
    public final ArrayList<Stream> list_stream = new ArrayList<>();

    public String title;
    public String artist;
    public String evid;
    public String cm_img;
    public String cm_url;
    /**
     * Weight used by List.chooseItem; 1 when the attribute cannot be parsed as a float.
     */
    public float prio;
    public int bps_current;

    /**
     * Returns the stream with the highest bandwidth not above bps_current, or the lowest-bandwidth
     * stream when none fits. Example: with bandwidths 300, 600 and 1200, bps_current 800 gives
     * 600, and bps_current 100 gives 300. Strict comparisons keep the earlier stream on ties.
     */
    public Stream chooseStream() {
        int best_for_bw_bw = 0;
        Stream best_for_bps = null;
        Stream best_for_bw = null;
        int best_for_bps_bw = 0;
        for (Stream stream : list_stream) {
            if (best_for_bw == null || stream.bandwidth < best_for_bw_bw) {
                best_for_bw_bw = stream.bandwidth;
                best_for_bw = stream;
            }
            if (stream.bandwidth <= bps_current) {
                if (best_for_bps == null || stream.bandwidth > best_for_bps_bw) {
                    best_for_bps_bw = stream.bandwidth;
                    best_for_bps = stream;
                }
            }
        }
        return best_for_bps != null ? best_for_bps : best_for_bw;
    }

    private static Stream parseStream(Node node, LogCategory lc) {
        final Stream stream = new Stream();

        NamedNodeMap attrs = node.getAttributes();
        if (attrs == null) {
            lc.e("SolvolorPreRoll.parseStream: getAttributes returns null.");
            return null;
        }
        stream.width = TextUtil.parse_int(TextUtil.getAttrValue(attrs, "width"), 1);
        stream.height = TextUtil.parse_int(TextUtil.getAttrValue(attrs, "height"), 1);
        stream.bandwidth = TextUtil.parse_int(TextUtil.getAttrValue(attrs, "bandwidth"), 1);
        stream.url = TextUtil.getTextContent(node);

        return stream;
    }
    private static SolvolorPreRoll parseItem(Node node, LogCategory lc) {
        final SolvolorPreRoll item = new SolvolorPreRoll();

        NamedNodeMap attrs = node.getAttributes();
        if (attrs == null) {
            lc.e("SolvolorPreRoll.parseItem: getAttributes returns null.");
            return null;
        }
        item.title = TextUtil.getAttrValue(attrs, "title");
        item.artist = TextUtil.getAttrValue(attrs, "artist");
        item.evid = TextUtil.getAttrValue(attrs, "evid");
        item.cm_img = TextUtil.getAttrValue(attrs, "cm_img");
        item.cm_url = TextUtil.getAttrValue(attrs, "cm_url");
        // Float.parseFloat throws on null or non-numeric text, so a missing or bad prio falls back
        // to weight 1 instead of dropping the item.
        try {
            item.prio = Float.parseFloat(TextUtil.getAttrValue(attrs, "prio"));
        } catch (Throwable e) {
            e.printStackTrace();
            item.prio = 1;
        }

        NodeList nodelist = node.getChildNodes();
        if (nodelist == null) {
            lc.e("SolvolorPreRoll.parseItem: getChildNodes returns null.");
            return null;
        }

        final int n = nodelist.getLength();
        // Children other than "url" elements, such as whitespace text, are skipped.
        for (int i = 0; i < n; i++) {
            final Node n_sub = nodelist.item(i);
            final String tag_name = n_sub.getNodeName();
            if ("url".equals(tag_name)) {
                final Stream stream = parseStream(n_sub, lc);
                if (stream != null) {
                    item.list_stream.add(stream);
                }
            }
        }

        return item;
    }
    public static class List extends ArrayList<SolvolorPreRoll> {
        /**
         * Picks an entry with probability proportional to its prio; r0_to_1 scales the total
         * weight. Example: prios 1 and 3 sum to 4, and r0_to_1 0.5 gives 2. Since 2 is not below
         * 1, 1 is subtracted, and the remaining 1 is below 3, so the second entry is returned.
         */
        public SolvolorPreRoll chooseItem(float r0_to_1) {
            if (isEmpty()) {
                return null;
            }
            float prio_sum = 0;
            for (SolvolorPreRoll item : this) {
                prio_sum += item.prio;
            }
            float prio_ramdom = r0_to_1 * prio_sum;
            for (SolvolorPreRoll item : this) {
                if (prio_ramdom < item.prio) {
                    return item;
                }
                prio_ramdom -= item.prio;
            }
            // Reached when r0_to_1 is 1 or float rounding leaves a remainder.
            return get(size() - 1);
        }
    }

    private static List parseList(Node node, LogCategory lc) {
        List items = new List();

        NodeList nodelist = node.getChildNodes();
        if (nodelist == null) {
            lc.e("SolvolorPreRoll.parseList: getChildNodes returns null.");
            return null;
        }

        final int n = nodelist.getLength();
        for (int i = 0; i < n; i++) {
            final Node n_sub = nodelist.item(i);
            final String tag_name = n_sub.getNodeName();
            if ("item".equals(tag_name)) {
                final SolvolorPreRoll item = parseItem(n_sub, lc);
                // Entries with prio zero or below are dropped, so lists built by parse carry only
                // positive weights.
                if (item != null && item.prio > 0) {
                    items.add(item);
                }
            }
        }

        return items;
    }

    /**
     * Null on unreadable XML, a root not named "movie", or any thrown error; otherwise a list,
     * possibly empty.
     */
    public static List parse(byte[] data, LogCategory lc) {
        try {
            Element root = TextUtil.xml_document(data);
            if (!"movie".equals(root.getNodeName())) {
                lc.e("SolvolorPreRoll.parse: invalid root node name : %s", root.getNodeName());
                return null;
            }
            return parseList(root, lc);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

}
