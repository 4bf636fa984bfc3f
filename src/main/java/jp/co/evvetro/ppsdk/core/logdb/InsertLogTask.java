/*
 * Inserts one row into the log_data table with the log type, text, immediate flag and a UTC
 * creation timestamp, holding the static lock that LogDBAccessor exposes. It opens a helper
 * through LogDbHelper.FACTORY on each call and closes it in finally. It returns the new row ID as
 * a Long, or -1 when no helper can be opened.
 */
package jp.co.evvetro.ppsdk.core.logdb;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.evvetro.ppsdk.core.storage.logdb.helper.LogDbHelper;

/**
 * ログレコードの登録タスクです。
 *
 * @property accessor アクセサー
 * @property logType 追加したいログのタイプ
 * @property immediate 即時送信するかどうか
 * @property logData 追加したいログメッセージ
 */
public final class InsertLogTask extends RetryableDbTask {
    public final LogDBAccessor accessor;
    public final String logType;
    public final boolean immediate;
    public final String logData;

    /**
     * 新しい登録タスクを作成します。
     *
     * @param accessor ログにアクセスしているアクセサーを指定
     * @param logType 追加したいログのタイプを指定
     * @param immediate ログをすぐに送信する場合はtrue
     * @param logData 追加したいログメッセージを指定
     */
    public InsertLogTask(LogDBAccessor accessor, String logType, boolean immediate, String logData) {
        this.accessor = accessor;
        this.logType = logType;
        this.immediate = immediate;
        this.logData = logData;
    }

    @Override
    public final Object execute() {
        // Holding LogDBAccessor.lock makes this insert wait for, and block, any other code
        // synchronized on the same object.
        synchronized (LogDBAccessor.lock) {
            SQLiteOpenHelper helper = null;
            try {
                helper = LogDbHelper.FACTORY.openLogDb(accessor.context);
                if (helper == null) {
                    // This -1 is boxed as an Integer, not a Long, so LogDBAccessor.registerLog
                    // finds it fails its Long check and still returns -1L.
                    return -1;
                }
                SQLiteDatabase db = helper.getWritableDatabase();
                ContentValues values = new ContentValues();
                // The pattern keeps milliseconds, Locale.US keeps the digits ASCII, and the UTC
                // zone makes the text independent of the device time zone.
                DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                String created = format.format(new Date());
                values.put("log_type", logType);
                values.put("log", logData);
                values.put("immediate", Boolean.valueOf(immediate));
                values.put("created", created);

                // 同じ書式で UTC の現在日時を取り直して created を上書きします
                String formatTemplate = "yyyy/MM/dd HH:mm:ss.SSS";
                String createdAgain;
                if (TextUtils.isEmpty(formatTemplate)) {
                    createdAgain = null;
                } else {
                    DateFormat templateFormat = new SimpleDateFormat(formatTemplate, Locale.US);
                    templateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    createdAgain = templateFormat.format(new Date());
                }
                values.put("created", createdAgain);
                // SQLiteDatabase.insert returns the new row ID, or -1 when the insert fails.
                return db.insert("log_data", null, values);
            } finally {
                // Closing in finally releases the helper on every path, including a thrown
                // exception.
                if (helper != null) {
                    helper.close();
                }
            }
        }
    }
}
