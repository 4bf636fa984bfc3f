/*
 * Turns a parsed XML feed document into FeedItem objects. parseFeed checks the root element and
 * reads the station id. It then passes the first recognised section element to parseItemList,
 * which calls parseItem for each item child. Items in the SNS section also have their nested extra
 * data read by parseSnsExtra, parseSnsTwitterRetweet and parseSnsTwitterUrl. The result is a
 * FeedItemList that carries the station id, section and load time alongside the items, and parsing
 * problems are reported through the supplied logger.
 */
package app.feed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

import jp.solvolor.LibUtil.Logger;

import jp.solvolor.LibUtil.TextUtil;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FeedItem {

    /**
     * Section kinds a feed can hold; tagName gives the XML element name that parseFeed matches
     * against each child of the root.
     */
    public enum FeedSection {
        SNS,
        EXTRA,
        CM,
        NOA;

        public String tagName() {
            switch (this) {
                default:
                case SNS:
                    return "sns";
                case EXTRA:
                    return "extra";
                case CM:
                    return "cm";
                case NOA:
                    return "noa";
            }
        }
    }

    /**
     * Children are scanned in document order, so the station element must come before the section
     * element: a section met while stationId is still null or empty makes the whole parse fail.
     * Only the first child whose name matches a section tag is parsed, and any later sections are
     * ignored because the method returns there. Example: <feed><station
     * id="abc"/><sns>...</sns><cm>...</cm></feed> yields a list for SNS only.
     */
    public static FeedItemList parseFeed(Node root, long loadedAt, Logger logger) {
        /*
        <feed>
          <station id="abc" />
          <sns>
            <item ...></item>
            ...
          </sns>
        </feed>
        ...
         */

        if (root == null) {
            logger.warn("parseFeed: root node is null.");
            return null;
        }

        String rootName = root.getNodeName();
        if (!"feed".equals(rootName)) {
            logger.warn("parseFeed: root node not match: expect:%s found:%s", "feed", rootName);
            return null;
        }

        NodeList nodes = root.getChildNodes();
        if (nodes == null) {
            logger.warn("parseFeed: missing child node on root node.");
            return null;
        }

        int nodesLength = nodes.getLength();
        String stationId = null;
        for (int i = 0; i < nodesLength; i++) {
            Node n = nodes.item(i);
            String tagName = n.getNodeName();
            if ("station".equals(tagName)) {
                NamedNodeMap namedNodeMap = n.getAttributes();
                // A later station element overwrites the id read earlier.
                stationId = TextUtil.getAttribute(namedNodeMap, "id");
            }
            else {
                // Compares the tag against every section name; children that are neither station
                // nor a section, such as whitespace text, match nothing and are skipped.
                for (FeedSection section : FeedSection.values()) {
                    if (section.tagName().equals(tagName)) {
                        if (TextUtils.isEmpty(stationId)) {
                            logger.warn("parseFeed: missing station id in feed data.");
                            return null;
                        }
                        return parseItemList(n, stationId, section, loadedAt, logger);
                    }
                }
            }
        }

        // Reached when no child matched a section tag, including when the feed element is empty.
        logger.info("parseFeed: missing feed list node.");
        return null;
    }

    /**
     * Items of one section plus the metadata that parseItemList copies onto it, so consumers know
     * which station, section and load time the items belong to.
     */
    public static class FeedItemList extends ArrayList<FeedItem> {
        public String stationId;
        public FeedSection section;
        public long loadedAt;

        /**
         * Linear scan that returns the first item whose event attribute is exactly right_expand,
         * or null when no item has it; later matches are never seen.
         */
        public FeedItem findRightExpand() {
            for (FeedItem item : this) {
                if ("right_expand".equals(item.event)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Never returns null for a non-null root: a section with no item children yields an empty list
     * that still carries stationId, section and loadedAt.
     */
    public static FeedItemList parseItemList(Node root,
                                             String stationId,
                                             FeedSection section,
                                             long loadedAt,
                                             Logger logger) {
        if (root == null) {
            return null;
        }

        FeedItemList list = new FeedItemList();
        list.section = section;
        list.stationId = stationId;
        list.loadedAt = loadedAt;

        NodeList childs = root.getChildNodes();
        if (childs != null) {
            String itemName = "item";
            int childsLength = childs.getLength();
            for (int i = 0; i < childsLength; i++) {
                Node n = childs.item(i);
                // Skips text, comment and any other non-item children, so whitespace between items
                // is harmless.
                if (!itemName.equals(n.getNodeName())) {
                    continue;
                }

                FeedItem item = parseItem(n, stationId, section, logger);
                if (item != null) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * Attributes are copied into fields by exact name, unknown ones are ignored, and a missing
     * attribute leaves its field null. An item with no attributes is still returned, only with a
     * warning. The section is not stored on the item; it only decides whether nested extra data is
     * read.
     */
    public static FeedItem parseItem(Node node, String stationId, FeedSection section, Logger logger) {
        if (node == null) {
            return null;
        }

        FeedItem item = new FeedItem();
        item.stationId = stationId;

        NamedNodeMap attrs = node.getAttributes();
        if (attrs == null) {
            logger.warn("parseItem: missing attrs.");
        }
        else {
            int attrsLength = attrs.getLength();
            for (int i = 0; i < attrsLength; i++) {
                Node attrNode = attrs.item(i);
                String attrTag = attrNode.getNodeName();
                String attrStr = attrNode.getNodeValue();
                if ("itemid".equals(attrTag)) {
                    item.itemId = attrStr;
                } else if ("evid".equals(attrTag)) {
                    item.evid = attrStr;
                } else if ("stamp".equals(attrTag)) {
                    item.timestamp = attrStr;
                } else if ("type".equals(attrTag)) {
                    item.type = attrStr;
                } else if ("href".equals(attrTag)) {
                    item.href = attrStr;
                } else if ("title".equals(attrTag)) {
                    item.title = attrStr;
                } else if ("artist".equals(attrTag)) {
                    item.artist = attrStr;
                } else if ("desc".equals(attrTag)) {
                    item.description = attrStr;
                } else if ("text".equals(attrTag)) {
                    item.text = attrStr;
                } else if ("screen_name".equals(attrTag)) {
                    item.screenName = attrStr;
                } else if ("name".equals(attrTag)) {
                    item.name = attrStr;
                } else if ("img".equals(attrTag)) {
                    item.image = attrStr;
                } else if ("event".equals(attrTag)) {
                    item.event = attrStr;
                } else if ("content_url".equals(attrTag)) {
                    item.contentUrl = attrStr;
                } else if ("program_title".equals(attrTag)) {
                    item.programTitle = attrStr;
                } else if ("img_large".equals(attrTag)) {
                    item.imageLarge = attrStr;
                } else if ("amazon".equals(attrTag)) {
                    item.amazon = attrStr;
                } else if ("recochoku".equals(attrTag)) {
                    item.recochoku = attrStr;
                }
            }
        }

        // 子階層
        NodeList childs = node.getChildNodes();
        if (childs != null) {
            int childsLength = childs.getLength();
            for (int i = 0; i < childsLength; i++) {
                Node n = childs.item(i);

                String tagName = n.getNodeName();
                // Extra data is parsed for SNS items only; if an item holds several extra
                // elements, the last one wins.
                if (section == FeedSection.SNS && "extra".equals(tagName)) {
                    item.extra = parseSnsExtra(n, logger);
                }
            }
        }

        return item;
    }

    /**
     * Reads the post id and formatted text attributes, then the nested retweet and URL elements.
     * urls stays null when no URL element passes validation, so callers must check it before
     * iterating.
     */
    public static SnsExtra parseSnsExtra(Node node, Logger logger) {
        if (node == null) {
            return null;
        }

        SnsExtra extra = new SnsExtra();

        NamedNodeMap attrs = node.getAttributes();
        if (attrs == null) {
            logger.warn("parseSnsExtra: missing attrs.");
        }
        else {
            int attrsLength = attrs.getLength();
            for (int i = 0; i < attrsLength; i++) {
                Node attrNode = attrs.item(i);
                String attrTag = attrNode.getNodeName();
                String attrStr = attrNode.getNodeValue();
                if ("twitter_tweet_id".equals(attrTag)) {
                    extra.tweetId = attrStr;
                } else if ("twitter_text_formatted".equals(attrTag)) {
                    extra.textFormatted = attrStr;
                }
            }
        }

        // 子階層
        NodeList childs = node.getChildNodes();
        if (childs != null) {
            int count = childs.getLength();
            for (int i = 0; i < count; i++) {
                Node child = childs.item(i);
                String tagName = child.getNodeName();
                if ("twitter_retweet".equals(tagName)) {
                    // A repeated retweet element replaces the earlier one.
                    extra.retweet = parseSnsTwitterRetweet(child, logger);
                }
                else if ("twitter_urls".equals(tagName)) {
                    SnsTwitterUrl url = parseSnsTwitterUrl(child, logger);
                    // Invalid URL entries come back null and are dropped rather than added.
                    if (url != null) {
                        if (extra.urls == null) {
                            extra.urls = new ArrayList<SnsTwitterUrl>();
                        }
                        extra.urls.add(url);
                    }
                }
            }

            if (extra.urls != null) {
                // Orders the URLs by start index so they follow their position in the text;
                // Collections.sort is stable, so equal start indices keep document order.
                Collections.sort(extra.urls);
            }
        }

        return extra;
    }

    /**
     * Copies the screen name, name and image attributes; the object is returned even with no
     * attributes, leaving all three null.
     */
    public static SnsRetweet parseSnsTwitterRetweet(Node node, Logger logger) {
        if (node == null) {
            return null;
        }

        SnsRetweet retweet = new SnsRetweet();

        NamedNodeMap attrs = node.getAttributes();
        if (attrs == null) {
            logger.warn("parseSnsTwitterRetweet: missing attrs.");
        }
        else {
            int attrsLength = attrs.getLength();
            for (int i = 0; i < attrsLength; i++) {
                Node attrNode = attrs.item(i);
                String attrTag = attrNode.getNodeName();
                String attrStr = attrNode.getNodeValue();

                if ("screen_name".equals(attrTag)) {
                    retweet.screenName = attrStr;
                } else if ("name".equals(attrTag)) {
                    retweet.name = attrStr;
                } else if ("img".equals(attrTag)) {
                    retweet.image = attrStr;
                }
            }
        }

        return retweet;
    }

    /**
     * Builds one URL entry from the text of its child elements and returns it only when it is
     * complete.
     */
    public static SnsTwitterUrl parseSnsTwitterUrl(Node node, Logger logger) {
        if (node == null) {
            return null;
        }

        SnsTwitterUrl url = new SnsTwitterUrl();

        NodeList childs = node.getChildNodes();
        if (childs != null) {
            int count = childs.getLength();
            for (int i = 0; i < count; i++) {
                Node child = childs.item(i);
                String tagName = child.getNodeName();
                // Whitespace text and comments between the child elements are skipped here.
                if (child.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }

                if ("display_url".equals(tagName)) {
                    url.displayUrl = TextUtil.getText(child, true);
                }
                else if ("expanded_url".equals(tagName)) {
                    url.expandedUrl = TextUtil.getText(child, true);
                }
                else if ("tco_url".equals(tagName)) {
                    url.tcoUrl = TextUtil.getText(child, true);
                }
                else if ("url".equals(tagName)) {
                    // ignored.
                }
                else if ("indices".equals(tagName)) {
                    // The indices elements are positional: the first fills startIndex and the
                    // second fills endIndex, so <indices>5</indices><indices>28</indices> gives 5
                    // and 28. -1 is passed as parseInt's default value. If the first value comes
                    // back as -1, startIndex stays -1 and the next indices element fills it
                    // instead.
                    String indicesString = TextUtil.getText(child, true);
                    int indicesVal = TextUtil.parseInt(indicesString, -1);
                    if (url.startIndex == -1) {
                        url.startIndex = indicesVal;
                    }
                    else if (url.endIndex == -1) {
                        url.endIndex = indicesVal;
                    }
                    else {
                        logger.warn("parseSnsTwitterUrl: too many <indices> element");
                    }
                }
                else {
                    logger.info("parseSnsTwitterUrl: unknown tag %s", tagName);
                }
            }
        }

        // All three URL strings must be non-empty and both indices must be zero or more, otherwise
        // the entry is rejected; -1 is the unset marker for the indices.
        if (TextUtils.isEmpty(url.tcoUrl) || TextUtils.isEmpty(url.displayUrl) || TextUtils.isEmpty(url.expandedUrl)
                || url.startIndex < 0 || url.endIndex < 0) {
            logger.warn("parseSnsTwitterUrl: missing data.");
            return null;
        }
        else {
            return url;
        }
    }

    /**
     * Raw attribute values, kept as strings with no conversion; timestamp holds the stamp
     * attribute and description holds the desc attribute.
     */
    public String itemId;
    public String evid;
    public String stationId;
    public String timestamp;
    public String type;
    public String href;
    public String title;
    public String artist;
    public String description;
    public String text;
    public String screenName;
    public String name;
    public String image;
    public String event;
    public String contentUrl;
    public String programTitle;
    public String imageLarge;
    public String amazon;
    public String recochoku;

    public SnsExtra extra;

    /**
     * Not assigned by any parser in this class, so freshly parsed items carry -1.
     */
    public long sortKey = -1;

    public static class SnsExtra {
        public String tweetId;
        public String textFormatted;

        public ArrayList<SnsTwitterUrl> urls;
        public SnsRetweet retweet;
    }

    public static class SnsRetweet {
        public String screenName;
        public String name;
        public String image;
    }

    /**
     * Raw Comparable so that Collections.sort can order a list of these; compareTo casts its
     * argument and fails with ClassCastException for any other type.
     */
    public static class SnsTwitterUrl implements Comparable {
        public String tcoUrl;
        public String displayUrl;
        public String expandedUrl;

        /**
         * -1 marks an index not yet read; parseSnsTwitterUrl relies on this to tell the first and
         * second indices apart.
         */
        public int startIndex = -1;
        public int endIndex = -1;

        public int compareIndices(SnsTwitterUrl another) {
            // Orders by start index alone; endIndex and the URL strings play no part.
            return Integer.compare(startIndex, another.startIndex);
        }

        @Override
        public int compareTo(Object another) {
            return compareIndices((SnsTwitterUrl) another);
        }
    }
}
