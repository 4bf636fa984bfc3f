/*
 * Exposes the advertising-id module to the SDK core as a singleton library. initLibrary builds a
 * manager from the accessors in the SDK context, and updateState passes state changes on to that
 * manager, so initLibrary must run first.
 */
package jp.co.evvetro.ppsdk.adid

import android.os.HandlerThread
import java.util.ArrayList
import jp.co.evvetro.ppsdk.adid.l2.PP3AAdidManager
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

/**
 * It is the Library of AdId.
 */
object PP3AAdidLibrary : PP3CLibraryIF {

    /**
     * Set only in initLibrary; calling updateState before it throws an uninitialized-property
     * exception.
     */
    private lateinit var adidManager : PP3AAdidManager

    /**
     * Initialization
     */
    override fun initLibrary(sdkContext: PP3CSDKContextIF) {
        sdkContext.applicationContext
        adidManager = PP3AAdidManager(sdkContext.sharePreferenceAccessor,sdkContext.appSettingAccessor, sdkContext.ppsdkStateAccessor,
                sdkContext.userDataAccessor, sdkContext.taskManager,sdkContext.remoteConfigAccessor, sdkContext.debugLogGenerator)
    }

    /**
     * Request permission dialog
     */
    override fun requestLibraryPermissionDialog(permitList: ArrayList<String>) {
    }

    /**
     * Update status
     */
    override fun updateState(sdkThread: HandlerThread) {
        adidManager.updateState(sdkThread)
    }
}
