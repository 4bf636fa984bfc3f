package jp.co.evvetro.ppsdk.core.interfaces

import android.app.Activity
import android.os.HandlerThread

import java.util.HashMap

import jp.co.evvetro.ppsdk.core.PPCheckInResult

interface PP3CCheckInControllerIF {

    /**
     * コールバック処理を登録する為のメソッド
     * @param callBackId コールバックId (beacon/geo)
     * @param checkInCallback コールバックメソッド
     */
    fun addCheckInCallback(callBackId: String, checkInCallback: PP3CCheckInIF)

    /**
     * ステータス変更時にシーケンスを更新する処理
     * @param sdkThread sdkThread
     */
    fun updateState(sdkThread : HandlerThread)

    /**
     * 更新してからチェックインをする為の処理
     * @param activity アクティビティ
     * @param option オプション
     * @param callback シーケンス更新後のコールバック
     */
    fun updateLocationAndCheckIn(activity: Activity, option: HashMap<String, String>?, callback: (String, String?, PPCheckInResult?) -> Unit)

    /**
     * These IDs are the callBackId values accepted by addCheckInCallback.
     */
    companion object {
        const val CALLBACK_ID_GEO = "geo"
        const val CALLBACK_ID_BEACON = "beacon"
    }

}
