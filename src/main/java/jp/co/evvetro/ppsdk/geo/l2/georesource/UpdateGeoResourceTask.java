/*
 * Scheduled task that runs the geo resource update at most once per configured interval. doTask
 * stops while the manager's geoUpdating flag is off and compares the last successful update time
 * kept in shared preferences with an interval from remote config. It then calls updateGeoResource
 * with completion callbacks enabled and saves the new time only on success. It returns 1 whether
 * it ran, skipped or threw.
 */
package jp.co.evvetro.ppsdk.geo.l2.georesource;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import java.util.Date;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoContextIF;

/**
 * ジオリソース更新タスク
 */
public final class UpdateGeoResourceTask extends PP3CBaseTask {

    public final PP3CSDKContextIF sdkContext;
    public final PP3GGeoContextIF geoContext;

    /**
     * コンストラクタ
     * @param sdkContext SDKコンテキスト
     * @param geoContext GEOコンテキスト
     */
    public UpdateGeoResourceTask(PP3CSDKContextIF sdkContext, PP3GGeoContextIF geoContext) {
        super("PP3GGeoResourceManager_UpdateGeoResourceTask");
        Intrinsics.checkNotNullParameter("PP3GGeoResourceManager_UpdateGeoResourceTask", "taskId");
        Intrinsics.checkNotNullParameter(sdkContext, "sdkContext");
        Intrinsics.checkNotNullParameter(geoContext, "geoContext");
        this.sdkContext = sdkContext;
        this.geoContext = geoContext;
    }

    /**
     * タスク実行処理
     * @param context コンテキスト
     * @return Integer
     */
    @Override
    public final int doTask(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            // デバッグログ生成
            this.sdkContext.getDebugLogGenerator().generateDebugLog("debug", "ジオリソース更新タスク 開始", null);

            // ジオアップデートステート
            if (!GeoResourceManager.geoUpdating) {
                // デバッグログ
                this.sdkContext.getDebugLogGenerator().generateDebugLog("debug", "ジオリソース更新タスク 中断(ステータス)", null);
                return 1;
            }

            // 現在日時
            Date nowTime = new Date();

            // 現在時刻
            long now = nowTime.getTime();

            // 最終更新日取得
            long lastUpdateTime = this.sdkContext.getSharePreferenceAccessor().getLong("geo_update_resource_last_time", 0L);
            // With no stored time, or a stored time not before now, the interval check is skipped
            // and the update runs immediately.
            if (0L != lastUpdateTime && now > lastUpdateTime) {
                // The default interval is 86400 seconds. A remote config value, when present,
                // replaces it and is also in seconds.
                int interval = 86400;
                // サーバコンフィグより、設定インターバルを取得
                Object val = this.sdkContext.getRemoteConfigAccessor().getValue("debug.geo_resource_update_interval", Integer.TYPE, Integer.valueOf(interval));
                if (val != null) {
                    interval = Integer.valueOf(((Integer)val).intValue());
                }

                // 時間間隔
                long uptime = now - lastUpdateTime;
                // Multiplying by 1000L makes the product a long, so a large configured interval
                // does not overflow int. Example: a last update at 10,000 ms with an interval of
                // 60 allows the next run from 70,000 ms.
                long intervalTime = lastUpdateTime + (interval * 1000L);

                // インターバル内の場合は処理中断
                if(intervalTime > now) {
                    // デバッグログ生成
                    this.sdkContext.getDebugLogGenerator().generateDebugLog("debug", "ジオリソース更新タスク 中断(インターバル内[" + uptime + " < " + (interval * 1000L) + "])", null);
                    return 1;
                }
            }

            // インターバル外の場合アップデート処理を実行
            boolean result = GeoResourceUpdater.updateGeoResource(this.sdkContext, this.geoContext, true);

            // A failed update leaves the stored time unchanged, so the next run retries without
            // waiting for the interval.
            if(result) {
                // 再インターバル用に時間を更新
                this.sdkContext.getSharePreferenceAccessor().putLong("geo_update_resource_last_time", now);
            }
            // デバッグログ生成
            this.sdkContext.getDebugLogGenerator().generateDebugLog("debug", "ジオリソース更新タスク 終了", null);
        } catch (Exception e) {
            // 例外発生時もタスクは成功扱いで終了
        }
        // Exceptions from the update, including checked ones rethrown by the updater, are
        // swallowed above, and the task still reports 1.
        return 1;
    }
}
