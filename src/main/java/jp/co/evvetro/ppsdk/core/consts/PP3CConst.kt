/*
 * Holds the SDK's compile-time constants: database versions and file paths, table and preference
 * key names, permission request codes, callback result codes with their messages, and endpoint
 * hosts. The two computed properties choose an endpoint by switching on PP3C_API_FLAG. That flag
 * is a const set to PRO, so both currently resolve to the production values, and any unrecognised
 * flag also falls back to production. The endpoint constants are private, so the getters are the
 * only way to reach them from outside the object.
 */
package jp.co.evvetro.ppsdk.core.consts

/**
 * SDK で利用する定数をまとめたクラス
 */
object PP3CConst {

    /** データベースバージョン */
    const val LOCATION_DATABASE_VERSION = 4
    /**
     * The log database has its own version number, apart from LOCATION_DATABASE_VERSION, so each
     * database file is versioned independently.
     */
    const val LOG_DATABASE_VERSION = 1

    /** データベースファイル */
    const val DATABASE_NAME_LOCATION = "/ppsdk3/db/location.ppdb"
    /**
     * Both paths begin with a slash and include subdirectories, so they are meant to be appended
     * to a base directory rather than used as bare file names.
     */
    const val DATABASE_NAME_LOG = "/ppsdk3/db/log.ppdb"


    /** 位置情報に関するデータベース */
    const val DATABASE_TABLE_NAME_LOCATION_DATA = "location_data"

    /** データ取得に関するパラメータ */
    const val HTTPS = "https://"
    const val PREF_KEY_LOG_IDX = "log_idx"
    const val DATABASE_TABLE_NAME_LOG_DATA = "log_data"

    /** Shared Preferences */
    const val PREF_KEY_ADID_AD_ID = "adid_AD_ID"
    const val PREF_KEY_BLUETOOTH_ACCESS = "bluetooth_access"
    const val PREF_KEY_BLUETOOTH_ADMIN = "bluetooth_admin"
    const val PREF_KEY_BLUETOOTH_ENABLE = "bluetooth_enable"
    const val PREF_KEY_BLUETOOTH_SCAN = "bluetooth_scan"


    /** データベースファイル２ */
    const val DATABASE_NAME_PP2_VL_AREA = "/db/profilepassportlogger/pplogger_location.ppdb"
    /**
     * These point into directories separate from the ppsdk3 paths above, so these files never
     * share a location with the current location and log databases.
     */
    const val DATABASE_NAME_PP2_LOCATION = "/ppsdk2/db/location.ppdb"

    /** データベーステーブル２ */
    const val DATABASE_TABLE_NAME_VL_AREA_DATA = "tn_location"

    /** API環境に応じたログ送信先URL */
    val logSendURL: String get() {
        // Only the three flag values are matched. With PP3C_API_FLAG fixed to PRO, this always
        // yields LOG_SEND_DOMAIN_PRO, and the else branch sends any other string to production
        // too.
        val logDomain: String = when (PP3C_API_FLAG) {
            API_FLAG_PRO -> LOG_SEND_DOMAIN_PRO
            API_FLAG_STG -> LOG_SEND_DOMAIN_STG
            API_FLAG_DEV -> LOG_SEND_DOMAIN_DEV
            else -> LOG_SEND_DOMAIN_PRO
        }
        // Unlike userInformationDisclosureDomain, this returns a full URL with scheme and path, so
        // it needs no prefix or suffix.
        return logDomain
    }

    /** ユーザー情報開示に使用するパス */
    const val USER_INFORMATION_DISCLOSURE_COMMON_PATH = "/ppsdk3/"
    /**
     * The light and dark pages sit side by side under the common path, so a caller picks one of
     * the two HTML names to match the display theme.
     */
    const val USER_INFORMATION_DISCLOSURE_LIGHT_MODE_HTML = "/lightmode.html"
    const val USER_INFORMATION_DISCLOSURE_DARK_MODE_HTML = "/darkmode.html"
    const val USER_INFORMATION_DISCLOSURE_JSON = "/data.json.gz"
    /** API環境に応じたユーザー情報開示のドメイン */
    val userInformationDisclosureDomain: String get() {
        // This uses the same rule as logSendURL: PRO, STG or DEV each pick their own host, and
        // anything else falls back to production. With the current flag it always returns the
        // production host.
        val domain: String = when (PP3C_API_FLAG) {
            API_FLAG_PRO -> USER_INFORMATION_DISCLOSURE_DOMAIN_PRO
            API_FLAG_STG -> USER_INFORMATION_DISCLOSURE_DOMAIN_STG
            API_FLAG_DEV -> USER_INFORMATION_DISCLOSURE_DOMAIN_DEV
            else -> USER_INFORMATION_DISCLOSURE_DOMAIN_PRO
        }
        // The result is a bare host name with no scheme or path. To form a URL it needs a scheme
        // such as HTTPS in front and the common path plus a file name after it.
        return domain
    }

    /** パーミッション要求コード */
    const val PERMISSION_REQUEST_CODE_SDK_LIBRARY = 62301
    /**
     * Android hands the request code back with the permission result. These two must therefore
     * differ from each other and from any codes the host app's own permission requests use.
     */
    const val PERMISSION_REQUEST_CODE_BACKGROUND_LOCATION = 62303

    /** API環境フラグ */
    const val PP3C_API_FLAG = "PRO"
    /**
     * PP3C_API_FLAG is compared by string equality against these three. Changing it to STG or DEV
     * switches both endpoint getters at once.
     */
    const val API_FLAG_PRO = "PRO"
    const val API_FLAG_STG = "STG"
    const val API_FLAG_DEV = "DEV"

    /**
     * Codes are strings, not numbers, so they must be compared as strings; success is "0". Each
     * error code has a message constant below with the same name suffix; for example,
     * CALLBACK_ERROR_CODE_TIMEOUT pairs with CALLBACK_ERROR_MESSAGE_TIMEOUT.
     */
    const val CALLBACK_CODE_SUCCESS = "0"
    const val CALLBACK_ERROR_CODE_NETWORK = "1002"
    const val CALLBACK_ERROR_CODE_AUTH = "1003"
    const val CALLBACK_ERROR_CODE_NOT_BOOT_SDK = "1011"
    const val CALLBACK_ERROR_CODE_REMOTE_STOP_SDK = "1012"
    const val CALLBACK_ERROR_CODE_UNAUTHORIZED_CORRECT_LOCATION = "1034"
    const val CALLBACK_ERROR_CODE_INACCESSIBLE_GPS = "1036"
    const val CALLBACK_ERROR_CODE_PROCESSING = "1041"
    const val CALLBACK_ERROR_CODE_NOT_BOOT_GEO = "1031"
    const val CALLBACK_ERROR_CODE_REMOTE_STOP_GEO = "1032"
    const val CALLBACK_ERROR_CODE_UNAUTHORIZED_LOCATION = "1033"
    const val CALLBACK_ERROR_CODE_DEVICE_LOCATION_OFF = "1035"
    const val CALLBACK_ERROR_CODE_CANT_CONFIRM_GEO = "1030"
    const val CALLBACK_ERROR_CODE_CANT_GET_GEO_LIST = "1042"
    const val CALLBACK_ERROR_CODE_INVALID_LOCATION = "1043"
    const val CALLBACK_ERROR_CODE_TIMEOUT = "1051"
    const val CALLBACK_ERROR_CODE_UNEXPECTED = "1900"

    /**  CallBackMessage */
    const val CALLBACK_MESSAGE_SDK_START_SUCCESS = "認証に成功しました。ロードしたライブラリ:"
    const val CALLBACK_ERROR_MESSAGE_NETWORK = "通信ができませんでした"
    const val CALLBACK_ERROR_MESSAGE_AUTH = "認証に失敗しました"
    const val CALLBACK_ERROR_MESSAGE_NOT_BOOT_SDK = "PPSDKが起動していない"
    const val CALLBACK_ERROR_MESSAGE_REMOTE_STOP_SDK = "PPSDKがリモート停止している"
    const val CALLBACK_ERROR_MESSAGE_UNAUTHORIZED_CORRECT_LOCATION = "正確な位置情報権限がない"
    const val CALLBACK_ERROR_MESSAGE_INACCESSIBLE_GPS = "GooglePlayServiceにアクセスできない"
    const val CALLBACK_ERROR_MESSAGE_PROCESSING = "現在チェックイン処理中"
    const val CALLBACK_ERROR_MESSAGE_NOT_BOOT_GEO = "ジオライブラリが起動していない"
    const val CALLBACK_ERROR_MESSAGE_REMOTE_STOP_GEO = "ジオライブラリがリモート停止している"
    const val CALLBACK_ERROR_MESSAGE_UNAUTHORIZED_LOCATION = "位置情報権限がない"
    const val CALLBACK_ERROR_MESSAGE_DEVICE_LOCATION_OFF = "端末位置情報がオフになっている"
    const val CALLBACK_ERROR_MESSAGE_CANT_CONFIRM_GEO = "ジオライブラリが確認できない"
    const val CALLBACK_ERROR_MESSAGE_CANT_GET_GEO_LIST = "ジオリストの取得ができない"
    const val CALLBACK_ERROR_MESSAGE_INVALID_LOCATION = "有効位置情報の取得ができない"
    const val CALLBACK_ERROR_MESSAGE_TIMEOUT = "処理時間オーバー"
    const val CALLBACK_ERROR_MESSAGE_UNEXPECTED = "予期せぬエラー"


    /**
     * It ends with a slash so it can be placed directly in front of further path segments.
     */
    const val OS_NAME = "android/"

    /** logger出力先 **/
    private const val LOG_SEND_DOMAIN_PRO = "https://stream-log.sdk-vendor.example/1.0.0/log"
    private const val LOG_SEND_DOMAIN_STG = "https://stream-log.stg.sdk-vendor.example/1.0.0/log"
    private const val LOG_SEND_DOMAIN_DEV = "https://log.dev.sdk-vendor.example/1.0.0/log"

    /** ユーザー情報開示用 */
    private const val USER_INFORMATION_DISCLOSURE_DOMAIN_PRO = "user-information-disclosure.sdk-vendor.example"
    private const val USER_INFORMATION_DISCLOSURE_DOMAIN_STG = "user-information-disclosure.stg.sdk-vendor.example"
    private const val USER_INFORMATION_DISCLOSURE_DOMAIN_DEV = "user-information-disclosure.dev.sdk-vendor.example"
}
