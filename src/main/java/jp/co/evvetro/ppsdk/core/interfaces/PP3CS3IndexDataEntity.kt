package jp.co.evvetro.ppsdk.core.interfaces

/**
 * One file listed in an S3 index: its key and last-modified time.
 */
class PP3CS3IndexDataEntity {
    var s3Key: String? = null
    var fileLastModified: String? = null
}
