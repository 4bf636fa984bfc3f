package jp.co.evvetro.ppsdk.core.interfaces

/**
 * Access to the log table.
 */
interface PP3CLogDBAccessorIF {
    fun deleteLogListBeforeTime(time: String): Boolean
    fun deleteLogListByIDList(idList: ArrayList<Long>): Boolean
    fun existLogType(logType: String): Boolean
    fun getLogList(userStatus2Only: Boolean?, startPPC3ID: Long?, maxCount: Int): ArrayList<PP3CLogDBEntity>?
    fun countLogData(): Int?
    fun registerLog(logType: String, logData: String, immediate: Boolean): Long
}
