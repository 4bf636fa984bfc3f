package jp.co.evvetro.ppsdk.core.interfaces

import org.json.JSONException

/**
 * Reads the SDK's resources from S3.
 */
interface PP3CS3ResourceAccessorIF {
    /**
     * Fetches each object and passes it with its content to the callback.
     */
    @Throws(InterruptedException::class)
    fun getMultiObj(s3Objs: ArrayList<PP3CS3Obj>, callback: (PP3CS3Obj, String?) -> Unit)

    @Throws(JSONException::class)
    fun getResourceInfo(filePath: String): String?

    @Throws(JSONException::class)
    fun listObjects(listFilePath: String): PP3CS3ObjIndex?
}
