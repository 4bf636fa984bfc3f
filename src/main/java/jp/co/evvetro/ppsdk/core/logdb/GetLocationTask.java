/*
 * Looks up one location row by id through LocationDataDao2.findById, under the shared location
 * lock, opening and closing a readable helper on each run. LocationDbAccessor.getLocation keeps
 * the result only when it is a PP3CLocationDBEntity, so a missing helper, a failed retry and any
 * other result type all come back as null.
 */
package jp.co.evvetro.ppsdk.core.logdb;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.evvetro.ppsdk.core.logdb.dao.LocationDataDao2;
import jp.co.evvetro.ppsdk.core.storage.logdb.helper.LocationDbHelper;

import kotlin.jvm.internal.Intrinsics;

public final class GetLocationTask extends RetryableDbTask {
    public final LocationDbAccessor accessor;
    public final long id;

    public GetLocationTask(LocationDbAccessor accessor, long id) {
        super();
        this.accessor = accessor;
        this.id = id;
    }

    @Override
    public final Object execute() {
        LocationDbAccessor receiver = this.accessor;
        long id = this.id;
        synchronized (LocationDbAccessor.LOCK) {
            SQLiteOpenHelper helper = null;
            try {
                try {
                    helper = LocationDbHelper.FACTORY.openLocationDb(receiver.context);
                    if (helper == null) {
                        return null;
                    }
                    SQLiteDatabase db = helper.getReadableDatabase();
                    Intrinsics.checkNotNull(db);
                    // The id is forwarded as given; whatever findById returns for an unknown id
                    // decides what the caller sees.
                    return new LocationDataDao2(db).findById(id);
                } catch (Exception e) {
                    throw e;
                }
            } finally {
                if (helper != null) {
                    helper.close();
                }
            }
        }
    }
}
