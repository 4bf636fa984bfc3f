/*
 * Base receiver that pulls a PPGEOResult out of the broadcast and hands it to the subclass's
 * onGeoEvent. It then writes the returned continue flag into the result extras, where later
 * receivers of an ordered broadcast can read it.
 */
package jp.co.evvetro.ppsdk.geo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import java.io.Serializable

/**
 * ユーザ入退場イベント受信用のBroadcastReceiverを継承したイベント処理用クラス。
 */
abstract class PPGEOReceiver : BroadcastReceiver() {

    /* 入退場イベントを受けた際の処理です。
     *  (本メソットは各アプリによるインプリが必須となります。)
     *  context: intent発行元のcontextが渡ります。
     *  geoInfo: 入退場イベント情報が渡ります。
     *  戻り値: イベント処理を継続するかどうかのフラグです。
     */
    abstract fun onGeoEvent(context: Context, geoInfo: PPGEOResult): Boolean;

    override fun onReceive(context: Context, intent: Intent?) {
        intent.toString()
        if (intent == null) return

        val geoResult: PPGEOResult?
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geoResult = intent.getSerializableExtra("intent_key_geo_result", PPGEOResult::class.java)
        } else {
            @Suppress("DEPRECATION")
            geoResult = intent.getSerializableExtra("intent_key_geo_result") as PPGEOResult
        }

        var shouldContinue: Boolean = true

        // An exception from onGeoEvent, or from the !! on a null result, is caught, and the flag
        // becomes true.
        try {
            shouldContinue = onGeoEvent(context, geoResult!!)
        } catch(e: Exception) {
            e.message
            shouldContinue = true
        }

        // Passing true creates the extras Bundle if none exists, so putBoolean always has a
        // target.
        val extras = getResultExtras(/* makeMap */ true)
        extras.putBoolean("intent_key_event_continue_flag", shouldContinue)
        setResultExtras(extras)
    }

}
