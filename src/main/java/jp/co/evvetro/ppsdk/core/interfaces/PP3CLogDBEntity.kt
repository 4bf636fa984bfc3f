package jp.co.evvetro.ppsdk.core.interfaces

/**
 * One row of the log table.
 */
data class PP3CLogDBEntity(
    val id: Long,
    val logType: String?,
    val log: String?,
    val immediate: Boolean,
    val created: String?
)
