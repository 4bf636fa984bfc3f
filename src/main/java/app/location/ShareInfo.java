/*
 * Builds the data needed to share a programme, and the app links sent when sharing or playing.
 * create turns a station and a programme item into share text, URL, hashtags and a caption.
 * toBundle and fromBundle carry that data between components under fixed keys. The three link
 * builders each assemble a query string from station, area, device, OS version, time and an
 * optional user key, then pass it to manager.removePreference. Instances come only from create or
 * fromBundle.
 */
package app.location;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.text.HtmlCompat;

import app.obnotor.GuideParser;
import app.obnotor.ProgramTime;
import app.obnotor.Station;

import app.feed.SolvolorManager;

import jp.solvolor.LibUtil.Logger;

import java.util.ArrayList;

public class ShareInfo {
    public String url;
    public String text;
    public String hashtag;
    public String linkCaption;
    public String pictureUrl;
    public String stationId;
    /**
     * Compact timestamp from ProgramTime.formatCompactTimestampFull, used as the t parameter both
     * in url and in openDoShareLink.
     */
    public String shareTime;
    /**
     * 生放送フラグ
     */
    public boolean fromLive;

    /**
     * 番組情報から共有情報を生成します。
     *
     * @param manager  マネージャ
     * @param item     番組情報
     * @param time     共有時刻
     * @param fromLive true:ライブ再生、false:タイムフリー再生
     * @return 共有情報。局が見つからない場合は null
     */
    public static ShareInfo create(SolvolorManager manager, GuideParser.ProgramItem item, long time, boolean fromLive) {
        // An unknown station id is logged and returns null, so callers must check the result
        // before using it.
        Station station = manager.findStation(item.stationId);
        if (station == null) {
            LOG.log("ShareInfo ctor: invalid station id %s", item.stationId);
            return null;
        }
        ShareInfo result = new ShareInfo();
        result.stationId = station.stationId;
        result.shareTime = ProgramTime.formatCompactTimestampFull(time);
        result.fromLive = fromLive;
        // The station id is URL-encoded, but shareTime is appended as is.
        result.url = manager.getTimeFormatter().getUrl(51) + "/share/?sid=" + Uri.encode(result.stationId) + "&t=" + result.shareTime;

        ProgramTime.FormattedRange times = ProgramTime.formatTimeRange(item.startMillis, item.endMillis, 2);
        // Produces title│station│label start-end, with the range fields taken from
        // formatTimeRange.
        result.text = String.format("%s│%s│%s %s-%s", item.title, station.stationName, times.label, times.startTime, times.endTime);

        StringBuilder hashtag = new StringBuilder();
        {
            // Only non-empty "twitter" meta values that start with '#' are kept, joined by single
            // spaces. For the values "#a", "", "b", "#c" the result is "#a #c".
            for (String part : (ArrayList<String>) item.getMetaValues("twitter")) {
                if (part == null || part.length() == 0) continue;
                if (part.charAt(0) == '#') {
                    if (hashtag.length() > 0) hashtag.append(' ');
                    hashtag.append(part);
                }
            }
        }
        // hashtag stays null, not empty, when no value qualified, and toBundle then leaves that
        // key out.
        if (hashtag.length() > 0) {
            result.hashtag = hashtag.toString();
        }
        // Turns the HTML description into plain text. Each run of U+FFFC to U+FFFF, such as the
        // object replacement characters left where images stood, becomes one space before the text
        // is trimmed.
        result.linkCaption = HtmlCompat.fromHtml(item.description, 0).toString().replaceAll("[\\ufffc-\\uffff]+", " ").trim();
        result.pictureUrl = item.imageUrl;
        return result;
    }

    /**
     * Reverses toBundle using the same keys. A null bundle gives null, missing strings stay null,
     * and fromLive defaults to false.
     */
    public static ShareInfo fromBundle(Bundle bundle) {
        if (bundle == null) return null;
        ShareInfo result = new ShareInfo();
        result.url = bundle.getString("url_share");
        result.text = bundle.getString("share_text");
        result.hashtag = bundle.getString("share_hashtag");
        result.linkCaption = bundle.getString("share_link_caption");
        result.pictureUrl = bundle.getString("url_picture");
        result.stationId = bundle.getString("station_id");
        result.shareTime = bundle.getString("share_t");
        result.fromLive = bundle.getBoolean("from_live", false);
        return result;
    }

    /**
     * 番組共有 APP_LINK遷移
     */
    public static void openTransAppLink(SolvolorManager manager, String sid, String at) {
        // getTetType is appended as is here, with no getAppType fallback, unlike the other two
        // link builders. sid and at are appended without encoding.
        StringBuilder appLink = new StringBuilder();
        appLink.append(manager.getTimeFormatter().getUrl(132))
                .append("?type=trans_app")
                .append("&station_id=")
                .append(sid)
                .append("&area_id=");

        String areaId;
        try {
            areaId = manager.getCurrentArea().id;
            // An empty id and any exception while reading the current area both fall back to "?".
            if (TextUtils.isEmpty(areaId)) areaId = "?";
        } catch (Throwable t) {
            t.printStackTrace();
            areaId = "?";
        }
        appLink.append(Uri.encode(areaId))
                .append("&device=")
                .append(manager.getDataStore().getTetType())
                .append("&uid=")
                .append(manager.getTimeFormatter().getOsVersion())
                .append("&t=")
                .append(at);

        // ユーザーキーがあれば追加
        String userKey;
        try {
            // A null anywhere in the getLoginState chain throws and is caught, leaving userKey
            // null, so the user_key parameter is left out.
            userKey = manager.getLoginState().accountData.memberUkey;
        } catch (Throwable t) {
            userKey = null;
        }
        if (!TextUtils.isEmpty(userKey)) {
            appLink.append("&user_key=").append(userKey);
        }

        manager.removePreference(appLink.toString());
    }

    /**
     * 再生 APP_LINK遷移
     */
    public static void openPlayLink(SolvolorManager manager, String sid, String at) {
        // Builds the same query as openTransAppLink with type=play, except that device falls back
        // to getAppType when getTetType is null or empty.
        StringBuilder appLink = new StringBuilder();
        appLink.append(manager.getTimeFormatter().getUrl(132))
                .append("?type=play")
                .append("&station_id=")
                .append(sid)
                .append("&area_id=");

        String areaId;
        try {
            areaId = manager.getCurrentArea().id;
            if (TextUtils.isEmpty(areaId)) areaId = "?";
        } catch (Throwable t) {
            t.printStackTrace();
            areaId = "?";
        }
        appLink.append(Uri.encode(areaId))
                .append("&device=");

        String device = manager.getDataStore().getTetType();
        if (device == null || device.length() == 0) {
            // デバイス名未設定の場合は端末識別子を使用する
            device = manager.getDataStore().getAppType();
        }
        appLink.append(device)
                .append("&uid=")
                .append(manager.getTimeFormatter().getOsVersion())
                .append("&t=")
                .append(at);

        // ユーザーキーがあれば追加
        String userKey;
        try {
            userKey = manager.getLoginState().accountData.memberUkey;
        } catch (Throwable t) {
            userKey = null;
        }
        if (!TextUtils.isEmpty(userKey)) {
            appLink.append("&user_key=").append(userKey);
        }

        manager.removePreference(appLink.toString());
    }

    /**
     * Null fields are left out of the bundle, so fromBundle restores them as null. fromLive is
     * always written.
     */
    public Bundle toBundle() {
        Bundle result = new Bundle();
        if (url != null) result.putString("url_share", url);
        if (text != null) result.putString("share_text", text);
        if (hashtag != null) result.putString("share_hashtag", hashtag);
        if (linkCaption != null) result.putString("share_link_caption", linkCaption);
        if (pictureUrl != null) result.putString("url_picture", pictureUrl);
        if (stationId != null) result.putString("station_id", stationId);
        if (shareTime != null) result.putString("share_t", shareTime);
        result.putBoolean("from_live", fromLive);
        return result;
    }

    /**
     * 番組共有 APP_LINK遷移
     */
    public void openDoShareLink(SolvolorManager manager, String sns) {
        // Uses this instance's stationId and shareTime. After the parameters the play link also
        // has, it appends sns as given and time_type, which is "live" or "timefree" according to
        // fromLive.
        StringBuilder appLink = new StringBuilder();
        appLink.append(manager.getTimeFormatter().getUrl(132))
                .append("?type=do_share")
                .append("&station_id=")
                .append(stationId)
                .append("&area_id=");

        String areaId;
        try {
            areaId = manager.getCurrentArea().id;
            if (TextUtils.isEmpty(areaId)) areaId = "?";
        } catch (Throwable t) {
            t.printStackTrace();
            areaId = "?";
        }
        appLink.append(Uri.encode(areaId))
                .append("&device=");

        String device = manager.getDataStore().getTetType();
        if (device == null || device.length() == 0) {
            // デバイス名未設定の場合は端末識別子を使用する
            device = manager.getDataStore().getAppType();
        }
        appLink.append(device)
                .append("&uid=")
                .append(manager.getTimeFormatter().getOsVersion())
                .append("&t=")
                .append(shareTime);

        // ユーザーキーがあれば追加
        String userKey;
        try {
            userKey = manager.getLoginState().accountData.memberUkey;
        } catch (Throwable t) {
            userKey = null;
        }
        if (!TextUtils.isEmpty(userKey)) {
            appLink.append("&user_key=").append(userKey);
        }
        appLink.append("&sns=").append(sns);
        appLink.append("&time_type=").append(fromLive ? "live" : "timefree");

        manager.removePreference(appLink.toString());
    }

    /**
     * Logger used by create when the station lookup fails.
     */
    static final Logger LOG = new Logger("ShareInfo");

    private ShareInfo() {
    }
}
