/*
 * Carries what a program share needs: the share URL, text, hashtags, caption, picture URL, station
 * id, time spec and live flag. createShare builds one from a program item, and encodeBundle and
 * decodeBundle pass it through a Bundle. The beacon methods build query URLs on meta URL 132 with
 * the station, area, device, install id, time and optional member key, then hand them to
 * sendBeaconURL.
 */
package jp.solvolor.Player.helper;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.text.HtmlCompat;

import jp.solvolor.LibBase.SolvolorProgram;
import jp.solvolor.LibBase.SolvolorStation;
import jp.solvolor.LibBase.SolvolorTime;
import jp.solvolor.LibClient.SolvolorManager;
import jp.solvolor.LibUtil.LogCategory;

public class ShareInfo {

	static final LogCategory log = new LogCategory("ShareInfo");

	public String url_share;
	public String text;
	public String hashtag;
	public String link_caption;
	public String url_picture;
	public String station_id;
	public String share_t;
	public boolean from_live;

	static final String SHARE_ITEM_URL_SHARE = "url_share";
	static final String SHARE_ITEM_TEXT_SHARE = "share_text";
	static final String SHARE_ITEM_TEXT_HASHTAG = "share_hashtag";
	static final String SHARE_ITEM_LINK_CAPTION = "share_link_caption";
	static final String SHARE_ITEM_URL_PICTURE = "url_picture";
	static final String SHARE_ITEM_STATION_ID = "station_id";
	static final String SHARE_ITEM_SHARE_T = "share_t";
	static final String SHARE_ITEM_FROM_LIVE = "from_live";

	/**
	 * Null fields are left out, so decodeBundle reads them back as null; from_live is always
	 * written.
	 */
	public Bundle encodeBundle() {
		Bundle bundle = new Bundle();
		if (url_share != null) {
			bundle.putString(SHARE_ITEM_URL_SHARE, url_share);
		}
		if (text != null) {
			bundle.putString(SHARE_ITEM_TEXT_SHARE, text);
		}
		if (hashtag != null) {
			bundle.putString(SHARE_ITEM_TEXT_HASHTAG, hashtag);
		}
		if (link_caption != null) {
			bundle.putString(SHARE_ITEM_LINK_CAPTION, link_caption);
		}
		if (url_picture != null) {
			bundle.putString(SHARE_ITEM_URL_PICTURE, url_picture);
		}
		if (station_id != null) {
			bundle.putString(SHARE_ITEM_STATION_ID, station_id);
		}
		if (share_t != null) {
			bundle.putString(SHARE_ITEM_SHARE_T, share_t);
		}
		bundle.putBoolean(SHARE_ITEM_FROM_LIVE, from_live);
		return bundle;
	}

	/**
	 * A null bundle gives null; missing keys give null fields and from_live defaults to false.
	 */
	public static ShareInfo decodeBundle(Bundle bundle) {
		if (bundle == null) {
			return null;
		}
		ShareInfo si = new ShareInfo();
		si.url_share = bundle.getString(SHARE_ITEM_URL_SHARE);
		si.text = bundle.getString(SHARE_ITEM_TEXT_SHARE);
		si.hashtag = bundle.getString(SHARE_ITEM_TEXT_HASHTAG);
		si.link_caption = bundle.getString(SHARE_ITEM_LINK_CAPTION);
		si.url_picture = bundle.getString(SHARE_ITEM_URL_PICTURE);
		si.station_id = bundle.getString(SHARE_ITEM_STATION_ID);
		si.share_t = bundle.getString(SHARE_ITEM_SHARE_T);
		si.from_live = bundle.getBoolean(SHARE_ITEM_FROM_LIVE, false);
		return si;
	}

	/**
	 * Private, so instances come only from createShare or decodeBundle.
	 */
	private ShareInfo() {

	}

	/**
	 * Returns null when the item's station id is not known to the manager; otherwise the station's
	 * own id is stored.
	 */
	public static ShareInfo createShare(SolvolorManager solvolor_manager, SolvolorProgram.Item item,
	                                    long position_in_ms, boolean live) {
		SolvolorStation station = solvolor_manager.findStationFromID(item.station_id);
		if (station == null) {
			log.d("ShareInfo ctor: invalid station id %s", item.station_id);
			return null;
		}

		ShareInfo si = new ShareInfo();
		si.station_id = station.id;
		// The same share_t string goes into url_share here and into the do_share beacon later.
		si.share_t = SolvolorTime.formatTSTimeSpec(position_in_ms);
		si.from_live = live;
		// The station id is URI-encoded; share_t is appended as formatted.
		si.url_share = solvolor_manager.getMeta().getURL(51) +
			"/share/?sid=" + Uri.encode(si.station_id) + "&t=" + si.share_t;

		SolvolorTime.TimeRangeString trs = SolvolorTime.formatTimeRange(
			item.time_start, item.time_end, 2);
		// The parts are joined by the box-drawing bar, giving text like "Title│Station│date
		// start-end".
		si.text = String.format("%s│%s│%s %s-%s", item.title, station.name,
		                        trs.date, trs.timeStart, trs.timeEnd);

		StringBuilder sb = new StringBuilder();
		// Only non-empty values starting with '#' are kept, joined by single spaces; e.g. "#a",
		// "b", "#c" gives "#a #c", and hashtag stays null when none qualify.
		for (String meta2 : item.getMeta2("twitter")) {
			if (meta2 == null || meta2.length() == 0) {
				continue;
			}
			if (meta2.charAt(0) != '#') {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(meta2);
		}
		if (sb.length() > 0) {
			si.hashtag = sb.toString();
		}

		// The builder is reused for the caption after clearing it.
		sb.setLength(0);
		// fromHtml turns the description's HTML into styled text, and appending keeps only its
		// characters.
		sb.append(HtmlCompat.fromHtml(item.desc, HtmlCompat.FROM_HTML_MODE_LEGACY));
		// replace runs of U+FFFC..U+FFFF (e.g. object replacement chars) with a space
		si.link_caption = sb.toString().replaceAll("[\\ufffc-\\uffff]+", " ").trim();
		si.url_picture = item.img;

		return si;
	}

	/**
	 * Sends a do_share beacon built from this object's station_id, share_t and from_live, with
	 * share_type as the sns value.
	 */
	public void sendShareBeacon(SolvolorManager solvolor_manager, String share_type) {
		StringBuilder sb = new StringBuilder();
		sb.append(solvolor_manager.getMeta().getURL(132));
		sb.append("?type=do_share");
		sb.append("&station_id=").append(station_id);
		sb.append("&area_id=");
		// "?" stands in when the local area id is empty or reading it throws.
		String area_id = "?";
		try {
			area_id = solvolor_manager.getLocalArea().id;
			if (TextUtils.isEmpty(area_id)) {
				area_id = "?";
			}
		} catch (Throwable ignored) {
			ignored.printStackTrace();
		}
		sb.append(Uri.encode(area_id));
		sb.append("&device=");
		// An empty TET type falls back to the app type.
		String tetType = solvolor_manager.getObnoTorResult().getTETType();
		if (tetType == null || tetType.length() == 0) {
			tetType = solvolor_manager.getObnoTorResult().getAppType();
		}
		sb.append(tetType);
		sb.append("&uid=").append(solvolor_manager.getMeta().getInstallID());
		sb.append("&t=").append(share_t);
		String member_ukey = null;
		// Any throwable from the login chain leaves the key null, and then user_key is left out.
		try {
			member_ukey = solvolor_manager.getLoginState().account_data.member_ukey;
		} catch (Throwable ignored) {}

		if (!TextUtils.isEmpty(member_ukey)) {
			sb.append("&user_key=").append(member_ukey);
		}

		sb.append("&sns=").append(share_type);
		sb.append("&time_type=");
		// from_live picks "live", otherwise "timefree".
		sb.append(from_live ? "live" : "timefree");

		solvolor_manager.sendBeaconURL(sb.toString());
	}

	/**
	 * Sends a trans_app beacon; unlike the others, the device value is the TET type with no
	 * fallback to the app type, and there is no sns or time_type.
	 */
	public static void sendShareOpenBeacon(SolvolorManager solvolor_manager, String station_id, String start) {
		StringBuilder url_str = new StringBuilder();
		url_str.append(solvolor_manager.getMeta().getURL(132));
		url_str.append("?type=").append("trans_app");
		url_str.append("&station_id=").append(station_id);
		url_str.append("&area_id=");
		String area_id = "?";
		try {
			area_id = solvolor_manager.getLocalArea().id;
			if (TextUtils.isEmpty(area_id)) {
				area_id = "?";
			}
		} catch (Throwable ignored) {
			ignored.printStackTrace();
		}
		url_str.append(Uri.encode(area_id));
		url_str.append("&device=").append(solvolor_manager.getObnoTorResult().getTETType());
		url_str.append("&uid=").append(solvolor_manager.getMeta().getInstallID());
		url_str.append("&t=").append(start);
		String member_ukey = null;
		try {
			member_ukey = solvolor_manager.getLoginState().account_data.member_ukey;
		} catch (Throwable ignored) {}

		if (!TextUtils.isEmpty(member_ukey)) {
			url_str.append("&user_key=").append(member_ukey);
		}
		solvolor_manager.sendBeaconURL(url_str.toString());
	}

	/**
	 * Sends a play beacon with the same fields as do_share apart from sns and time_type, including
	 * the app-type fallback for device.
	 */
	public static void sendSharePlayBeacon(SolvolorManager solvolor_manager, String station_id, String start) {
		StringBuilder sb = new StringBuilder();
		sb.append(solvolor_manager.getMeta().getURL(132));
		sb.append("?type=play");
		sb.append("&station_id=").append(station_id);
		sb.append("&area_id=");
		String area_id = "?";
		try {
			area_id = solvolor_manager.getLocalArea().id;
			if (TextUtils.isEmpty(area_id)) {
				area_id = "?";
			}
		} catch (Throwable ignored) {
			ignored.printStackTrace();
		}
		sb.append(Uri.encode(area_id));
		sb.append("&device=");
		String tetType = solvolor_manager.getObnoTorResult().getTETType();
		if (tetType == null || tetType.length() == 0) {
			tetType = solvolor_manager.getObnoTorResult().getAppType();
		}
		sb.append(tetType);
		sb.append("&uid=").append(solvolor_manager.getMeta().getInstallID());
		sb.append("&t=").append(start);
		String member_ukey = null;
		try {
			member_ukey = solvolor_manager.getLoginState().account_data.member_ukey;
		} catch (Throwable ignored) {}

		if (!TextUtils.isEmpty(member_ukey)) {
			sb.append("&user_key=").append(member_ukey);
		}

		solvolor_manager.sendBeaconURL(sb.toString());
	}

}
