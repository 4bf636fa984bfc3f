/*
 * Periodic task that rebuilds the geo registrations through GeoDetectManager.updateGeo, but only
 * when geo is enabled and the last rebuild is older than a remotely configured interval. The time
 * of the last rebuild is kept in the given SharedPreferences under "regist_task_last_time", so
 * successive runs share it across process restarts.
 */
package jp.co.evvetro.ppsdk.geo.geodetect;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.Date;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoContextIF;

/**
 * 定期ジオタグデータ再登録タスク
 * デフォルト24時間でジオブロック作り直し
 */
public final class ResetGeoDetectTask extends PP3CBaseTask {
    public final GeoDetectManager geoDetectManager;
    public final PP3CSDKContextIF sdkContext;
    public final PP3GGeoContextIF geoContext;
    public final SharedPreferences geoPreference;

    public ResetGeoDetectTask(
            @NonNull GeoDetectManager geoDetectManager,
            @NonNull PP3CSDKContextIF sdkContext,
            @NonNull PP3GGeoContextIF geoContext,
            @NonNull SharedPreferences geoPreference) {

        // The same literal id is passed to the base class and then null-checked, so changing it
        // means editing both places.
        super("PP3GGeoDetectManager_ResetGeoDetectTask");
        Intrinsics.checkNotNullParameter(geoDetectManager, "geoDetectManager");
        Intrinsics.checkNotNullParameter("PP3GGeoDetectManager_ResetGeoDetectTask", "taskId");
        Intrinsics.checkNotNullParameter(sdkContext, "sdkContext");
        Intrinsics.checkNotNullParameter(geoContext, "geoContext");
        Intrinsics.checkNotNullParameter(geoPreference, "geoPreference");
        this.geoDetectManager = geoDetectManager;
        this.sdkContext = sdkContext;
        this.geoContext = geoContext;
        this.geoPreference = geoPreference;
    }

    @Override
    public final int doTask(@NonNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            this.sdkContext.getDebugLogGenerator().generateDebugLog("debug",
                    "定期的ジオ再登録タスク 開始",
                    null);

            // This is a static flag on GeoDetectManager, not state of this instance, so every task
            // sees the same value.
            if (!GeoDetectManager.geoEnabled) {
                this.sdkContext.getDebugLogGenerator().generateDebugLog("debug",
                        "定期的ジオ再登録タスク 中断(ステータス)",
                        null);
                return 1;
            }

            // 最終登録時刻を取得
            long lastRegiTime = geoPreference.getLong("regist_task_last_time", 0L);
            long nowTime = (new Date()).getTime();

            if (0L != lastRegiTime) {
                Integer intervalSec = sdkContext.getRemoteConfigAccessor().getValue(
                        "debug.region_register_interval", Integer.TYPE, 24 * 60 * 60);
                if (null == intervalSec) {
                    intervalSec = 24 * 60 * 60;
                }
                long betweenLastTime = nowTime - lastRegiTime;
                // For example, an interval of 86400 gives 86,400,000 ms; a last time of 1,000,000
                // and a current time of 50,000,000 give 49,000,000, which is below the limit, so
                // the run is skipped.
                long intervalMSec = intervalSec * 1000L;

                // When the clock reads at or before the stored time, for example after the clock
                // was set back, this skip does not apply and the rebuild runs.
                if (nowTime > lastRegiTime && betweenLastTime < intervalMSec) {
                    //サイクル内の場合は処理終了
                    this.sdkContext.getDebugLogGenerator().generateDebugLog("debug",
                            "定期的ジオ再登録タスク 中断(インターバル内[" + betweenLastTime + " < " + intervalMSec + "])",
                            null);
                    return 1;
                }
            }

            // ブロックを作り直す
            this.geoDetectManager.updateGeo(null);
            // 処理時刻を更新
            geoPreference.edit().putLong("regist_task_last_time", nowTime).apply();

            this.sdkContext.getDebugLogGenerator().generateDebugLog("debug",
                    "定期的ジオ再登録タスク 終了",
                    null);
        } catch (Exception e) {
            //エラーログ生成は行わず
            e.getMessage();
        }
        // Every path, including skips and caught exceptions, returns 1.
        return 1;
    }
}
