package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread

/**
 * A library that the SDK controller loads by class name and drives.
 */
interface PP3CLibraryIF {
    fun initLibrary(sdkContext: PP3CSDKContextIF)
    fun requestLibraryPermissionDialog(permitList: ArrayList<String>)
    fun updateState(sdkThread: HandlerThread)
}
