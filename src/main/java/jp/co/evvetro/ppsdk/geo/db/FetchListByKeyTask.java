package jp.co.evvetro.ppsdk.geo.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoS3FilePathDao;
import jp.co.evvetro.ppsdk.geo.l3.db.helper.GeoDatabaseHelper;

/**
 * Reads file path rows whose path sorts after the key, in path order, capped at count, under the
 * shared database lock; returns null when no helper can be created.
 */
public final class FetchListByKeyTask extends DbRetryOperation {

    public final GeoDBAccessor manager;

    public final String key;

    public final int count;

    public FetchListByKeyTask(GeoDBAccessor manager, String key, int count) {
        this.manager = manager;
        this.key = key;
        this.count = count;
    }

    @Override
    public final Object execute() {
        GeoDBAccessor geoDBAccessor = this.manager;
        String searchKey = this.key;
        int maxCount = this.count;
        // Every task in this package synchronizes on the same lock, so reads and writes from
        // different threads never overlap.
        synchronized (GeoDBAccessor.LOCK) {
            SQLiteOpenHelper helper = GeoDatabaseHelper.PROVIDER.getDatabase(geoDBAccessor.context);
            if (helper == null) {
                return null;
            }
            try {
                SQLiteDatabase readableDatabase = helper.getReadableDatabase();
                ArrayList result = new GeoS3FilePathDao(readableDatabase).findAfterPath(searchKey, maxCount);
                return result;
            } finally {
                // Closed in finally so a failed query still releases the helper before the lock is
                // released.
                helper.close();
            }
        }
    }
}
