/*
 * Builds debug log records and writes them to the log database while the SDK is working. At other
 * times it keeps error details in private shared preferences for later. updateState sets the
 * active flag from the SDK state, and generateDebugLog and flushErrorLogs touch the database only
 * while that flag is true. setupCallback chains a default uncaught-exception handler that saves
 * the crash under errorHandlerLog, and registers flushErrorLogs as a before-send callback with the
 * log sender manager. storeErrorLog keeps up to three recent errors under errorLog. flushErrorLogs
 * moves both keys into the database and keeps only entries that failed to register.
 */
package jp.co.evvetro.ppsdk.core.debuglog

import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import android.os.Environment
import android.os.HandlerThread
import android.os.StatFs
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Objects
import java.util.TimeZone
import jp.co.evvetro.ppsdk.core.interfaces.PP3CDebugLogGeneratorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import org.json.JSONArray
import org.json.JSONObject

/**
 * デバッグログの生成を担うクラスです。
 * <pre>
 * その時点でログを保存できる状態にある場合は直接ログDBに登録し、そうでない場合は全く別のメカニズムでの記録を試みます（簡素なファイル）。
 * 後者は次回ppsdkが正常に扱えるタイミングでログDBに登録されます。
 * </pre>
 */
class DebugLogGenerator(val sdkContext: PP3CSDKContextIF) : PP3CDebugLogGeneratorIF {

    /**
     * Serializes generateDebugLog, so the flag checks, record building and registration of one
     * entry do not interleave with another thread's call.
     */
    val lock = Any()

    /**
     * Fallback store with two keys: errorHandlerLog holds one JSON object for the latest uncaught
     * crash, and errorLog holds a JSON array of recent caught errors; each entry has message and
     * stacktrace fields.
     */
    private val errorLogPrefs = sdkContext.applicationContext.getSharedPreferences("jp.evvetro.ppsdk3.pp3c.errorLog", Context.MODE_PRIVATE)

    /**
     * Set only by updateState; while false, generateDebugLog returns -1 and flushErrorLogs leaves
     * the stored errors in place.
     */
    var active = false

    /**
     * Returns a pipe-separated prefix holding the UTC timestamp, the current thread and its id,
     * memory in use with the memory class, storage figures for the data directory, and the calling
     * class and method, each followed by a pipe.
     */
    private fun buildLogPrefix(): String {
        val dateFormat =
            try {
                val utcTz = TimeZone.getTimeZone("UTC")
                val cal = Calendar.getInstance(utcTz)
                val sdf =
                    SimpleDateFormat("yyyy-MM-dd H:m:ss.SSS ZZZZZ", Locale.US).apply {
                        timeZone = utcTz
                    }
                // If formatting throws, the prefix starts with an empty timestamp so the rest of
                // the line is still produced.
                sdf.format(cal.time)
            } catch (e: Exception) {
                ""
            }
        val sb = StringBuilder(dateFormat).append("|")
        val currentThread = Thread.currentThread()
        sb.append("$currentThread,id=${currentThread.id}").append("|")
        val activityManager = sdkContext.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        val memoryClass = activityManager?.memoryClass ?: ""
        val m = Debug.getNativeHeapAllocatedSize()
        var nt = m / (1024 * 1024)
        val n2t = Runtime.getRuntime().totalMemory() / (1024 * 1024)
        val an2t = Runtime.getRuntime().freeMemory() / (1024 * 1024)
        val jt = n2t - an2t
        // Memory in use is the native heap allocation plus the Java heap in use, each in whole
        // megabytes; for example, 20 native plus 64 total minus 16 free gives M=68.
        nt += jt.toLong()
        sb
            .append("M=" + nt + "-" + memoryClass + "MB")
            .append("|")
        val path = Environment.getDataDirectory()
        val stat = StatFs(path.absolutePath)
        // Block size and counts are widened to long before multiplying, so large volumes do not
        // overflow int.
        val blockSize = stat.blockSize.toLong()
        val availableBlocks = stat.availableBlocks.toLong()
        val totalBlocks = stat.blockCount.toLong()
        val availableStorage = availableBlocks * blockSize / 1024
        val actualTotal = totalBlocks * blockSize / 1024
        sb
            .append("S=" + (actualTotal - availableStorage) + "-" + availableStorage + "-" + actualTotal + "MB")
            .append("|")
        // ログ生成を要求した呼び出し元
        val stack = currentThread.stackTrace[4]
        // Index 4 assumes a fixed call depth from the public entry method down to this one; adding
        // or removing an intermediate call changes which frame is reported.
        sb.append(stack.className).append("|")
        sb.append(stack.methodName).append("|")
        return sb.toString()
    }

    /**
     * Renders the full printed stack trace, including any causes, into a string for the stored
     * stack trace fields.
     */
    private fun stackTraceToString(e: Throwable): String {
        val result: String
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        e.printStackTrace(pw)
        pw.flush()
        result = sw.toString()
        try {
            sw.close()
            pw.close()
        } catch (e2: Exception) {
            // nop
        }
        return result
    }

    /**
     * The finally block hands the crash to the previously installed handler even when saving it
     * throws, so normal crash handling still runs.
     */
    private fun handleUncaughtException(handler: Thread.UncaughtExceptionHandler?, thread: Thread, e: Throwable) {
        try {
            e.message
            storeErrorHandlerLog(e)
        } finally {
            handler?.uncaughtException(thread, e)
        }
    }

    /**
     * Moves both fallback keys into the log database and returns true whether or not anything was
     * moved.
     */
    private fun flushErrorLogs(): Boolean {
        if (active) {
            val errorCreateFlag: Boolean? = sdkContext.remoteConfigAccessor.getValue("debug.error_log_create_flag", Boolean::class.java, true)
            // A missing flag counts as enabled here, matching the error level in generateDebugLog.
            if (errorCreateFlag == null || errorCreateFlag) {
                run {
                    val errorLogStr = errorLogPrefs.getString("errorHandlerLog", null)
                    errorLogStr?.let {
                        val errorJson = JSONObject(it)
                        val message = errorJson.getString("message")
                        val stackTrace = errorJson.getString("stacktrace")
                        val logJson =
                            JSONObject().apply {
                                put("type", "debug")
                                // The time recorded is the moment of flushing, not when the error
                                // happened; the original moment survives only in the message
                                // prefix.
                                put("time", System.currentTimeMillis())
                                put("log_idx", sdkContext.sharePreferenceAccessor.logIdx)
                                put("level", "error")
                                put("message", message)
                                put("stack_trace", stackTrace)
                            }
                        val successCount = sdkContext.logDBAccessor.registerLog("debug", logJson.toString(), false)

                        // Any result above -1 counts as success and clears the saved crash; on -1
                        // it stays for the next flush.
                        if (-1L < successCount) {
                            errorLogPrefs.edit().remove("errorHandlerLog").commit()
                        }
                    }
                }

                run {
                    val errorLogStr = errorLogPrefs.getString("errorLog", null)
                    errorLogStr?.let {
                        val errorLogs = JSONArray(errorLogStr)
                        val surviveLog = JSONArray()
                        for (i in 0 until errorLogs.length()) {
                            val errorJson = errorLogs.get(i) as JSONObject
                            val message = errorJson.getString("message")
                            val stackTrace = errorJson.getString("stacktrace")
                            val logJson =
                                JSONObject().apply {
                                    put("type", "debug")
                                    put("time", System.currentTimeMillis())
                                    put("log_idx", sdkContext.sharePreferenceAccessor.logIdx)
                                    put("level", "error")
                                    put("message", message)
                                    put("stack_trace", stackTrace)
                                }

                            val successCount = sdkContext.logDBAccessor.registerLog("debug", logJson.toString(), false)

                            // Only entries whose registration returned exactly -1 are kept; for
                            // example, three stored errors with only the second failing leave a
                            // one-element array under errorLog.
                            if (-1L == successCount) {
                                surviveLog.put(errorJson)
                            }
                        }

                        // When nothing failed, the key is removed rather than saved as an empty
                        // array, so the next flush skips it.
                        if (0 == surviveLog.length()) {
                            errorLogPrefs.edit().remove("errorLog").commit()
                        } else {
                            surviveLog.toString()
                            val logKept = surviveLog.toString()
                            errorLogPrefs.edit().putString("errorLog", logKept).commit()
                        }
                    }
                }
            }
        }

        return true
    }

    /**
     * Returns the registration result, or -1 when inactive or when the remote flag for the level
     * disables it.
     */
    override fun generateDebugLog(
        level: String,
        message: String,
        e: Throwable?,
    ): Long {
        synchronized(lock) {
            Objects.toString(Thread.currentThread())

            if (active) {
                val flag = sdkContext.remoteConfigAccessor

                // Debug and sys logs need their flag to be explicitly true, while error logs are
                // dropped only when their flag is explicitly false, so a missing value still
                // records them. Any other level skips the flag check and is recorded while active.
                when (level) {
                    "debug" -> {
                        val debugCreateFlag: Boolean? = flag.getValue("debug.debug_log_create_flag", Boolean::class.java, false)
                        if (debugCreateFlag == null || !debugCreateFlag) {
                            return -1L
                        }
                    }
                    "error" -> {
                        val errorCreateFlag: Boolean? = flag.getValue("debug.error_log_create_flag", Boolean::class.java, true)
                        if (errorCreateFlag != null && !errorCreateFlag) {
                            return -1L
                        }
                    }
                    "sys" -> {
                        val sysCreateFlag: Boolean? = flag.getValue("debug.sys_log_create_flag", Boolean::class.java, false)
                        if (sysCreateFlag == null || !sysCreateFlag) {
                            return -1L
                        }
                    }
                }

                val logJson =
                    JSONObject().apply {
                        put("type", "debug")
                        put("time", System.currentTimeMillis())
                        put("log_idx", sdkContext.sharePreferenceAccessor.logIdx)
                        put("level", level)
                        val sb = StringBuilder()
                        // Sys records carry the bare message without the timestamp, thread, memory
                        // and caller prefix.
                        if ("sys" != level) {
                            sb.append(buildLogPrefix())
                        }
                        sb.append(message)
                        put("message", sb.toString())
                        if (null != e) {
                            put("stack_trace", stackTraceToString(e))
                        }
                    }

                logJson.toString()
                Objects.toString(Thread.currentThread())
                return sdkContext.logDBAccessor.registerLog("debug", logJson.toString(), false)
            }
        }

        return -1L
    }

    override fun setupCallback() {
        // The previous default handler is read before being replaced, so crashes still reach it
        // after being saved.
        val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            handleUncaughtException(defaultHandler, thread, e)
        }

        sdkContext.logSenderManager.addBeforeLogSendCallback(
            "GenerateDebugErrorLogCallback",
            {
                flushErrorLogs()
            },
        )
    }

    /**
     * Overwrites any earlier crash, so only the latest survives; commit writes synchronously,
     * which matters when the process is about to end.
     */
    override fun storeErrorHandlerLog(throwable: Throwable) {
        val errorLog =
            JSONObject()
                .put("message", buildLogPrefix() + throwable.message.toString())
                .put("stacktrace", stackTraceToString(throwable))
                .toString()
        errorLogPrefs.edit().putString("errorHandlerLog", errorLog).commit()
    }

    override fun storeErrorLog(throwable: Throwable) {
        val logStorage = errorLogPrefs.getString("errorLog", null)
        val errorLogs =
            if (logStorage != null) {
                JSONArray(logStorage)
            } else {
                JSONArray()
            }

        // Caps the list at three: when three entries are stored, the oldest is dropped before
        // appending, so the count stays at three.
        if (3 == errorLogs.length()) {
            errorLogs.remove(0)
        }

        errorLogs.put(
            JSONObject().put("message", buildLogPrefix() + throwable.message.toString()).put("stacktrace", stackTraceToString(throwable)),
        )

        errorLogs.toString()
        val errorLog = errorLogs.toString()
        errorLogPrefs.edit().putString("errorLog", errorLog).commit()
    }

    /**
     * WORK turns logging on, LOADING keeps the current value, and every other state turns it off.
     */
    override fun updateState(sdkThread: HandlerThread) {
        active =
            when (sdkContext.ppsdkStateAccessor.ppSdkState) {
                PP3CPPSdkState.WORK -> true
                PP3CPPSdkState.LOADING -> active
                else -> false
            }
    }
}
