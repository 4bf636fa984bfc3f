/*
 * Reads up to 10000 tn_location rows, newest first, as PP3CLocationDBEntity objects through
 * TnLocationDao, using the logger legacy database helper from LocationDbHelper.FACTORY. The helper
 * is opened readable on each call and closed in finally on every path. A helper that can't be
 * opened yields an empty list.
 */
package jp.co.evvetro.ppsdk.core.logdb;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity;
import jp.co.evvetro.ppsdk.core.logdb.dao.TnLocationDao;
import jp.co.evvetro.ppsdk.core.storage.logdb.helper.LocationDbHelper;

/**
 * TnLocation の読み込みタスクです。
 *
 * @property limit 読出上限件数
 */
public final class LoadTnLocationTask extends RetryableDbTask {

    public final LogDbContext context;
    public final int limit;

    /**
     * 新しい読込タスクを作成します。
     *
     * @param context ログにアクセスしているコンテキストを指定
     */
    public LoadTnLocationTask(LogDbContext context) {
        this.context = context;
        this.limit = 10000;
    }

    @Override
    public final Object execute() {
        ArrayList<PP3CLocationDBEntity> retArray = new ArrayList<>();
        SQLiteOpenHelper helper = null;
        try {
            //  get locdb helper
            helper = LocationDbHelper.FACTORY.openLoggerLegacyDb(context.context);
            if (helper == null) {
                // The element type is erased at runtime, so the caller receives an empty ArrayList
                // just as when no rows match.
                return new ArrayList<String>();
            }
            SQLiteDatabase db = helper.getReadableDatabase();

            TnLocationDao dao = new TnLocationDao(db);
            retArray = dao.selectLatest(limit);
        } catch (Exception e) {
            throw e;
        } finally {
            if (helper != null) {
                helper.close();
            }
        }
        return retArray;
    }
}
