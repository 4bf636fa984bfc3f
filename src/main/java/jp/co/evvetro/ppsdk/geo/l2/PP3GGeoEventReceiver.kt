/*
 * Dispatches geofence and system broadcasts: boot and package-replaced actions become a one-time
 * WorkManager job, while the two geofence actions go straight to the shared controller, which
 * posts them to its geo thread. PPSDKManager.sharedManager is called before dispatch, and any
 * exception is swallowed so onReceive always returns.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import jp.co.evvetro.ppsdk.core.PPSDKManager

/**
 * ジオ関連のインテントを受け取り、ジオコントローラーまたはジオのWorkerに渡す
 **/
class PP3GGeoEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            val geoController = PP3GGeoController.getInstance()
            // This log runs before sharedManager, so when the controller has no SDK context yet
            // the entry is skipped.
            geoController.mSdkContext?.debugLogGenerator?.generateDebugLog("debug", "ジオイベント受信 [intent:$intent]", null)
            PPSDKManager.sharedManager(context)
            when (intent.action) {
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED -> {
                    // WorkRequestを生成
                    val workRequest: OneTimeWorkRequest = OneTimeWorkRequestBuilder<PP3GGeoWorker>()
                        .setInputData(workDataOf(
                            "intent_key_action" to intent.action
                        ))
                        .build()
                    // WorkManagerに登録
                    WorkManager.getInstance(context).enqueue(workRequest)
                }
                "jp.pp.geofence.location.changed" -> {
                    geoController.onIntentReceive(intent)
                }
                "jp.pp.geofence.detect" -> {
                    geoController.onIntentReceive(intent)
                }
            }
        } catch (e: Exception) {
            // 例外は無視する
        }
    }
}
