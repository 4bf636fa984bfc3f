/*
 * Deletes location rows whose ids are in the given list, for
 * LocationDbAccessor.deleteLocationListByIDList. It opens a writable database under the shared
 * location lock, makes one deleteByIds call, and closes the helper in the finally block whether or
 * not the delete throws.
 */
package jp.co.evvetro.ppsdk.core.logdb;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import jp.co.evvetro.ppsdk.core.logdb.dao.LocationDataDao2;
import jp.co.evvetro.ppsdk.core.storage.logdb.helper.LocationDbHelper;

import kotlin.jvm.internal.Intrinsics;

public final class DeleteLocationsTask extends RetryableDbTask {
    public final LocationDbAccessor accessor;
    /**
     * Raw list of ids. The accessor rejects a null list before this task is built, and the
     * contents are passed to the DAO as they are.
     */
    public final ArrayList ids;

    public DeleteLocationsTask(LocationDbAccessor accessor, ArrayList ids) {
        super();
        this.accessor = accessor;
        this.ids = ids;
    }

    @Override
    public final Object execute() {
        LocationDbAccessor receiver = this.accessor;
        ArrayList ids = this.ids;
        synchronized (LocationDbAccessor.LOCK) {
            SQLiteOpenHelper helper = null;
            try {
                try {
                    helper = LocationDbHelper.FACTORY.openLocationDb(receiver.context);
                    if (helper == null) {
                        // Like a null from a retry that gave up, false here makes the accessor
                        // report failure.
                        return false;
                    }
                    SQLiteDatabase db = helper.getWritableDatabase();
                    Intrinsics.checkNotNull(db);
                    new LocationDataDao2(db).deleteByIds(ids);
                    // true only means that deleteByIds returned without throwing; the number of
                    // rows removed is not checked.
                    return true;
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
