/*
 * Background task that removes stale geo state rows at most once every 24 hours. doTask runs only
 * while the resource manager's geoUpdating flag is set and compares the current time with the last
 * run time kept in shared preferences. It then asks the geo DB to delete out-state data older than
 * one year and records the new run time. It returns 1 on every path.
 */
package jp.co.evvetro.ppsdk.geo.l2.georesource;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoContextIF;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF;

/**
 * ジオステート削除タスク
 */
public final class DeleteGeoStateTask extends PP3CBaseTask {

    public final PP3CSDKContextIF sdkContext;
    public final PP3GGeoContextIF geoContext;
    public final Object lock;

    /**
     * コンストラクタ
     * @param sdkContext SDKコンテキスト
     * @param geoContext Geoコンテキスト
     */
    public DeleteGeoStateTask(PP3CSDKContextIF sdkContext, PP3GGeoContextIF geoContext) {
        super("PP3GGeoResourceManager_DeleteGeoStateTask");
        Intrinsics.checkNotNullParameter("PP3GGeoResourceManager_DeleteGeoStateTask", "taskId");
        Intrinsics.checkNotNullParameter(sdkContext, "sdkContext");
        Intrinsics.checkNotNullParameter(geoContext, "geoContext");
        this.sdkContext = sdkContext;
        this.geoContext = geoContext;
        this.lock = new Object();
    }

    /**
     * タスク実行処理
     * @param context コンテキスト
     * @return Integer
     */
    @Override
    public final int doTask(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // When geo updating is off the task returns at once without touching the stored time, so
        // the next run checks again.
        if (!GeoResourceManager.geoUpdating) {
            return 1;
        }

        synchronized (this.lock) {
            // 現在日時
            Date nowTime = new Date();

            // 最終実行時間を取得
            long lastDeleteTime = this.sdkContext.getSharePreferenceAccessor().getLong("geo_delete_outstate_last_time", 0L);
            // 現在時刻
            long now = nowTime.getTime();
            // 24時間の時間間隔(インターバル)
            long interval = 86400000L;

            // The interval is checked only when a previous run time exists and lies in the past. A
            // stored 0, or a time ahead of the clock, lets deletion run immediately.
            if (0L != lastDeleteTime && now > lastDeleteTime) {
                // 時間間隔
                long uptime = now - lastDeleteTime;
                // Example: a last run at 1,000,000 ms makes the next allowed run 87,400,000 ms, so
                // a call at 50,000,000 ms stops here.
                long intervalTime = lastDeleteTime + interval;

                // インターバル内の場合は処理中断
                if (intervalTime > now) {
                    // デバッグログ生成
                    this.sdkContext.getDebugLogGenerator().generateDebugLog(
                        "debug",
                        "ジオステータス削除タスク 中断(インターバル内[" + uptime + " < " + interval + "])",
                        null
                    );
                    return 1;
                }
            }

            // 現在日時より、一年前の日付を取得。
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // The cutoff is exactly one calendar year before now. It is formatted in UTC with
            // millisecond precision as the string the DB accessor receives.
            cal.add(Calendar.YEAR, -1);

            // 日付フォーマット変換
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // ジオDBより、Stateデータ削除
            PP3GGeoDBAccessorIF geoDBAccessorIF = this.geoContext.getGeoDBAccessor();
            // The run time saved afterwards is the one read at the start of this run, and it is
            // stored without checking any result of this delete call.
            geoDBAccessorIF.deleteGeoStateDataUnnecessaryOutState(dateFormat.format(cal.getTime()));

            // 再インターバル用に時間を更新
            this.sdkContext.getSharePreferenceAccessor().putLong("geo_delete_outstate_last_time", now);
            return 1;
        }
    }
}
