/*
 * Parses an XML document whose root is "movie" into a list of pre-roll entries. Each "item"
 * element supplies titles, links and a priority from its attributes, and its "url" children supply
 * candidate streams. PreRollList.pickWeighted chooses one entry in proportion to priority using a
 * caller-supplied number. selectStream on that entry then picks a stream against bandwidthLimit.
 * parse returns null instead of throwing when the root is wrong or parsing fails, and unusable
 * items or streams are skipped.
 */
package app.feed;

import java.util.ArrayList;
import java.util.Iterator;

import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.TextUtil;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SolvolorPreRoll {
    public String title;
    public String artist;
    public String cmImage;
    public String cmUrl;
    public String evid;
    public float priority;
    /**
     * No parse step sets this field, so it stays 0 until the caller assigns it.
     */
    public int bandwidthLimit;
    
    public final ArrayList streams = new ArrayList();

    /**
     * The whole parse is inside a Throwable catch, so malformed XML or any later failure yields
     * null, the same result as a wrong root element.
     */
    public static PreRollList parse(byte[] xml, Logger logger) {
        try {
            Node doc = TextUtil.parseXml(xml);
            if ("movie".equals(doc.getNodeName())) {
                return parseList(doc, logger);
            } else {
                logger.warn("SolvolorPreRoll.parse: invalid root node name : %s", doc.getNodeName());
                return null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    private static SolvolorPreRoll parseItem(Node node, Logger logger) {
        SolvolorPreRoll info = new SolvolorPreRoll();

        NamedNodeMap attr = node.getAttributes();
        // Returns null when the node has no attributes; parseList then skips that item.
        if (attr == null) {
            logger.warn("SolvolorPreRoll.parseItem: getAttributes returns null.");
            return null;
        }

        info.title = TextUtil.getAttribute(attr, "title");
        info.artist = TextUtil.getAttribute(attr, "artist");

        info.evid = TextUtil.getAttribute(attr, "evid");
        info.cmImage = TextUtil.getAttribute(attr, "cm_img");
        info.cmUrl = TextUtil.getAttribute(attr, "cm_url");
        try {
            // Any failure to read "prio" as a float, including a missing attribute, falls back to
            // a priority of 1.0.
            info.priority = Float.parseFloat(TextUtil.getAttribute(attr, "prio"));
        } catch (Throwable e) {
            e.printStackTrace();
            info.priority = 1.0f;
        }

        NodeList children = node.getChildNodes();
        if (children == null) {
            logger.warn("SolvolorPreRoll.parseItem: getChildNodes returns null.");
            return null;
        }
        for (int i = 0, n = children.getLength(); i < n; i++) {
            Node item = children.item(i);
            // Only children named "url" become streams, and streams without attributes are left
            // out.
            if ("url".equals(item.getNodeName())) {
                StreamInfo stream = parseStream(item, logger);
                if (stream != null) {
                    info.streams.add(stream);
                }
            }
        }

        return info;
    }

    private static PreRollList parseList(Node node, Logger logger) {
        PreRollList list = new PreRollList();

        NodeList children = node.getChildNodes();
        if (children == null) {
            logger.warn("SolvolorPreRoll.parseList: getChildNodes returns null.");
            return null;
        }
        for (int i = 0, n = children.getLength(); i < n; i++) {
            Node item = children.item(i);
            if ("item".equals(item.getNodeName())) {
                SolvolorPreRoll info = parseItem(item, logger);
                // Items with a priority of zero or below are dropped, so pickWeighted only weighs
                // positive priorities.
                if (info != null && info.priority > 0) {
                    list.add(info);
                }
            }
        }

        return list;
    }

    private static StreamInfo parseStream(Node node, Logger logger) {
        StreamInfo stream = new StreamInfo();
        NamedNodeMap attr = node.getAttributes();
        if (attr != null) {
            // Width, height and bandwidth each pass 1 as the parseIntOrDefault fallback. The
            // stream URL is the element's text.
            stream.width = TextUtil.parseIntOrDefault(TextUtil.getAttribute(attr, "width"),
                    1);
            stream.height = TextUtil.parseIntOrDefault(TextUtil.getAttribute(attr, "height"),
                    1);
            stream.bandwidth = TextUtil.parseIntOrDefault(
                    TextUtil.getAttribute(attr, "bandwidth"), 1);
            stream.url = TextUtil.getText(node);
            return stream;
        } else {
            logger.warn("SolvolorPreRoll.parseStream: getAttributes returns null.");
            return null;
        }
    }

    /** Highest-bandwidth stream within the limit, else the lowest-bandwidth one. */
    public StreamInfo selectStream() {
        // For example, with bandwidths 300, 800 and 1500: a limit of 1000 gives 800, a limit of
        // 100 fits none and returns 300, and an empty stream list gives null.
        StreamInfo best = null;
        int bestScore = 0;

        StreamInfo any = null;
        int anyScore = 0;

        for (Iterator iter = streams.iterator(); iter.hasNext();) {
            StreamInfo item = (StreamInfo) iter.next();

            if (any == null || item.bandwidth < anyScore) {
                anyScore = item.bandwidth;
                any = item;
            }
            if (item.bandwidth <= bandwidthLimit && (best == null || item.bandwidth > bestScore)) {
                bestScore = item.bandwidth;
                best = item;
            }
        }

        return best != null ? best : any;
    }

    public static class PreRollList extends ArrayList {
        /**
         * r scales the total priority, and priorities are subtracted in order until the remainder
         * is below the current one. For example, with priorities 1 and 3 the total is 4. r = 0.5
         * gives 2, the first step leaves 1, which is below 3, so the second entry is picked; r =
         * 0.2 gives 0.8 and picks the first. If r is 1 or more, or rounding leaves a remainder,
         * the last entry is returned.
         */
        public SolvolorPreRoll pickWeighted(float r) {
            if (isEmpty()) {
                return null;
            }

            float totalPriority = 0.0f;
            for (Iterator iter = iterator(); iter.hasNext();) {
                SolvolorPreRoll info = (SolvolorPreRoll) iter.next();
                totalPriority += info.priority;
            }
            
            float target = r * totalPriority;
            float accumulated = target;
            
            for (Iterator iter = iterator(); iter.hasNext();) {
                SolvolorPreRoll info = (SolvolorPreRoll) iter.next();
                if (accumulated >= info.priority) {
                    accumulated -= info.priority;
                } else {                    
                    return info;
                }
            }
            
            return (SolvolorPreRoll) get(size() - 1);
        }
    }

    public static class StreamInfo {
        public String url;
        public int width, height, bandwidth;
    }
}
