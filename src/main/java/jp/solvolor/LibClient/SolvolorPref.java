/*
 * Names the keys of the app's settings store and opens that store. The constants are plain strings
 * grouped by prefix: last played station and program state for unprefixed, LIVE and TIMEFREE
 * playback, timetable and timefree screens, login, header, banners, dialogs and the sleep timer.
 * getConfig returns the ConfigurationFileSP instance for a file in the app's private files
 * directory.
 */
package jp.solvolor.LibClient;

import android.content.Context;

import java.io.File;

import jp.solvolor.LibUtil.ConfigurationFileSP;

/**
 * RADIKO共通設定
 */
public class SolvolorPref {

    /**
     * Values must stay unique and unchanged. Two constants with one value would name the same
     * entry, and a changed value no longer finds data saved under the old one.
     */
    public static final String KEY_LAST_STATION_ID = "last_station_id";
    public static final String KEY_LAST_STATION_AREA = "last_station_area";
    public static final String KEY_LAST_LIVE_STATION_ID = "last_live_station_id";
    public static final String KEY_LAST_LIVE_STATION_AREA = "last_live_station_area";
    /**
     * The START and END keys come in pairs, and matching pairs appear further down for the
     * unprefixed and TIMEFREE sets.
     */
    public static final String KEY_LAST_LIVE_SPEC_PROGRAM_START = "last_live_spec_program_start";
    public static final String KEY_LAST_LIVE_SPEC_PROGRAM_END = "last_live_spec_program_end";
    /**
     * STREAM_TIME and STREAM_TIME_UPDATE go together, as do the unprefixed and TIMEFREE pairs
     * below.
     */
    public static final String KEY_LAST_LIVE_STREAM_TIME = "last_live_stream_time";
    public static final String KEY_LAST_LIVE_STREAM_TIME_UPDATE = "last_live_stream_time_update";
    public static final String KEY_LAST_SPEC_PROGRAM_START = "last_spec_program_start";
    public static final String KEY_LAST_SPEC_PROGRAM_END = "last_spec_program_end";
    /**
     * SEEK_TIME keys exist separately for the unprefixed and TIMEFREE sets, and the header group
     * keeps its own timeshift seek key.
     */
    public static final String KEY_LAST_SPEC_SEEK_TIME = "last_spec_seek_time";
    /**
     * Kept apart from KEY_LAST_PLAYLIST_SECONDS and KEY_LAST_LIVE_PLAYLIST_SECONDS further down.
     */
    public static final String KEY_LAST_TIMEFREE_PLAYLIST_SECONDS = "last_timefree_playlist_seconds";

    // 最後に表示した番組表の地域ID
    public static final String KEY_TIMETABLE_LAST_AREA = "timetable_last_area_id";
    // 最後に表示した番組表の局ID
    public static final String KEY_TIMETABLE_LAST_STATION = "timetable_last_station_id";
    // 最後に表示した番組表の日付
    public static final String KEY_TIMETABLE_LAST_DATE = "timetable_last_date";
    // 最後に表示した過去番組の地域ID
    public static final String KEY_TIMEFREE_LAST_AREA = "timefree_last_area_id";
    // 最後に表示した過去番組の局ID
    public static final String KEY_TIMEFREE_LAST_STATION = "timefree_last_station_id";
    // 最後に表示した過去番組の日付
    public static final String KEY_TIMEFREE_LAST_DATE = "timefree_last_date";
    // 利用規約を読んだバージョン
    public static final String KEY_TERM_UPDATE_DATE = "KEY_TERM_UPDATE_DATE";
    // 最後にログインしたメールアドレス
    public static final String KEY_LAST_LOGIN_MAIL_ADDRESS = "last_login_mail_address";
    // ログインメールアドレス
    public static final String KEY_LOGIN_MAIL_ADDRESS = "login_email_address";

    // AudienceOneの最終アクセスブラウザバージョン
    public static final String KEY_AUDIENCEONE_LAST_BROWSER_VERSION = "audienceone_last_browser_version";
    // タイムフリーで最後に表示したキャンペーン画像番
    public static final String KEY_CAMPAIGN_IMAGE_LAST_INDEX_TIMEFREE = "campaign_image_last_index_timefree";
    // キャンペーン画像表示日付
    public static final String KEY_CAMPAIGN_IMAGE_DISPLAYED_DATE = "campaign_image_displayed_date";

    // 最終サーバー応答秒数
    public static final String KEY_LAST_STREAM_TIME = "last_stream_time";
    // 最終サーバー応答取得日時
    public static final String KEY_LAST_STREAM_TIME_UPDATE = "last_stream_time_update";
    // 最終ログイン開始日時
    public static final String KEY_LOGIN_SESSION_LAST_UPDATE = "login_session_last_update";
    public static final String KEY_PREROLL_NEXT_SHOWN = "preroll_next_shown";
    /**
     * Kept alongside KEY_CAMPAIGN_IMAGE_LAST_INDEX_TIMEFREE above, so each suffix holds its own
     * index.
     */
    public static final String KEY_CAMPAIGN_IMAGE_LAST_INDEX_SIMUL = "campaign_image_last_index_simul";
    /**
     * Two separate hidden flags, one for the live top banner and one for the program detail
     * banner.
     */
    public static final String KEY_LIVE_TOP_BANNER_HIDDEN = "live_top_banner_hidden";
    public static final String KEY_PROGRAM_DETAIL_BANNER_HIDDEN = "program_detail_banner_hidden";
    // インストールID
    public static final String KEY_INSTALL_ID = "install_id";
    /**
     * TIMEFREE copies of the station, area, program start and end, and seek keys, so this state is
     * stored apart from the unprefixed and LIVE sets.
     */
    public static final String KEY_LAST_TIMEFREE_STATION_ID = "last_timefree_station_id";
    public static final String KEY_LAST_TIMEFREE_STATION_AREA = "last_timefree_station_area";
    public static final String KEY_LAST_TIMEFREE_SPEC_PROGRAM_START = "last_timefree_spec_program_start";
    public static final String KEY_LAST_TIMEFREE_SPEC_PROGRAM_END = "last_timefree_spec_program_end";
    public static final String KEY_LAST_TIMEFREE_SPEC_SEEK_TIME = "last_timefree_spec_seek_time";
    // 最終サーバー応答秒数
    public static final String KEY_LAST_TIMEFREE_STREAM_TIME = "last_timefree_stream_time";
    // 最終サーバー応答取得日時
    public static final String KEY_LAST_TIMEFREE_STREAM_TIME_UPDATE = "last_timefree_stream_time_update";
    // 最後にログインに成功したLOGIN_TYPEを保存する
    public static final String KEY_LOGIN_LOGIN_TYPE = "login_login_type";
    // 最後にログインに成功したアカウントデータ
    public static final String KEY_LOGIN_ACCOUNT_DATA = "login_account_data";
    // エリア自由の注意表示
    public static final String KEY_AREAFREE_DISCLAIMER_SHOWN = "areafree_disclaimer_shown";
    // 最後に選択されたエリア自由地域
    public static final String KEY_AREAFREE_LAST_REGION_ID = "areafree_last_region_id";
    // エリア自由の注意表示を抑制する
    public static final String KEY_SUPPRESS_AREAFREE_DISCLAIMER = "suppress_login_ok_warning";
    // タイムフリー注意表示を抑制する
    public static final String KEY_SUPPRESS_TIMEFREE_DISCLAIMER = "suppress_timefree_disclaimer";
    // ホームヘッダー
    public static final String KEY_HEADER_LAST_LIVE_STATION_ID = "header_last_live_station_id";
    /**
     * The header keys mix LIVE and TIMESHIFT prefixes; the live area key sits below the thumb mode
     * key.
     */
    public static final String KEY_HEADER_LAST_TIMESHIFT_STATION_ID = "header_last_timeshift_station_id";
    public static final String KEY_HEADER_LAST_TIMESHIFT_AREA_ID = "header_last_timeshift_area_id";
    public static final String KEY_HEADER_LAST_TIMESHIFT_TIME_SEEK = "header_last_timeshift_time_seek";
    public static final String KEY_HEADER_THUMB_MODE = "header_thumb_mode";
    public static final String KEY_HEADER_LAST_LIVE_AREA_ID = "header_last_live_area_id";

    // 最後に表示したお知らせ
    public static final String KEY_LAST_INFORMATION_SHOWN = "last_information_shown";

    // RADIKOスタートガイドを完了
    public static final String KEY_START_GUIDE_FINISH = "start_guide_finish";

    // 最後のスリープタイマーのパラメータ
    public static final String KEY_LAST_OFFTIMER_SECONDS = "last_offtimer_seconds";
    /**
     * Read and written together with KEY_LAST_OFFTIMER_SECONDS.
     */
    public static final String KEY_LAST_OFFTIMER_REPEAT = "last_offtimer_repeat";

    // 最後の再生秒数
    public static final String KEY_LAST_PLAYLIST_SECONDS = "last_playlist_seconds";

    // 最後の局別再生秒数
    public static final String KEY_LAST_LIVE_PLAYLIST_SECONDS = "last_live_playlist_seconds";

    // 未登録・未入会時の警告表示設定
    public static final String KEY_SUPPRESS_UNPAID_PREFIX = "suppress_unpaid:";

    /**
     * Builds the file name as "solvolor_pref." followed by the package name, so each package gets
     * its own file. getFileStreamPath resolves that name inside the app's private files directory,
     * and the resulting path string goes to ConfigurationFileSP.getInstance. context must be
     * non-null.
     */
    public static ConfigurationFileSP getConfig(Context context) {
        String filename = "solvolor_pref." + context.getPackageName();
        File path = context.getFileStreamPath(filename);
        return ConfigurationFileSP.getInstance(path.getPath());
    }
}
