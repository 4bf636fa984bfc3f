package jp.co.evvetro.ppsdk.geo.l3.db.helper;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import java.io.File;

public final class GeoDatabaseProvider {

    /**
     * Synchronized so concurrent callers do not race on creating the folder; each call builds a
     * new helper, or returns null if the folder cannot be made.
     */
    public final synchronized GeoDatabaseHelper getDatabase(Context context) {
        // Reading the field runs the base class's static initializer
        int initMarker = BaseGeoDatabaseHelper.INIT_MARKER;
        // Must resolve to the same path BaseGeoDatabaseHelper opens, or the folder made here is
        // not the one SQLite writes into.
        File parentFile = new File(context.getFilesDir() + "/ppsdk3/db/geo.ppdb").getParentFile();
        Intrinsics.checkNotNull(parentFile);
        // A new helper is returned only when the database folder exists or could be created
        if (parentFile.exists() || parentFile.mkdirs()) {
            return new GeoDatabaseHelper(context);
        }
        return null;
    }
}
