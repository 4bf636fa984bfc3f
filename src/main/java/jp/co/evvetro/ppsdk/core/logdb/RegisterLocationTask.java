/*
 * Inserts one location entity through LocationDataDao2.insert on a writable database, holding the
 * shared location lock while the helper is open. The insert result goes back to
 * LocationDbAccessor.registerLocation, which keeps it only if it is a Long and otherwise reports
 * -1L.
 */
package jp.co.evvetro.ppsdk.core.logdb;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity;
import jp.co.evvetro.ppsdk.core.logdb.dao.LocationDataDao2;
import jp.co.evvetro.ppsdk.core.storage.logdb.helper.LocationDbHelper;

import kotlin.jvm.internal.Intrinsics;

public final class RegisterLocationTask extends RetryableDbTask {
    public final LocationDbAccessor accessor;
    public final PP3CLocationDBEntity location;

    public RegisterLocationTask(LocationDbAccessor accessor, PP3CLocationDBEntity location) {
        super();
        this.accessor = accessor;
        this.location = location;
    }

    @Override
    public final Object execute() {
        LocationDbAccessor receiver = this.accessor;
        PP3CLocationDBEntity location = this.location;
        synchronized (LocationDbAccessor.LOCK) {
            SQLiteOpenHelper helper = null;
            try {
                try {
                    helper = LocationDbHelper.FACTORY.openLocationDb(receiver.context);
                    if (helper == null) {
                        // This literal is boxed as an Integer, not a Long. The accessor's Long
                        // check fails and it returns -1L anyway, so the outcome is the same.
                        return -1;
                    }
                    SQLiteDatabase db = helper.getWritableDatabase();
                    Intrinsics.checkNotNull(db);
                    // Any exception from insert passes through the catch below to runWithRetry; a
                    // retry runs the insert again on a freshly opened helper.
                    return new LocationDataDao2(db).insert(location);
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
