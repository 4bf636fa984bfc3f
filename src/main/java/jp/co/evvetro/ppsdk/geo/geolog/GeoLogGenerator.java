/*
 * Turns one geo detection result into log records, writing one JSON record per geo tag into the
 * SDK log database. generateGeoLog works under a per-instance lock and returns without writing
 * when the geo state accessor reports geo evaluation off. Otherwise it picks one event time and
 * one geo dwell time for the whole result and calls generateGeoTagLog for each tag with those
 * shared values. Each record nests the geo, the tag and the callback-continue flag under common
 * type, time and log index fields.
 */
package jp.co.evvetro.ppsdk.geo.geolog;

import kotlin.jvm.internal.Intrinsics;

import android.os.HandlerThread;

import java.util.Date;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF;
import jp.co.evvetro.ppsdk.geo.PPGEOEvent;
import jp.co.evvetro.ppsdk.geo.PPGEOResult;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoContextIF;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoLogGeneratorIF;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ジオログジェネレータ
 */
public final class GeoLogGenerator implements PP3GGeoLogGeneratorIF {

    public final PP3CSDKContextIF sdkContext;
    public final PP3GGeoContextIF geoContext;
    /**
     * Per-instance monitor: it serializes generateGeoLog calls on this generator only, so two
     * generators built on the same contexts do not exclude each other.
     */
    public final Object lock;

    /**
     * コンストラクタ
     * @param sdkContext SDKコンテキスト
     */
    public GeoLogGenerator(PP3CSDKContextIF sdkContext, PP3GGeoContextIF geoContext) {
        Intrinsics.checkNotNullParameter(sdkContext, "sdkContext");
        Intrinsics.checkNotNullParameter(geoContext, "geoContext");
        this.sdkContext = sdkContext;
        this.geoContext = geoContext;
        this.lock = new Object();
    }

    /**
     * ジオログ生成
     * @param geoDetectResult ジオ判定結果
     * @param isContinue コールバックコンティニュー有無
     */
    @Override
    public final void generateGeoLog(PPGEOResult geoDetectResult, boolean isContinue) throws JSONException {
        Intrinsics.checkNotNullParameter(geoDetectResult, "geoDetectResult");
        // The geo state check and every tag record of one result are produced while holding the
        // lock, so records of one result are not interleaved with another call on this instance.
        synchronized(this.lock) {
            // ジオ評価有効でない場合は処理中断
            if (!this.geoContext.getGeoStateAccessor().getGeoState()) {
                return;
            }

            // 発生時刻撮生成
            long nowTimeStamp = 0L;

            // ログ出力時刻を生成
            if (PPGEOEvent.AT == geoDetectResult.getGeoEvent()) {
                // ジオイベントがATの場合
                Date atTime = geoDetectResult.getGeoAtTime();
                // For AT the log time is the result's at-time. A null at-time gives 0, so the
                // record carries time 0 rather than the current clock.
                nowTimeStamp = atTime != null ? atTime.getTime() : 0L;
            } else if (PPGEOEvent.LEFT == geoDetectResult.getGeoEvent() || PPGEOEvent.INSIDE == geoDetectResult.getGeoEvent()) {
                // ジオイベントがexit or insideの場合
                Date lastTime = geoDetectResult.getGeoLastUpdateTime();
                // LEFT and INSIDE use the last update time instead, again falling back to 0 when
                // it is null. Any other event uses the current wall clock in milliseconds.
                nowTimeStamp = lastTime != null ? lastTime.getTime() : 0L;
            } else {
                // 上記以外
                nowTimeStamp = System.currentTimeMillis();
            }

            // Geo dwell is forced to 0 for AT and taken from the result for every other event. For
            // example, an INSIDE result with dwell 120000 logs 120000, while an AT result logs 0.
            long geoDwellTime = PPGEOEvent.AT != geoDetectResult.getGeoEvent() ? geoDetectResult.getGeoDwellTime() : 0L;

            // 全ジオタグ分のログを生成
            for(PPGEOResult.PPGEOTagResult geoTagDetectResult : geoDetectResult.getGeoTags()) {
                // Every tag receives the same time and geo dwell, and an empty tag list writes
                // nothing. A JSONException from one tag propagates out and stops the remaining
                // tags.
                this.generateGeoTagLog(geoDetectResult, geoTagDetectResult, nowTimeStamp, geoDwellTime, isContinue);
            }
        }
    }

    /**
     * ジオログ生成
     * @param geoDetectResult ジオ判定結果
     * @param geoTagDetectResult ジオ判定結果のジオタグ結果
     * @param timeStamp ログ出力時間
     * @param geoDwellTime ジオ滞留時間
     * @param isContinue コールバックコンティニュー有無
     */
    public final void generateGeoTagLog(
        PPGEOResult geoDetectResult,
        PPGEOResult.PPGEOTagResult geoTagDetectResult,
        long timeStamp,
        long geoDwellTime,
        boolean isContinue
     ) throws JSONException {
        // JSON作成
        JSONObject geoTagLogJSON = new JSONObject();
        // 共通項目
        geoTagLogJSON.put("type", "geo");                                                               // ログタイプ
        geoTagLogJSON.put("time", timeStamp);                                                           // ログ出力時間
        // The log index is read from shared preferences separately for each tag record.
        geoTagLogJSON.put("log_idx", this.sdkContext.getSharePreferenceAccessor().getLogIdx());         // ログインデックス
        // ジオ情報
        JSONObject geoJSON = new JSONObject();
        geoJSON.put("id", geoDetectResult.getGeoId());                                                  // ジオ設定識別ID
        geoJSON.put("name", geoDetectResult.getGeoName());                                              // ジオ名称
        geoJSON.put("event", geoDetectResult.getGeoEvent().getValue());                                 // ジオイベント種別
        geoJSON.put("dwell", geoDwellTime);                                                             // ジオ滞留時間
        geoTagLogJSON.put("geo", geoJSON);
        // ジオタグ情報
        JSONObject geoTagJSON = new JSONObject();
        geoTagJSON.put("id", geoTagDetectResult.getGeoTagId());                                         // ジオタグ識別ID
        geoTagJSON.put("name", geoTagDetectResult.getGeoTagName());                                     // ジオタグ名称
        geoTagJSON.put("event", geoTagDetectResult.getGeoTagEvent().getValue());                        // ジオタグイベント種別
        // Tag dwell follows the same rule as geo dwell but is decided by the tag's own event, so
        // an AT tag logs 0 even when the enclosing geo event is not AT.
        geoTagJSON.put("dwell", PPGEOEvent.AT == geoTagDetectResult.getGeoTagEvent() ? 0 : geoTagDetectResult.getGeoTagDwellTime());     // ジオタグ滞留時間
        geoTagLogJSON.put("geo_tag", geoTagJSON);
        // コールバック情報
        JSONObject cbJSON = new JSONObject();
        cbJSON.put("continue", isContinue);
        geoTagLogJSON.put("callback", cbJSON);

        // The record is stored as serialized JSON text under log type geo. A JSON failure throws
        // before this call, so no partial record is registered.
        this.sdkContext.getLogDBAccessor().registerLog("geo", geoTagLogJSON.toString(), false);
    }

    /**
     * ステート管理更新処理
     */
    @Override
    public final void updateState(HandlerThread sdkThread) {
        Intrinsics.checkNotNullParameter(sdkThread, "sdkThread");
    }
}
