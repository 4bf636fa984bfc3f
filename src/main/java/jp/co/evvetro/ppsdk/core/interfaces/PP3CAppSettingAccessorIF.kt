/*
 * Declares the settings store the SDK reads and writes: server environment and build type,
 * per-library versions and start flags, auth state and key, resource mesh values, Firebase
 * identifiers, and last-update timestamps for several resources. Properties declared val are
 * read-only through this interface, while var ones can also be written. The companion object holds
 * the preference key strings and the manifest meta-data names.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.content.pm.PackageManager

interface PP3CAppSettingAccessorIF {
    /** Shared Preferences */
    val serverEnv: String
    val buildType: String
    var locationGxVer: String
    var geoVer: String
    var adidVer: String
    val ppmVer: String
    var debugVer: String
    var noticeVer: String
    var beaconVer: String
    var locationGxStart: Boolean
    var geoStart: Boolean
    var noticeStart: Boolean
    var beaconStart: Boolean
    var ppsdkStart: Boolean
    var ppsdkAuth: Boolean
    var appAuthKey: String
    /**
     * Mesh values are Int, while the update times below are Long.
     */
    var geoResourceMesh: Int
    var beaconResourceMesh: Int
    var firebaseSdkApiKey: String
    var firebaseApplicationID: String
    var firebaseProjectID: String
    var firebaseSenderID: String
    var geoResourceUpdateTime: Long
    var beaconResourceUpdateTime: Long
    var firebaseUpdateTime: Long
    var wifiUpdateTime: Long
    var noticeResourceUpdateTime: Long
    var remoteconfigUpdateTime : Long

    var noticeIcon: Int
        /**
         * Both the noticeIcon and noticeLabel getters are declared to throw
         * PackageManager.NameNotFoundException, so Java callers must catch it. Kotlin callers are
         * not forced to, and the label may also come back null.
         */
        @Throws(PackageManager.NameNotFoundException::class) get
    var noticeLabel: String?
        @Throws(PackageManager.NameNotFoundException::class) get

    companion object {
        const val PREF_KEY_LOCATIONGX_VER = "locationGxVer"
        const val PREF_KEY_GEO_VER = "geoVer"
        const val PREF_KEY_NOTICE_VER = "noticeVer"
        const val PREF_KEY_BEACON_VER = "beaconVer"
        const val PREF_KEY_ADID_VER = "adidVer"
        const val PREF_KEY_DEBUG_VER = "debugVer"
        /**
         * Start and auth flags are stored under keys with an "is" prefix, although the property
         * names lack it.
         */
        const val PREF_KEY_LOCATIONGX_START = "isLocationGxStart"
        const val PREF_KEY_GEO_START = "isGeoStart"
        const val PREF_KEY_NOTICE_START = "isNoticeStart"
        const val PREF_KEY_BEACON_START = "isBeaconStart"
        const val PREF_KEY_SDK_START = "isSdkStart"
        const val PREF_KEY_SDK_AUTH = "isSdkAuth"
        const val PREF_KEY_GEO_RESOURCE_MESH = "geoResourceMesh"
        const val PREF_KEY_BEACON_RESOURCE_MESH = "beaconResourceMesh"
        const val PREF_KEY_FIREBASE_SDK_API_KEY = "firebaseSdkApiKey"
        const val PREF_KEY_FIREBASE_APPLICATION_ID = "firebaseApplicationID"
        const val PREF_KEY_FIREBASE_PROJECT_ID = "firebaseProjectID"
        const val PREF_KEY_FIREBASE_SENDER_ID = "firebaseSenderID"
        const val PREF_KEY_UPDATE_TIME_GEO_RESOURCE = "geoResourceUpdateTime"
        /**
         * This key string differs from the property name beaconResourceUpdateTime, so lookups must
         * use this constant rather than the property name.
         */
        const val PREF_KEY_UPDATE_TIME_BEACON_RESOURCE = "beaconUpdateTime"
        const val PREF_KEY_FIREBASE_UPDATE_TIME = "firebaseUpdateTime"
        const val PREF_KEY_UPDATE_TIME_WIFI_RESOURCE = "wifiUpdateTime"
        const val PREF_KEY_UPDATE_TIME_NOTICE_RESOURCE = "noticeResourceUpdateTime"
        const val PREF_KEY_UPDATE_TIME_REMOTE_CONFIG = "remoteconfigUpdateTime"

        /**
         * アプリケーション固有情報
         */
        const val META_DATA_PPSDK_NOTICE_ICON = "ppsdk3_notice_icon"
        /**
         * META_DATA_ names form a namespace separate from the PREF_KEY_ preference keys above;
         * this one names the app auth key entry.
         */
        const val META_DATA_PPSDK_APP_ID = "ppsdk3_app_auth_key"
        const val META_DATA_SAVE_REQUEST_HISTORY_FLAG = "save_request_history_flag"
        const val META_DATA_PPSDK_NOTICE_LABEL = "ppsdk3_notice_label"
        const val META_DATA_PPSDK_NOBACKGROUND_FLAG = "ppsdk3_nobackground_flag"
    }
}
