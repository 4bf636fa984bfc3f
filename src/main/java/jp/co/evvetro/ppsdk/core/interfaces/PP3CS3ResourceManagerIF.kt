package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread

import java.io.IOException
import java.security.NoSuchAlgorithmException

import org.json.JSONException

/**
 * Keeps the SDK's S3 resources up to date.
 * The add*Callback(callBackId, callback.ResultListener) members that S3ResourceManager implements
 * are not declared yet: their callback type is missing from the sources.
 */
interface PP3CS3ResourceManagerIF {
    fun delBeaconCallback(callBackId: String)
    fun delGeoCallback(callBackId: String)
    fun delNoticeCallback(callBackId: String)
    fun delRemoteConfigCallback(callBackId: String)

    fun doUpdateS3Resource(): String

    @get:Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    val s3ResourceUpdateInfo: String

    fun updateState(sdkThread: HandlerThread)
}
