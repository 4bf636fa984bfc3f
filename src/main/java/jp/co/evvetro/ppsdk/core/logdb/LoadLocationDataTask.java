/*
 * Reads up to limit location strings, newest first, from the legacy location database through
 * LocationDataDao. It opens a readable helper on each call and closes it in finally. When the
 * helper can't be opened it returns an empty list, and any query exception propagates after the
 * helper is closed.
 */
package jp.co.evvetro.ppsdk.core.logdb;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import jp.co.evvetro.ppsdk.core.logdb.dao.LocationDataDao;
import jp.co.evvetro.ppsdk.core.storage.logdb.helper.LocationDbHelper;

/**
 * LocationData の読み込みタスクです。
 *
 * @property limit 読出上限件数
 */
public final class LoadLocationDataTask extends RetryableDbTask {
    public final LogDbContext context;
    public final int limit;

    /**
     * 新しい読込タスクを作成します。
     *
     * @param context ログにアクセスしているコンテキストを指定
     */
    public LoadLocationDataTask(LogDbContext context) {
        this.context = context;
        // Fixed at 10000 rows, because no constructor takes another limit.
        this.limit = 10000;
    }

    @Override
    public final Object execute() {
        ArrayList<String> retArray = new ArrayList<>();
        SQLiteOpenHelper helper = null;
        try {
            //  get locdb helper
            helper = LocationDbHelper.FACTORY.openLegacyLocationDb(context.context);
            if (helper == null) {
                return new ArrayList<String>();
            }
            SQLiteDatabase db = helper.getReadableDatabase();

            LocationDataDao dao = new LocationDataDao(db);
            retArray = dao.selectLatest(limit);
        } catch (Exception e) {
            // The exception is rethrown unchanged, and finally still closes the helper before it
            // leaves.
            throw e;
        } finally {
            if (helper != null) {
                helper.close();
            }
        }
        return retArray;
    }
}
