/*
 * Runs one location check-in at a time on a background coroutine, bounded by a timeout taken from
 * the caller's parameters. updateLocationAndCheckIn sets checkingIn and launches checkInTimeout,
 * which wraps geoCheckIn in withTimeout. geoCheckIn waits out the SDK LOADING state, checks the
 * SDK state, the geo library and its availability, updates S3 resources, then calls the "geo"
 * callback's checkIn. Every outcome goes through notifyResult, where resultSent lets only the
 * first final result of a run reach the caller. The finally block cancels all registered callbacks
 * and clears both flags so the next run can start.
 */
package jp.co.evvetro.ppsdk.core.checkin

import android.app.Activity
import android.os.HandlerThread
import jp.co.evvetro.ppsdk.core.PPCheckInResult
import jp.co.evvetro.ppsdk.core.interfaces.PP3CCheckInControllerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CCheckInIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import java.util.HashMap

internal class CheckInController(private val sdkContext: PP3CSDKContextIF) :
    PP3CCheckInControllerIF
{

    // Guards resultSent inside notifyResult; checkingIn is read and written without it.
    val lock = Object()
    // True from launch until the finally block of checkInTimeout; a call made meanwhile is
    // answered with code 1041.
    var checkingIn = false
    // Set by the first final result of a run, so any later result, such as a timeout arriving
    // after success, is dropped; cleared in finally.
    var resultSent = false

    // The callback map lives in the companion object, so every CheckInController instance shares
    // it; geoCheckIn looks up the key "geo".
    companion object {
        /** 実装されているチェックインSDKの一覧 */
        val checkInCallbacks = HashMap<String, PP3CCheckInIF>()
        /**
         * Returns seconds, falling back to 9 when the key is absent, not an integer, or outside
         * 1..3600: "30" gives 30, "0" gives 9, "abc" throws NumberFormatException, is caught, and
         * gives 9.
         */
        fun parseTimeout(parameters: HashMap<String, String>): Int {
            var timeoutSec = 9
            try {
                parameters["timeout"]?.let { str ->
                    str.toInt().also {
                        if (it in 1..3600) {
                            timeoutSec = it
                        }
                    }
                }
            } catch (e: Exception) {
            }
            return timeoutSec
        }
    }

    override fun addCheckInCallback(callBackId: String, checkInCallback: PP3CCheckInIF) {
        // Registering an id that already exists replaces the earlier callback.
        checkInCallbacks.put(callBackId, checkInCallback)
    }

    override fun updateState(sdkThread: HandlerThread) {
    }

    override fun updateLocationAndCheckIn(
        activity: Activity,
        parameters: HashMap<String, String>?,
        callback: (String, String?, PPCheckInResult?) -> Unit
    ) {
        // The busy reply passes postprocess false, so it does not mark resultSent and the running
        // check-in can still deliver its own result.
        if (checkingIn) {
            // すでにチェックイン処理中
            notifyResult("1041", "現在チェックイン処理中", null, callback, false)
        } else {
            checkingIn = true
            // The call returns at once; the outcome arrives only through the callback.
            CoroutineScope(Dispatchers.IO).launch {
                checkInTimeout(parameters, callback)
            }
        }
    }

    private fun notifyResult(
        code: String,
        errorMsg: String?,
        result: PPCheckInResult?,
        callback: (String, String?, PPCheckInResult?) -> Unit,
        postprocess: Boolean,
    ) {
        synchronized(lock)
        {
            if (!resultSent) {
                if (postprocess) {
                    resultSent = true
                }
                // The callback always runs on the main dispatcher, queued from inside the lock
                // rather than run inside it.
                CoroutineScope(Dispatchers.Main).launch {
                    callback(code, errorMsg, result)
                }
            }
        }
    }

    // Polls every 100 ms until the state leaves LOADING, then waits a further 100 ms; it has no
    // limit of its own beyond the surrounding withTimeout.
    private suspend fun awaitSdkState(): PP3CPPSdkState {
        var sdkState = sdkContext.ppsdkStateAccessor.ppSdkState
        if (PP3CPPSdkState.LOADING == sdkState) {
            // LOADING中なら起動完了まで待つ
            delay(100)
            while (true) {
                sdkState = sdkContext.ppsdkStateAccessor.ppSdkState
                if (PP3CPPSdkState.LOADING != sdkState) {
                    break
                }
                delay(100)
            }
        }
        delay(100)
        return sdkState
    }
    private suspend fun geoCheckIn(
        callback: (String, String?, PPCheckInResult?) -> Unit,
        parameters: HashMap<String, String>?
    ) {
        // SDK3の状態とロケーションライブラリの状態を個別にチェック
        val ppsdkState = awaitSdkState()
        // 停止中の時はエラーリターン
        when (ppsdkState) {
            // Only STOP and REMOTE_STOP end the run here; every other state goes on.
            PP3CPPSdkState.STOP -> {
                // PPSDKが起動していなければ1011
                notifyResult("1011", "PPSDKが起動していない", null, callback, true)
                return
            }
            PP3CPPSdkState.REMOTE_STOP -> {
                // PPSDKがリモート停止中であれば1012
                notifyResult("1012", "PPSDKがリモート停止している", null, callback, true)
                return
            }
            else -> {
            }
        }
        // ロケーションライブラリの状態
        if (null == sdkContext.appSettingAccessor.geoVer) {
            // ロケーションライブラリがインストールされていなければ1030
            notifyResult("1030", "ジオライブラリが確認できない", null, callback, true)
            return
        }
        // Even with geoVer set, a missing "geo" callback reports the same code 1030.
        val geoIf = checkInCallbacks["geo"]
        if (null == geoIf) {
            notifyResult("1030", "ジオライブラリが確認できない", null, callback, true)
            return
        }
        // 以下、ロケーションライブラリの状態
        // 現状の状態を確認する
        val geoResult = geoIf.isCheckInAvailable()
        // checkingIn stays true for the whole run, so any code other than "0" ends it.
        if (checkingIn && "0" != geoResult.code) {
            notifyResult(geoResult.code, geoResult.errorMessage, null, callback, true)
            return
        }
        // S3リソースを更新
        val updCode = sdkContext.s3ResourceManager.doUpdateS3Resource()
        // Known codes map to fixed messages; an unknown code is passed through with the
        // unexpected-error message.
        if ("0" != updCode) {
            // 更新でエラーが発生した場合は、呼び出し元にそのエラーを返す
            val err = when (updCode) {
                "1002" -> {
                    "通信ができませんでした"
                }
                "1003" -> {
                    "認証に失敗しました"
                }
                "1011" -> {
                    "PPSDKが起動していない"
                }
                "1012" -> {
                    "PPSDKがリモート停止している"
                }
                "1030" -> {
                    "ジオライブラリが確認できない"
                }
                "1031" -> {
                    "ジオライブラリが起動していない"
                }
                "1032" -> {
                    "ジオライブラリがリモート停止している"
                }
                "1033" -> {
                    "位置情報権限がない"
                }
                "1034" -> {
                    "正確な位置情報権限がない"
                }
                "1035" -> {
                    "端末位置情報がオフになっている"
                }
                "1036" -> {
                    "GooglePlayServiceにアクセスできない"
                }
                "1041" -> {
                    "現在チェックイン処理中"
                }
                "1042" -> {
                    "ジオリストの取得ができない"
                }
                "1043" -> {
                    "有効位置情報の取得ができない"
                }
                "1051" -> {
                    "処理時間オーバー"
                }
                else -> {
                    "予期せぬエラー"
                }
            }
            notifyResult(updCode, err, null, callback, true)
            return
        }
        // A cancellable suspension point, so an expired timeout stops the run before checkIn
        // starts.
        delay(1)
        // 実際のチェックイン実行
        val checkInResult = geoIf.checkIn(parameters)
        // On success the location, if any, is saved under "location" before the result is sent.
        if (checkingIn && "0" != checkInResult.first.code) {
            notifyResult(
                checkInResult.first.code,
                checkInResult.first.errorMessage,
                null,
                callback, true
            )
        } else {
            // 成功の場合は保存
            checkInResult.second.location?.let { loc ->
                sdkContext.locationLogGenerator.saveLocation("location", loc)
            }
            notifyResult("0", null, checkInResult.second, callback, true)
        }
    }

    private suspend fun checkInTimeout(
        parameters: HashMap<String, String>?,
        callback: (String, String?, PPCheckInResult?) -> Unit
    ) {
        try {
            val timeout: Int =
                parameters?.let { CheckInController.parseTimeout(it) }
                    ?: 9
            // Converts seconds to milliseconds, e.g. 9 becomes 9000 ms; on expiry withTimeout
            // throws TimeoutCancellationException.
            withTimeout(timeout * 1000L) {
                geoCheckIn(callback, parameters)
            }
        } catch (e: TimeoutCancellationException) {
            // TimeoutExceptionの時は、チェックイン処理をキャンセル
            checkInCallbacks.get("geo")?.let { geoIf -> geoIf.cancelCheckIn() }
            // This catch must stay before the generic one, since TimeoutCancellationException is
            // itself an Exception and would otherwise be reported as 1900.
            notifyResult("1051", "処理時間オーバー", null, callback, true)
        } catch (e: Exception) {
            // Any other failure in the run is reported as code 1900.
            notifyResult("1900", "予期せぬエラー", null, callback, true)
        } finally {
            // 各SDKのチェックイン処理をキャンセル
            checkInCallbacks.values.forEach { it.cancelCheckIn() }
            // 終了
            checkingIn = false
            // Clearing this lets the next run deliver its result.
            resultSent = false
        }
    }
}
