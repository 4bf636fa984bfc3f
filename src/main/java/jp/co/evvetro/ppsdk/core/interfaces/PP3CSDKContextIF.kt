package jp.co.evvetro.ppsdk.core.interfaces

import android.content.Context

/**
 * The SDK's context: the application context and every accessor, manager and generator of the
 * SDK, plus the context of each library once that library has been loaded.
 */
interface PP3CSDKContextIF {
    val applicationContext: Context
    val appSettingAccessor: PP3CAppSettingAccessorIF
    val checkInController: PP3CCheckInControllerIF
    val debugLogGenerator: PP3CDebugLogGeneratorIF
    val detectNoticeManager: PP3CDetectNotificeManagerIF
    val locationDBAccessor: PP3CLocationDBAccessorIF
    val locationLogGenerator: PP3CLocationLogGeneratorIF
    val logDBAccessor: PP3CLogDBAccessorIF
    val logSenderManager: PP3CLogSenderManagerIF
    val networkAccessor: PP3CNetworkAccessorIF
    val ppsdkStateAccessor: PP3CPPSdkStateAccessorIF
    val remoteConfigAccessor: PP3CRemoteConfigAccessorIF
    val s3ResourceAccessor: PP3CS3ResourceAccessorIF
    val s3ResourceManager: PP3CS3ResourceManagerIF
    val sharePreferenceAccessor: PP3CSharePreferenceAccessorIF
    val taskManager: PP3CTaskManagerIF
    val userDataAccessor: PP3CUserDataAccessorIF
    val userDataManager: PP3CUserDataManagerIF
    val userLogGenerator: PP3CUserLogGeneratorIF
    val utilAccessor: PP3CUtilAccessorIF
    val wifiLogGenerator: PP3CWifiLogGeneratorIF

    /** Library contexts: null until the library is loaded. */
    var geoContext: PP3CLibraryContextIF?
    var beaconContext: PP3CLibraryContextIF?
    var noticeContext: PP3CLibraryContextIF?
    var locationGxContext: PP3CLibraryContextIF?
}
