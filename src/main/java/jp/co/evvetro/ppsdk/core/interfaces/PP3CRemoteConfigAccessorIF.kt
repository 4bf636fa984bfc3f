package jp.co.evvetro.ppsdk.core.interfaces

/**
 * The remote configuration: a JSON document with the S3 key and update time it came with.
 */
interface PP3CRemoteConfigAccessorIF {
    var s3key: String?
    var updateTime: Long

    /**
     * Reads the value at a dot-separated path, or def when it is missing or not of type kClass.
     */
    fun <T> getValue(jsonPath: String, kClass: Class<T>, def: T?): T?

    fun updateRemoteConfig(s3key: String, updateTime: Long, appconfig: String)
}
