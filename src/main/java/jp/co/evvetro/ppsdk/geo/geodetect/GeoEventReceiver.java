/*
 * Broadcast receiver that hands an app's reply back to a waiting geo-side thread. onReceive keeps
 * the intent extras in lastExtras, folds in the continue flag taken from the broadcast's result
 * extras, and then releases readyLatch so the waiter can read lastExtras.
 */
package jp.co.evvetro.ppsdk.geo.geodetect;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.CountDownLatch;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF;

/**
 * アプリからのジオイベント処理コールバックを受信します。
 */
public final class GeoEventReceiver extends BroadcastReceiver {
    public final PP3CSDKContextIF sdkContext;

    /** 実行完了を示すロック */
    @NonNull public final CountDownLatch readyLatch;
    /** IntentExtras退避先 */
    @Nullable public Bundle lastExtras;

    public GeoEventReceiver(@NonNull PP3CSDKContextIF sdkContext) {
        super();
        Intrinsics.checkNotNullParameter(sdkContext, "sdkContext");
        this.sdkContext = sdkContext;
        // A count of one means the first onReceive releases the latch; later broadcasts still
        // overwrite lastExtras, but the latch stays at zero.
        this.readyLatch = new CountDownLatch(1);
    }

    @Override
    public final void onReceive(@NonNull Context context, @NonNull Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        try {
            Thread.currentThread().getName();
            this.sdkContext.getDebugLogGenerator().generateDebugLog("debug",
                    "アプリジオイベント処理コールバック(アプリ→ジオLib)",
                    null);

            // When the intent has no extras, lastExtras becomes null and no flag is recorded, but
            // the latch is still counted down below.
            this.lastExtras = intent.getExtras();
            // コールバック元に返却するResultExtraData内の後続処理継続可否フラグを受け取って、次処理に連携
            if (null != this.lastExtras) {
                // getResultExtras(true) creates an empty bundle if none exists, so the default of
                // true applies whenever no earlier receiver set the flag.
                this.lastExtras.putBoolean("intent_key_event_continue_flag",
                        this.getResultExtras(true).getBoolean("intent_key_event_continue_flag", true)
                );
            }
            this.readyLatch.countDown();
        } catch (Exception e) {
            //エラーログ生成は行わず
            e.getMessage();
        }
    }
}
