/*
 * Creates and migrates the SQLite schema for geo data: seven tables that link geo records to file
 * paths, tags, notices and per-geo state, plus lookup indexes. onCreate builds the tables first
 * and then the indexes. onUpgrade patches only version 1 to 2. Any downgrade drops everything and
 * rebuilds through the same onCreate path, so downgraded data is lost. The static PROVIDER hands
 * out helper instances.
 */
package jp.co.evvetro.ppsdk.geo.l3.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class GeoDatabaseHelper extends BaseGeoDatabaseHelper {

    /**
     * One shared provider; its getDatabase returns a new helper on each call, or null when the
     * database folder cannot be created.
     */
    public static final GeoDatabaseProvider PROVIDER = new GeoDatabaseProvider();

    public GeoDatabaseHelper(Context context) {
        super(context);
    }

    /**
     * Creates tables only; the index statements in onCreate must run afterwards because they need
     * these tables to exist.
     */
    private void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE geo_data ( created TEXT NOT NULL, geo_id INTEGER PRIMARY KEY UNIQUE NOT NULL, geo_data TEXT NOT NULL  ); ");
        db.execSQL("CREATE TABLE geo_s3file_path ( _id INTEGER PRIMARY KEY AUTOINCREMENT, created TEXT NOT NULL, geo_s3_file_path TEXT NOT NULL, last_update_time TEXT NOT NULL, geo_mesh TEXT NOT NULL, update_flag INTEGER NOT NULL ); ");
        db.execSQL("CREATE TABLE geo_data_and_s3file ( _id INTEGER PRIMARY KEY AUTOINCREMENT, created TEXT NOT NULL, geo_s3_file_path_id TEXT NOT NULL, geo_id TEXT NOT NULL  ); ");
        db.execSQL("CREATE TABLE geo_tag_data ( created TEXT NOT NULL, geo_tag_id INTEGER PRIMARY KEY UNIQUE NOT NULL, geo_tag_name TEXT NOT NULL  ); ");
        db.execSQL("CREATE TABLE geo_tag_data_and_geo_data ( _id INTEGER PRIMARY KEY AUTOINCREMENT, created TEXT NOT NULL, geo_tag_id INTEGER NOT NULL, geo_id INTEGER NOT NULL  ); ");
        db.execSQL("CREATE TABLE geo_tag_data_and_notice_data ( _id INTEGER PRIMARY KEY AUTOINCREMENT, created TEXT NOT NULL, geo_tag_id INTEGER NOT NULL, notice_id INTEGER NOT NULL, event TEXT NOT NULL, inside_push_id INTEGER ); ");
        db.execSQL("CREATE TABLE geo_state ( created TEXT NOT NULL, geo_id INTEGER PRIMARY KEY NOT NULL,geo_state TEXT, geo_at_time TEXT, geo_left_time TEXT, geo_inside_time TEXT, geo_regist_time TEXT, geo_remove_time TEXT  ); ");
    }

    /**
     * In SQLite, dropping a table also drops its indexes, so only tables are listed here. IF
     * EXISTS lets this run on a partly built schema, and onCreate then recreates both tables and
     * indexes.
     */
    private void resetDatabase(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS geo_data");
        db.execSQL("DROP TABLE IF EXISTS geo_s3file_path");
        db.execSQL("DROP TABLE IF EXISTS geo_data_and_s3file");
        db.execSQL("DROP TABLE IF EXISTS geo_tag_data");
        db.execSQL("DROP TABLE IF EXISTS geo_tag_data_and_geo_data");
        db.execSQL("DROP TABLE IF EXISTS geo_tag_data_and_notice_data");
        db.execSQL("DROP TABLE IF EXISTS geo_state");
        onCreate(db);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onCreate(SQLiteDatabase db) {
        createTables(db);
        // Plain CREATE INDEX fails on a name that already exists, so these statements only succeed
        // on a fresh file or after resetDatabase has dropped the tables.
        db.execSQL("create index geoIDindex on geo_data ( geo_id ); ");
        db.execSQL("create index geoS3FilePathindex on geo_s3file_path ( geo_s3_file_path ); ");
        db.execSQL("create index geoMeshindex on geo_s3file_path ( geo_mesh ); ");
        db.execSQL("create index geoS3FilePathIDindex on geo_data_and_s3file ( geo_s3_file_path_id ); ");
        db.execSQL("create index geoDataAndS3FileGeoIDindex on geo_data_and_s3file ( geo_id ); ");
        db.execSQL("create index geoTagDataGeoTagIDindex on geo_tag_data ( geo_tag_id ); ");
        db.execSQL("create index geoTagDataAndGeoDataGeoTagIDindex on geo_tag_data_and_geo_data ( geo_tag_id ); ");
        db.execSQL("create index geoTagDataAndGeoDataTagIDindex on geo_tag_data_and_geo_data ( geo_id ); ");
        db.execSQL("create index geoTagDataAndNoticeDataGeoTagIDindex on geo_tag_data_and_notice_data ( geo_tag_id ); ");
        db.execSQL("create index geoTagDataAndNoticeDataInsidePushIDindex on geo_tag_data_and_notice_data ( inside_push_id ); ");
        db.execSQL("create index geoStateCreatedindex on geo_state ( created ); ");
        db.execSQL("create index geoStateGeoIDindex on geo_state ( geo_id ); ");
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version drop, for example 2 to 1, discards all rows instead of migrating them.
        resetDatabase(db);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the exact 1 to 2 step is handled; other version pairs leave the schema unchanged.
        // DEFAULT 0 is needed because existing rows must get a value for the new NOT NULL column.
        if (oldVersion == 1 && newVersion == 2) {
            db.execSQL("ALTER TABLE geo_s3file_path ADD update_flag INTEGER NOT NULL DEFAULT 0");
        }
    }

}
