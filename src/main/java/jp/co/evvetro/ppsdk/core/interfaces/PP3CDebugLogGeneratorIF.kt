package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread

interface PP3CDebugLogGeneratorIF {

    /**
     * DebugVerの場合はデバッグログをローカルファイルに出力する
     * @param level レベル
     * @param message メッセージ
     * @param throwable スタックトレース
     */
    fun generateDebugLog(level: String, message: String, throwable: Throwable?): Long

    /**
     * ErrorログをLoggerにcallbackする instanceを登録する。
     */
    fun setupCallback()

    /**
     * ステータス変更時にシーケンスを更新する処理
     * @param sdkThread sdkThread
     */
    fun updateState(sdkThread : HandlerThread)

    /**
     * Errors are stored here for later handling, separately from the debug output.
     */
    fun storeErrorLog(throwable: Throwable)

    fun storeErrorHandlerLog(throwable: Throwable)

    /**
     * These strings are the level values passed to generateDebugLog.
     */
    companion object {
        const val LEVEL_DEBUG = "debug"
        const val LEVEL_ERROR = "error"
        const val LEVEL_SYS = "sys"
    }
}
