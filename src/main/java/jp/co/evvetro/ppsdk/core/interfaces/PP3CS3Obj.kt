package jp.co.evvetro.ppsdk.core.interfaces

/**
 * One S3 object to fetch: its URL and last-modified time.
 */
class PP3CS3Obj(
    val url: String,
    val s3FileLastModified: String
)
