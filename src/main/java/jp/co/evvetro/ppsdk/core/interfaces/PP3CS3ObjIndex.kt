package jp.co.evvetro.ppsdk.core.interfaces

/**
 * An S3 index: its prefix, whether the listing was truncated, and the files it lists.
 */
class PP3CS3ObjIndex {
    var isTruncated: Boolean = false
    var prefix: String? = null
    val files: ArrayList<PP3CS3IndexDataEntity> = ArrayList()
}
