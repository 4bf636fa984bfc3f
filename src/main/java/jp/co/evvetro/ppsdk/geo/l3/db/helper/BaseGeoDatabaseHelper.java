/*
 * Shared base for the geo database helper: fixes the database file under the app's files directory
 * and the schema version that decides upgrades.
 */
package jp.co.evvetro.ppsdk.geo.l3.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class BaseGeoDatabaseHelper extends SQLiteOpenHelper {
    private static final int VERSION_UPDATE_S3FILEPATH = 2;
    /**
     * Value 2 is the schema that has update_flag in geo_s3file_path; raising it makes
     * SQLiteOpenHelper call onUpgrade on existing files.
     */
    protected static final int DATABASE_VERSION = VERSION_UPDATE_S3FILEPATH;
    public static final int INIT_MARKER;

    static {
        INIT_MARKER = 0;
    }

    public BaseGeoDatabaseHelper(Context context) {
        super(context, context.getFilesDir() + "/ppsdk3/db/geo.ppdb", null, DATABASE_VERSION);
    }
}
