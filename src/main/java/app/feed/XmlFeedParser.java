/*
 * Reads a DOM tree whose root element is "feed" into a FeedChannel, a list of items plus a
 * rotation interval in seconds. parseRoot walks the root's children: "meta" elements can set the
 * interval, and each "items" element goes to parseItems. parseItems passes each "item" child to
 * parseItem, which copies known attributes into a new XmlFeedParser instance.
 */
package app.feed;

import java.util.ArrayList;

import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.TextUtil;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlFeedParser {
	/**
	 * Holds the parsed items in document order, along with the rotation interval taken from "meta"
	 * or the caller's default.
	 */
	public static class FeedChannel extends ArrayList {
		public int rotateSec;
	}

	public String	group;
	public String	evidenceId;
	public String	desc;
	public String	href;
	public String	img;
	public String	imgLarge;

	static XmlFeedParser parseItem(Node node, Logger logger) {
		NamedNodeMap attrs = node.getAttributes();

		// Only element nodes have attributes, so a null map means the item is logged and left out.
		if (attrs == null) {
			logger.error("parseItem: missing attrs");
			return null;
		}

		XmlFeedParser item = new XmlFeedParser();
		Node curAttr;
		String curName;
		String curVal;
		int n = attrs.getLength();

		for (int idx = 0; idx < n; idx++) {
			curAttr = attrs.item(idx);

			curName = curAttr.getNodeName();
			curVal = curAttr.getNodeValue();

			// Unrecognised attribute names are ignored, and any field whose attribute is absent
			// stays null.
			if ("group".equals(curName))
				item.group = curVal;
			else if ("evid".equals(curName))
				item.evidenceId = curVal;
			else if ("desc".equals(curName))
				item.desc = curVal;
			else if ("href".equals(curName))
				item.href = curVal;
			else if ("img".equals(curName))
				item.img = curVal;
			else if ("img_large".equals(curName))
				item.imgLarge = curVal;
		}

		return item;
	}

	/**
	 * Appends to the channel it is given, so several "items" elements add to one list in document
	 * order.
	 */
	static void parseItems(FeedChannel feedChannel, Node node, Logger logger) {
		NodeList childNodes = node.getChildNodes();

		if (childNodes == null) {
			logger.error("parseItems: missing child nodes");
			return;
		}

		int n = childNodes.getLength();
		Node curNode;
		String curName;
		XmlFeedParser curItem;

		for (int idx = 0; idx < n; idx++) {
			curNode = childNodes.item(idx);
			// Text and comment nodes between elements are skipped, as is any element not named
			// "item".
			if (curNode.getNodeType() != Node.ELEMENT_NODE) continue;

			curName = curNode.getNodeName();
			if (!"item".equals(curName)) continue;

			curItem = parseItem(curNode, logger);
			if (curItem == null) continue;

			feedChannel.add(curItem);
		}
	}

	/**
	 * Returns null when the node is null, is not named "feed", or has no child list. Otherwise it
	 * returns a channel, which may hold no items.
	 */
	public static FeedChannel parseRoot(Node node, Logger logger, int defaultRotateSec) {
		if (node == null) {
			logger.error("parseRoot: node is null");
			return null;
		}

		String nodeName = node.getNodeName();
		if (!"feed".equals(nodeName)) {
			logger.error("parseRoot: root node name not match");
			return null;
		}

		NodeList childNodes = node.getChildNodes();
		if (childNodes == null) {
			logger.error("parseItems: missing child nodes");
			return null;
		}

		FeedChannel feedChannel = new FeedChannel();
		feedChannel.rotateSec = defaultRotateSec;

		int n = childNodes.getLength();
		Node curChild;
		String curChildName;
		NamedNodeMap curAttrs;
		String curRotateSecStr;
		int curRotateSec;

		for (int idx = 0; idx < n; idx++) {
			curChild = childNodes.item(idx);
			if (curChild.getNodeType() != Node.ELEMENT_NODE) continue;

			curChildName = curChild.getNodeName();

			// Each "meta" element can override the interval, and the last valid value wins. A
			// missing or non-numeric "rotate_sec" throws, and the exception is caught so the
			// earlier value stays.
			if ("meta".equals(curChildName)) {
				try {
					curAttrs = curChild.getAttributes();
					curRotateSecStr = TextUtil.getAttribute(curAttrs, "rotate_sec");

					curRotateSec = Integer.parseInt(curRotateSecStr, 10);

					// Values below 1, such as "0" or "-5", are ignored, so the interval is never
					// set below 1 from the XML.
					if (curRotateSec >= 1)
						feedChannel.rotateSec = curRotateSec;

				} catch (Throwable tr) {
					tr.printStackTrace();
				}
			} else if ("items".equals(curChildName)) {
				parseItems(feedChannel, curChild, logger);
			}
		}

		return feedChannel;
	}
}
