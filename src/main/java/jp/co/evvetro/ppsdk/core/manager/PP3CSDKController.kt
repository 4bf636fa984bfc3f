/*
 * Builds and coordinates the SDK runtime. Construction migrates legacy data, creates the
 * SdkContext, loads optional feature libraries by reflection, drops any whose stored version
 * differs from ppmVer, and then starts a refresh. Each updateSDKState call starts a new
 * HandlerThread, hands it to every context component and loaded library, and posts a task to it.
 * That task registers the migrated data once, recomputes the working flag and, on a change,
 * generates and sends a user log. Location intents run on a separate, lazily created event thread.
 */
package jp.co.evvetro.ppsdk.core.manager

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread

import java.io.FileNotFoundException
import java.util.concurrent.CountDownLatch

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.debuglog.DebugLogGenerator
import jp.co.evvetro.ppsdk.core.manager.s3resourcemanager.S3ResourceManager

import org.json.JSONArray

/**
 * Construction is not cheap: it runs the legacy migration, reflects over six library classes and
 * ends by starting a controller thread through updateSDKState(false).
 */
class PP3CSDKController internal constructor(mContext: Context) {
    /**
     * Every update cycle refreshes the components reached through this context. It is public and
     * var, so a reassignment affects later cycles.
     */
    var mSdkContext: SdkContext
    /**
     * Used only during init; its location entities and Wi-Fi batches are copied into the pending
     * fields below.
     */
    private val mVersionUpManager: LegacyDataMigrator
    /**
     * The event thread and handler are created together on the first location-changed intent and
     * then reused; a null handler is what triggers creation.
     */
    private var mSdkEventThread: HandlerThread? = null
    private var mSdkEventHandler: Handler? = null

    /**
     * Incremented before each thread is named, so the Nth updateSDKState call names its thread
     * PPSDK3C:SdkController:N; the call from init is number 1.
     */
    private var threadIndex = 0L
    /**
     * The last computed working state. Each update task compares it with a fresh reading to detect
     * a flip, and it is returned unchanged while the stored state is LOADING.
     */
    private var mWork = false
    /**
     * Legacy data waiting to be registered. It is non-null until an update task consumes it and is
     * then set to null, so it is registered at most once.
     */
    private var mOldLocationList: ArrayList<PP3CLocationDBEntity>? = null
    private var mOldWiFiDataList: ArrayList<JSONArray>? = null

    /**
     * Optional feature libraries. Each is null when its class cannot be loaded or initialized, or
     * when its recorded version differs from ppmVer.
     */
    private var mDebugLibraryIF: PP3CLibraryIF? = null
    private var mNoticeLibraryIF: PP3CLibraryIF? = null
    private var mGeoLibraryIF: PP3CLibraryIF? = null
    private var mAdidLibraryIF: PP3CLibraryIF? = null
    private var mBeaconLibraryIF: PP3CLibraryIF? = null
    private var mLocationGxLibraryIF: PP3CLibraryIF? = null

    init {
        mVersionUpManager = LegacyDataMigrator(mContext)
        mVersionUpManager.migrateLegacyData()
        // The migrated lists are read before SdkContext exists and are held until the first update
        // task registers them through the context's accessors.
        mOldLocationList = mVersionUpManager.getLocationEntities()
        mOldWiFiDataList = mVersionUpManager.buildWifiBatches()

        // SDK Context ---------------------------------------------------------
        mSdkContext = SdkContext(mContext)
        (mSdkContext.debugLogGenerator as DebugLogGenerator).setupCallback()

        (mSdkContext.s3ResourceManager as S3ResourceManager).addRemoteConfigCallback(REMOTE_CONFIG_CALLBACK_ID) {
            // Passing true makes the callback block until the controller thread has run the state
            // task posted by that refresh.
            updateSDKState(true)
            true
        }
        // mWork is still false here, so a stored LOADING state seeds it as false, and so does any
        // state other than WORK.
        mWork = getCurrentSDKState()

        // Library initialize ---------------------------------------------------------
        // A library is only used when its version matches the SDK's ppmVer
        val ppmVer = mSdkContext.appSettingAccessor.ppmVer
        mDebugLibraryIF = initLibrary(DEBUG_CONTROLLER_CLASS_NAME)
        // initLibrary has already called the library's own initLibrary with the context, so a
        // library dropped here for a version mismatch has still been initialized. debugVer is
        // cleared only on a mismatch, not when loading fails.
        if (mDebugLibraryIF != null && ppmVer != mSdkContext.appSettingAccessor.debugVer) {
            mDebugLibraryIF = null
            mSdkContext.appSettingAccessor.debugVer = null
        }
        // For this and the following libraries, the stored version is cleared both on a mismatch
        // and when loading fails. Example: ppmVer "3" with noticeVer "2" drops the library and
        // nulls noticeVer.
        mNoticeLibraryIF = initLibrary(NOTICE_CONTROLLER_CLASS_NAME)
        if (mNoticeLibraryIF != null) {
            if (ppmVer != mSdkContext.appSettingAccessor.noticeVer) {
                mNoticeLibraryIF = null
                mSdkContext.appSettingAccessor.noticeVer = null
            }
        } else {
            mSdkContext.appSettingAccessor.noticeVer = null
        }
        mGeoLibraryIF = initLibrary(GEO_CONTROLLER_CLASS_NAME)
        if (mGeoLibraryIF != null) {
            if (ppmVer != mSdkContext.appSettingAccessor.geoVer) {
                mGeoLibraryIF = null
                mSdkContext.appSettingAccessor.geoVer = null
            }
        } else {
            mSdkContext.appSettingAccessor.geoVer = null
        }
        mAdidLibraryIF = initLibrary(ADID_MANAGER_CLASS_NAME)
        if (mAdidLibraryIF != null) {
            if (ppmVer != mSdkContext.appSettingAccessor.adidVer) {
                mAdidLibraryIF = null
                mSdkContext.appSettingAccessor.adidVer = null
            }
        } else {
            mSdkContext.appSettingAccessor.adidVer = null
        }
        mBeaconLibraryIF = initLibrary(BEACON_MANAGER_CLASS_NAME)
        if (mBeaconLibraryIF != null) {
            if (ppmVer != mSdkContext.appSettingAccessor.beaconVer) {
                mBeaconLibraryIF = null
                mSdkContext.appSettingAccessor.beaconVer = null
            }
        } else {
            mSdkContext.appSettingAccessor.beaconVer = null
        }
        mLocationGxLibraryIF = initLibrary(LOCATIONGX_MANAGER_CLASS_NAME)
        if (mLocationGxLibraryIF != null) {
            if (ppmVer != mSdkContext.appSettingAccessor.locationGxVer) {
                mLocationGxLibraryIF = null
                mSdkContext.appSettingAccessor.locationGxVer = null
            }
        } else {
            mSdkContext.appSettingAccessor.locationGxVer = null
        }

        // The first refresh is asynchronous, so construction does not wait for the state task.
        updateSDKState(false)
    }

    /**
     * WORK maps to true, any other state except LOADING maps to false, and LOADING keeps the
     * previous mWork so a load in progress never counts as a flip.
     */
    private fun getCurrentSDKState(): Boolean {
        return when (mSdkContext.ppsdkStateAccessor.ppSdkState) {
            PP3CPPSdkState.WORK -> true
            PP3CPPSdkState.LOADING -> mWork
            else -> false
        }
    }

    private fun inheritLocationData() {
        if (mOldLocationList != null) {
            for (location in mOldLocationList!!) {
                mSdkContext.locationDbAccessor.registerLocation(location)
            }
            // If registerLocation throws partway, this line is skipped. The whole list then stays
            // pending and is registered again from the start on the next update.
            mOldLocationList = null
        }
    }

    /**
     * All batches go in one call. The field is cleared only after that call returns, so a throwing
     * call leaves the batches for the next update.
     */
    private fun inheritWiFiData() {
        if (mOldWiFiDataList != null) {
            mSdkContext.wifiLogGenerator.generateInheritWiFiLog(mOldWiFiDataList!!)
            mOldWiFiDataList = null
        }
    }

    // Library initialize --------------------------------------------------
    private fun initLibrary(libraryClass: String): PP3CLibraryIF? {
        // The class must be a Kotlin object declaration. For an ordinary class objectInstance is
        // null and the cast throws, so the library counts as absent, as it does for a missing
        // class or a failing initLibrary.
        return try {
            val library = Class.forName(libraryClass).kotlin.objectInstance as PP3CLibraryIF
            library.initLibrary(mSdkContext)
            library
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Each loaded library appends its permissions to permitList, gated by a preference flag:
     * activity for LocationGx, Bluetooth for beacon, push for notice. A missing library is
     * skipped, and an exception silently stops the additions that follow it.
     */
    fun addLibraryPermissionsIfNeeded(permitList: ArrayList<String>) {
        try {
            val isRequestActivityPermit =
                mSdkContext.sharePreferenceAccessor.isRequestActivityPermit
            if (isRequestActivityPermit) {
                mLocationGxLibraryIF?.requestLibraryPermissionDialog(permitList)
            }

            val isRequestBluetoothPermit =
                mSdkContext.sharePreferenceAccessor.isRequestBluetoothPermit
            if (isRequestBluetoothPermit) {
                mBeaconLibraryIF?.requestLibraryPermissionDialog(permitList)
            }

            val isRequestPushPermit =
                mSdkContext.sharePreferenceAccessor.isRequestPushPermit
            if (isRequestPushPermit) {
                mNoticeLibraryIF?.requestLibraryPermissionDialog(permitList)
            }
        } catch (e: Exception) {
        }
    }

    // Sdk Intent Receive ----------------------------------------------------

    fun onIntentReceive(intent: Intent) {
        // Actions not listed are ignored.
        val action = intent.action
        when (action) {
            "jp.pp.android.location.changed" -> {
                if (mSdkEventHandler == null) {
                    val thread = HandlerThread(SDK_EVENT_THREAD_NAME)
                    mSdkEventThread = thread
                    thread.start()
                    mSdkEventHandler = Handler(thread.looper)
                }
                // Location updates run in arrival order on the event thread, apart from controller
                // tasks. Exceptions are swallowed so a failing update does not escape the looper.
                mSdkEventHandler?.post {
                    try {
                        mSdkContext.locationLogGenerator.updateLocation(intent)
                    } catch (e: Exception) {
                    }
                }
            }

            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED -> {
                mSdkContext.debugLogGenerator.generateDebugLog(
                    "debug", "イベント受信 action:$action, intent:$intent", null
                )
                // These system events re-evaluate the state without waiting for it.
                updateSDKState(false)
            }
        }
    }

    // Util ------------------------------------------------------------------

    fun updateSDKState(syncFlag: Boolean) {
        // Every component and loaded library receives the same new thread before the state task is
        // posted to it.
        threadIndex += 1
        val sdkHandleThread = HandlerThread(SDK_CONTROLLER_THREAD_NAME + ":" + threadIndex)
        sdkHandleThread.start()
        val handler = Handler(sdkHandleThread.looper)

        mSdkContext.debugLogGenerator.updateState(sdkHandleThread)
        mSdkContext.logSenderManager.updateState(sdkHandleThread)
        mSdkContext.s3ResourceManager.updateState(sdkHandleThread)
        mSdkContext.userDataManager.updateState(sdkHandleThread)
        mSdkContext.userLogGenerator.updateState(sdkHandleThread)
        mSdkContext.wifiLogGenerator.updateState(sdkHandleThread)
        mSdkContext.locationLogGenerator.updateState(sdkHandleThread)
        mSdkContext.checkInController.updateState(sdkHandleThread)

        mDebugLibraryIF?.updateState(sdkHandleThread)
        mNoticeLibraryIF?.updateState(sdkHandleThread)
        mAdidLibraryIF?.updateState(sdkHandleThread)
        mGeoLibraryIF?.updateState(sdkHandleThread)
        mBeaconLibraryIF?.updateState(sdkHandleThread)
        mLocationGxLibraryIF?.updateState(sdkHandleThread)

        mSdkContext.taskManager.updateState(sdkHandleThread)

        // Inherited data is registered before the state is compared; a user log is generated and
        // sent only when the working state flips. Updates on their own threads take turns here.
        handler.post {
            synchronized(this) {
                // An exception ends the task quietly. If log generation or sending throws, mWork
                // has already been updated, so that flip is not logged again.
                try {
                    inheritLocationData()
                    inheritWiFiData()
                    val oldWork = mWork
                    mWork = getCurrentSDKState()
                    // Example: the stored state moves from WORK to another state, so oldWork is
                    // true and mWork is false; one user log is generated and sendLogs(false) runs.
                    // A later update with the same state does nothing.
                    if (oldWork != mWork) {
                        mSdkContext.userLogGenerator.generateUserLog()
                        mSdkContext.logSenderManager.sendLogs(false)
                    }
                } catch (e: Exception) {
                }
            }
        }
        // The looper runs posts in order, so when this second task runs, the state task above has
        // finished.
        if (syncFlag) {
            // 同期実行待ち
            val latch = CountDownLatch(1)
            handler.post {
                try {
                    latch.countDown()
                } catch (e: Exception) {
                }
            }
            // There is no timeout, so the caller waits as long as the state task takes, including
            // any wait for the controller lock.
            latch.await()
        }
    }

    companion object {
        /**
         * A colon and threadIndex are appended to this name for each controller thread.
         */
        private const val SDK_CONTROLLER_THREAD_NAME = "PPSDK3C:SdkController"
        private const val SDK_EVENT_THREAD_NAME = "PPSDK3C:SdkEvent"
        private const val REMOTE_CONFIG_CALLBACK_ID = "PPSDK3C:RemoteConfigCallback"

        /**
         * Fully qualified names of the library objects loaded by reflection; a class that is not
         * on the classpath leaves its library null.
         */
        private const val DEBUG_CONTROLLER_CLASS_NAME = "jp.co.evvetro.ppsdk.debug.l2.PP3DDebugController"
        private const val NOTICE_CONTROLLER_CLASS_NAME = "jp.co.evvetro.ppsdk.notice.l2.PP3NNoticeLibrary"
        private const val ADID_MANAGER_CLASS_NAME = "jp.co.evvetro.ppsdk.adid.PP3AAdidLibrary"
        private const val GEO_CONTROLLER_CLASS_NAME = "jp.co.evvetro.ppsdk.geo.l2.PP3GGeoLibrary"
        private const val BEACON_MANAGER_CLASS_NAME = "jp.co.evvetro.ppsdk.beacon.l2.PP3BBeaconLibrary"
        private const val LOCATIONGX_MANAGER_CLASS_NAME = "jp.co.evvetro.ppsdk.locationgx.l2.PP3LLocationGxLibrary"

        @JvmField
        internal var instance: PP3CSDKController? = null
        /**
         * Public lock objects for other components; this class itself locks only on the controller
         * instance.
         */
        @JvmField
        val syncObj = Object()
        @JvmField
        val syncAppAuthObj = Object()
        @JvmField
        val syncResourceInfoObj = Object()

        /** The controller of this process; see [ControllerFactory.getController]. */
        @Throws(FileNotFoundException::class)
        fun getInstance(context: Context): PP3CSDKController = ControllerFactory.getController(context)

        /** See [ControllerFactory.applyAppAuthResponse]. */
        fun applyAppAuthResponse(appAuthResponse: String, sdkContext: PP3CSDKContextIF) {
            ControllerFactory.applyAppAuthResponse(appAuthResponse, sdkContext)
        }

        /** See [ControllerFactory.applyS3ResourceResponse]. */
        fun applyS3ResourceResponse(s3ResourceResponse: String?, sdkContext: PP3CSDKContextIF): Long =
            ControllerFactory.applyS3ResourceResponse(s3ResourceResponse, sdkContext)
    }
}
