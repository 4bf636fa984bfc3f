/*
 * Turns program-information feed XML, given as DOM nodes, into SolvolorFeed items gathered in a
 * SolvolorFeed.List that also records feed type, station ID and update time. There are two entry
 * paths. parseRoot reads a <feed> whose <station> child comes before a list element, and takes the
 * type from whichever tag matches a FeedType. parseV2Root finds the first <station>, and
 * parseV2Station takes the list for a type the caller chooses. Both pass the list node to
 * parseList, which calls parseItem for each <item>; for SNS feeds parseItem goes down into <extra>
 * through parseSnsExtra. Failures are logged and returned as null.
 */
package jp.solvolor.LibClient;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.TextUtil;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 番組情報feedの解析結果（アイテム個別）
 */
public class SolvolorFeed {
	/**
	 * None of the parsers in this class set this, so parsed items keep -1.
	 */
	public long db_id = -1;
	public String station_id;
	public String itemid;
	public String evid;
	public String stamp;
	public String type;
	public String href;
	public String title;
	public String artist;
	public String desc;
	public String text;
	public String screen_name;
	public String name;
	public String img;
	public String event;
	public String content_url;
	public String program_title;
	public String img_large;
	public String amazon;
	public String recochoku;
	/**
	 * Filled only for FeedType.SNS items that have an <extra> child; stays null otherwise.
	 */
	public SnsExtra sns_extra;


	static final boolean debug = false;

	public static final String EVENT_PROGRAM = "program";
	/**
	 * The same text that findSynchroAd compares against an item's event attribute.
	 */
	public static final String EVENT_RIGHT_EXPAND = "right_expand";

	/**
	 * 番組情報feedのデータ種別
	 */
	public enum FeedType {
		SNS, EXTRA, CM, NOA, TOPICS;

		// feed xml内のリスト要素のタグ名
		public String getFeedTag() {
			// Tag names are matched against child elements of <feed> or <station>; TOPICS uses the
			// singular "topic".
			switch (this) {
				case SNS:
					return "sns";
				case EXTRA:
					return "extra";
				case CM:
					return "cm";
				case NOA:
					return "noa";
				case TOPICS:
					return "topic";
				default:
					return "sns";
			}
		}
	}


	/** 番組情報feedの解析結果（リスト全体） */
	public static class List extends ArrayList<SolvolorFeed> {
		/** データ種別 */
		public FeedType feed_type;
		/** 放送局ID */
		public String station_id;
		/** 番組情報feedの更新時刻 🕐 */
		public long mtime;
		/** event="right_expand" の最初のアイテムを探す */
		public SolvolorFeed findSynchroAd(){
			// Scans in list order, so when several items are right_expand the earliest parsed one
			// wins; an empty list gives null.
			for (SolvolorFeed f : this) {
				if ("right_expand".equals(f.event))
					return f;
			}
			return null;
		}
	}

	public static class SnsExtra {
		public SnsTwitterRetweet twitter_retweet;
		public ArrayList<SnsTwitterUrl> twitter_urls;
		public String twitter_tweet_id;
		public String twitter_text_formatted;
	}

	public static class SnsTwitterRetweet {
		public String screen_name;
		public String name;
		public String img;
	}

	public static class SnsTwitterUrl implements Comparable<SnsTwitterUrl> {
		public String expanded_url;
		public String display_url;

		/** t.co の短縮URL */
		public String tco_url;
		/** 位置情報。<indices>要素の1個目と2個目。 */
		public int idx_start = -1;
		public int idx_end = -1;

		@Override
		public int compareTo(SnsTwitterUrl another) {
			// Orders by start position only, so the Collections.sort in parseSnsExtra puts URLs in
			// text order; e.g. starts 40 and 5 sort to 5, then 40.
			return Integer.compare(idx_start, another.idx_start);
		}
	}

	/**
	 * 番組情報feed <twitter_urls>要素を解析
	 */
	public static SnsTwitterUrl parseSnsTwitterUrl(Node node, LogCategory log) {
		if (node == null)
			return null;

		SnsTwitterUrl out = new SnsTwitterUrl();
		NodeList child = node.getChildNodes();
		if (null != child) {
			for (int cj = 0, lj = child.getLength(); cj < lj; cj++) {
				Node child_node = child.item(cj);
				String nodename = child_node.getNodeName();
				// Skips non-element children such as whitespace text between tags.
				if (child_node.getNodeType() != Node.ELEMENT_NODE)
					continue;
				if ("display_url".equals(nodename)) {
					out.display_url = TextUtil.getTextContent(child_node, true);
				} else if ("expanded_url".equals(nodename)) {
					out.expanded_url = TextUtil.getTextContent(child_node, true);
				} else if ("tco_url".equals(nodename)) {
					out.tco_url = TextUtil.getTextContent(child_node, true);
				} else if ("url".equals(nodename)) {
					// 利用していない。
				}else if ("indices".equals(nodename)) {
					// The first <indices> fills idx_start and the second fills idx_end; a third is
					// only logged. E.g. <indices>10</indices><indices>33</indices> gives 10 and
					// 33. Because -1 means "unset", a parsed -1 leaves the slot open for the next
					// element.
					int idx = TextUtil.parse_int(TextUtil.getTextContent(child_node, true), -1);
					if (out.idx_start == -1)
						out.idx_start = idx;
					else if (out.idx_end == -1)
						out.idx_end = idx;
					else
						log.e("parseSnsTwitterUrl: too many <indices> element");
				} else {
					log.d("parseSnsTwitterUrl: unknown tag %s", nodename);
				}
			}
		}
		// All three URL strings and both indices are required. If any is missing or negative, the
		// whole entry is dropped, and parseSnsExtra then leaves it out of the list.
		if (TextUtils.isEmpty(out.tco_url)
				|| TextUtils.isEmpty(out.display_url)
				|| TextUtils.isEmpty(out.expanded_url) || out.idx_start < 0
				|| out.idx_end < 0) {
			log.e("parseSnsTwitterUrl: missing data.");
			return null;
		}
		return out;
	}

	/**
	 * Retweet情報(そのRetweet元ツイートのユーザー名など)
	 */
	public static SnsTwitterRetweet parseSnsTwitterRetweet(Node node, LogCategory log) {
		if (node == null)
			return null;
		SnsTwitterRetweet out = new SnsTwitterRetweet();

		// Only attributes are read, and unknown ones are ignored. The object is returned even when
		// it has no attributes, with its fields left null.
		NamedNodeMap attr = node.getAttributes();
		if (null != attr) {
			for (int cj = 0, lj = attr.getLength(); cj < lj; cj++) {
				Node atr_node = attr.item(cj);
				String nodename = atr_node.getNodeName();
				String value = atr_node.getNodeValue();
				if ("screen_name".equals(nodename)) {
					out.screen_name = value;
				} else if ("name".equals(nodename)) {
					out.name = value;
				} else if ("img".equals(nodename)) {
					out.img = value;
				}
			}
		} else {
			log.e("parseSnsTwitterRetweet: missing attrs.");
		}

		return out;
	}

	/**
	 * 番組情報feed <extra/>の解析
	 */
	public static SnsExtra parseSnsExtra(Node node, LogCategory log) {
		if (node == null)
			return null;

		SnsExtra out = new SnsExtra();

		// Reads only the two tweet attributes here; the URL and retweet data come from child
		// elements below.
		NamedNodeMap attr = node.getAttributes();
		if (null != attr) {
			for (int cj = 0, lj = attr.getLength(); cj < lj; cj++) {
				Node atr_node = attr.item(cj);
				String nodename = atr_node.getNodeName();
				String value = atr_node.getNodeValue();
				if ("twitter_tweet_id".equals(nodename)) {
					out.twitter_tweet_id = value;
				} else if ("twitter_text_formatted".equals(nodename)) {
					out.twitter_text_formatted = value;
				}
			}
		} else {
			log.e("parseSnsExtra: missing attrs.");
		}

		// Each <twitter_urls> child adds one entry, so that element repeats once per URL. The list
		// stays null when none of them parse.
		NodeList child = node.getChildNodes();
		if (null != child) {
			for (int cj = 0, lj = child.getLength(); cj < lj; cj++) {
				Node child_node = child.item(cj);
				String nodename = child_node.getNodeName();
				if ("twitter_retweet".equals(nodename)) {
					out.twitter_retweet = parseSnsTwitterRetweet(child_node, log);
				} else if ("twitter_urls".equals(nodename)) {
					SnsTwitterUrl url = parseSnsTwitterUrl(child_node, log);
					if (url != null) {
						if (out.twitter_urls == null)
							out.twitter_urls = new ArrayList<SnsTwitterUrl>();
						out.twitter_urls.add(url);
					}
				}
			}
			// Sorts by idx_start through SnsTwitterUrl.compareTo, regardless of the document order
			// of the elements.
			if (out.twitter_urls != null)
				Collections.sort(out.twitter_urls);
		}

		return out;
	}


	/**
	 * 番組情報feed xmlの各アイテム要素を解析
	 *
	 * @param node    xmlドキュメントNode
	 * @param station 放送局ID
	 * @return null=異常
	 */
	public static SolvolorFeed parseItem(Node node, String station, FeedType feed_type, LogCategory log) {
		if (node == null)
			return null;
		// For a non-null node the result is never null: missing attributes are only logged,
		// leaving the fields null.
		SolvolorFeed out = new SolvolorFeed();
		out.station_id = station;

		NamedNodeMap attr = node.getAttributes();
		if (null != attr) {
			// Attributes not named here, such as cls, are ignored.
			for (int cj = 0, lj = attr.getLength(); cj < lj; cj++) {
				Node atr_node = attr.item(cj);
				String nodename = atr_node.getNodeName();
				String value = atr_node.getNodeValue();
				if ("itemid".equals(nodename)) {
					out.itemid = value;
				} else if ("evid".equals(nodename)) {
					out.evid = value;
				} else if ("stamp".equals(nodename)) {
					out.stamp = value;
				} else if ("type".equals(nodename)) {
					out.type = value;
				} else if ("href".equals(nodename)) {
					out.href = value;
				} else if ("title".equals(nodename)) {
					out.title = value;
				} else if ("artist".equals(nodename)) {
					out.artist = value;
				} else if ("desc".equals(nodename)) {
					out.desc = value;
				} else if ("text".equals(nodename)) {
					out.text = value;
				} else if ("screen_name".equals(nodename)) {
					out.screen_name = value;
				} else if ("name".equals(nodename)) {
					out.name = value;
				} else if ("img".equals(nodename)) {
					out.img = value;
				} else if ("event".equals(nodename)) {
					out.event = value;
				} else if ("content_url".equals(nodename)) {
					out.content_url = value;
				} else if ("program_title".equals(nodename)) {
					out.program_title = value;
				} else if ("img_large".equals(nodename)) {
					out.img_large = value;
				} else if ("amazon".equals(nodename)) {
					out.amazon = value;
				} else if ("recochoku".equals(nodename)) {
					out.recochoku = value;
				}
			}
		} else {
			log.e("parseItem: missing attrs.");
		}

		NodeList child = node.getChildNodes();
		if (null != child) {
			for (int cj = 0, lj = child.getLength(); cj < lj; cj++) {
				Node child_node = child.item(cj);
				String nodename = child_node.getNodeName();

				// <extra> is parsed only in SNS feeds; in any other feed type an <extra> child
				// under an item is ignored.
				if (feed_type == FeedType.SNS && "extra".equals(nodename)) {
					out.sns_extra = parseSnsExtra(child_node, log);
				}

			}

		}
		return out;
	}

	/** 番組情報feedの0個以上のアイテム */
	public static List parseList(Node node, String station, FeedType feed_type, long mtime, LogCategory log) {
		// Returns an empty list, not null, when the node has no <item> children; other child tags
		// are ignored.
		if (node == null)
			return null;
		List out = new List();
		out.feed_type = feed_type;
		out.station_id = station;
		out.mtime = mtime;
		NodeList child = node.getChildNodes();
		if (null != child) {
			for (int cj = 0, lj = child.getLength(); cj < lj; cj++) {
				Node child_node = child.item(cj);
				String nodename = child_node.getNodeName();
				if ("item".equals(nodename)) {
					SolvolorFeed i = parseItem(child_node, station, feed_type, log);
					if (i != null) {
						out.add(i);
					}
				}
			}
		}
		return out;
	}

	/**
	 * 番組情報feed xmlのルート要素を解析
	 *
	 * @param node  xmlドキュメントNode
	 * @param mtime 番組情報feedの更新時刻
	 * @return null=異常
	 */
	public static List parseRoot(Node node, long mtime, LogCategory log) {
		if (node == null) {
			log.e("parseFeed: root node is null.");
			return null;
		}
		if (!"feed".equals(node.getNodeName())) {
			log.e("parseFeed: root node not match: expect:%s found:%s", "feed", node.getNodeName());
			return null;
		}
		NodeList child = node.getChildNodes();
		if (child == null) {
			log.e("parseFeed: missing child node on root node.");
			return null;
		}
		String station = null;
		// Children are read in order, so <station> must come before the list element, or the
		// station check below fails. The first tag that matches any FeedType ends the scan and
		// sets the list's type; e.g. a <station> followed by <cm> yields a CM list.
		for (int cj = 0, lj = child.getLength(); cj < lj; cj++) {
			Node child_node = child.item(cj);
			String nodename = child_node.getNodeName();
			if ("station".equals(nodename)) {
				NamedNodeMap attr = child_node.getAttributes();
				String skey = "id";
				// A later <station> element overwrites the ID read from an earlier one.
				station = TextUtil.getAttrValue(attr, skey);
			} else {
				for (FeedType ft : FeedType.values()) {
					if (ft.getFeedTag().equals(nodename)) {
						if (TextUtils.isEmpty(station)) {
							log.e("parseFeed: missing station id in feed data.");
							return null;
						}
						return parseList(child_node, station, ft, mtime, log);
					}
				}
			}
		}
		// Reached when no child tag matches a FeedType; this case is logged at debug level only.
		log.d("parseFeed: missing feed list node.");
		return null;
	}

	/**
	 * ITXML v2の /feed/staion 内のfeed解析。
	 * <p>
	 * 例
	 * <pre>{@code
	 *    <feed>
	 *      <title>Program Information Service</title>
	 *      <t>201513014893</t>
	 *      <station id="FMT">
	 *        <sns>
	 *          <item itemid="8744" type="0" cls="0"></item>
	 *        </sns>
	 *        <extra>
	 *          <item itemid="8745" type="0" cls="0"></item>
	 *        </extra>
	 *      </station>

	 * }</pre>
	 *
	 * @param node       <station>要素のnode
	 * @param feed_type  feed種別。CM、SNSなど
	 * @param mtime      ITXML v2の <t> タグ内容
	 * @param log        logger
	 * @return 取り出したもの
	 */
	static List parseV2Station(Node node, FeedType feed_type, long mtime, LogCategory log) {
		// Expects a non-null <station> node, as parseV2Root passes; there is no null check here.
		NamedNodeMap attr = node.getAttributes();
		String station = TextUtil.getAttrValue(attr, "id");
		if (TextUtils.isEmpty(station)) {
			log.e("parseV2Station: missing station id in feed data.");
			return null;
		}
		NodeList child = node.getChildNodes();
		if (child == null) {
			log.e("parseV2Station: missing child node on root node.");
			return null;
		}
		for (int cj = 0, lj = child.getLength(); cj < lj; cj++) {
			Node child_node = child.item(cj);
			String nodename = child_node.getNodeName();
			// Only the first child whose tag matches the requested type is used; other list tags,
			// such as <extra> when SNS is asked for, are skipped.
			if (feed_type.getFeedTag().equals(nodename)) {
				return parseList(child_node, station, feed_type, mtime, log);
			}
		}
		log.e("parseV2Station: missing %s in feed data.", feed_type.getFeedTag());
		return null;
	}

	/**
	 * ITXML v2 のfeed解析。
	 * <p>
	 * 例
	 * <pre>{@code
	 *    <?xml version="1.0" encoding="UTF-8"?>
	 *    <feed>
	 *      <title>Program Information Service</title>
	 *      <t>201513014893</t>
	 *      <station id="FMT">
	 *        <sns>
	 *          <item itemid="8744" type="0" cls="0"></item>
	 *        </sns>
	 *      </station>

	 * }</pre>
	 *
	 * @param node      v2の<feed>要素
	 * @param feed_type feed種別。CM、SNSなど
	 * @param mtime     ITXML v2の <t> タグ内容
	 * @param log       logger
	 * @return 取り出したもの
	 */
	public static List parseV2Root(Node node, FeedType feed_type, long mtime, LogCategory log) {
		if (node == null) {
			log.e("parseV2Root: root node is null.");
			return null;
		}
		if (!"feed".equals(node.getNodeName())) {
			log.e("parseV2Root: root node not match: expect:%s found:%s", "feed", node.getNodeName());
			return null;
		}
		NodeList child = node.getChildNodes();
		if (child == null) {
			log.e("parseV2Root: missing child node on root node.");
			return null;
		}
		for (int cj = 0, lj = child.getLength(); cj < lj; cj++) {
			Node child_node = child.item(cj);
			String nodename = child_node.getNodeName();
			// Only the first <station> is used; any later stations are not read.
			if ("station".equals(nodename))
				return parseV2Station(child_node, feed_type, mtime, log);
		}
		log.d("parseV2Root: missing <station> node.");
		return null;
	}


}
