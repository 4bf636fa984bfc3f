package jp.co.evvetro.ppsdk.core.logdb;

import android.content.Context;

import java.util.ArrayList;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBEntity;

/**
 * 内部イベントログを管理する DB のアクセサーです。
 *
 * @property context    アプリケーションコンテキストを表します。
 */
public final class LogDBAccessor implements PP3CLogDBAccessorIF {

    /**
     * This is the shared monitor that InsertLogTask synchronizes on to serialize its writes.
     */
    public static final Object lock = new Object();

    /**
     * アクセサーオブジェクトのコンストラクタです。
     *
     * @param context アプリケーションコンテキストを渡します。
     */
    public LogDBAccessor(Context context) {
        this.context = context;
    }

    public final Context context;

    /**
     * 指定された日付のログリストを削除します。
     *
     * @param time 削除対象の日時 (UTC)
     * @return デリート成功の場合 `true`, 失敗の場合 `false` を返します
     */
    @Override
    public boolean deleteLogListBeforeTime(String time) {
        DeleteLogTask task = new DeleteLogTask(this, time);
        Object result = task.runWithRetry();
        // Any result that is not a Boolean, including null, is reported as false.
        return (result instanceof Boolean) ? (Boolean) result : false;
    }

    /**
     * 指定された id リストに含まれるログを削除します。
     *
     * @param idList id のリストを表します。
     * @return デリート成功の場合 `true`, 失敗の場合 `false` を返します
     */
    @Override
    public boolean deleteLogListByIDList(ArrayList<Long> idList) {
        DeleteLogsTask task = new DeleteLogsTask(this, idList);
        Object result = task.runWithRetry();
        return (result instanceof Boolean) ? (Boolean) result : false;
    }

    /**
     * 指定されたログタイプを含むログがDBに含まれるかどうかを返します。
     *
     * @param logType ログタイプを文字列で表します。
     * @return ログが存在する場合は `true`, 存在しない場合は `false` を返します
     */
    @Override
    public boolean existLogType(String logType) {
        QueryLogsByKeyTask task = new QueryLogsByKeyTask(this, logType);
        ArrayList<PP3CLogDBEntity> result = (ArrayList<PP3CLogDBEntity>) task.runWithRetry();
        if (result != null && result.size() > 0) {
            // The value from getLog is discarded; only whether a row exists decides the result.
            result.get(0).getLog();
        }
        // A null result and an empty list both mean the log type is absent.
        return result != null && result.size() > 0;
    }

    /**
     * 指定された ID 以降のログリストを指定された件数だけ取得します。
     *
     * @param startPPC3ID 取得したいログの最初の ID を表します。
     * @param maxCount 取得したいログの件数を表します。
     */
    @Override
    public ArrayList<PP3CLogDBEntity> getLogList(Boolean userStatus2Only, Long startPPC3ID, int maxCount) {
        QueryLogsTask task = new QueryLogsTask(userStatus2Only, startPPC3ID, maxCount, this);
        // The unchecked cast passes through whatever runWithRetry returns, so the caller may receive
        // null.
        return (ArrayList<PP3CLogDBEntity>) task.runWithRetry();
    }

    /**
     * ログの件数を取得します。
     *
     * @return ログの件数をかえします。
     */
    @Override
    public Integer countLogData() {
        CountLogsTask task = new CountLogsTask(this);
        Object result = task.runWithRetry();
        // Any result that is not an Integer yields null, not 0, so callers must check for null.
        return (result instanceof Integer) ? (Integer) result : null;
    }

    /**
     * 指定されたログタイプ・送信タイミング・ログメッセージを DB に登録します。
     *
     * @param logType ログタイプを表します。
     * @param logData ログの内容を表す文字列を指定します。
     * @param immediate ログを最優先に送信したい場合は `true` を指定します。
     * @return 挿入した行ID、失敗の場合は -1 を返します。
     */
    @Override
    public long registerLog(String logType, String logData, boolean immediate) {
        InsertLogTask task = new InsertLogTask(this, logType, immediate, logData);
        Object result = task.runWithRetry();
        // Only a Long counts as a row id; any other result, including an Integer -1, becomes -1L.
        Long id = (result instanceof Long) ? (Long) result : null;
        return (id != null) ? id.longValue() : -1L;
    }
}
