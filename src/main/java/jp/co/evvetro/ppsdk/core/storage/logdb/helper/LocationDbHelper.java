/*
 * Keeps the location_data table, indexed on created, in a file at /ppsdk3/db/location.ppdb under
 * the app's files directory, at schema version 4. onCreate builds the full version 4 table,
 * onUpgrade adds the later columns to an older file, and onDowngrade rebuilds the table empty.
 * FACTORY is the shared LocationDbOpener, which makes the directory first.
 */
package jp.co.evvetro.ppsdk.core.storage.logdb.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class LocationDbHelper
  extends BaseDbHelper
{
  public static final LocationDbOpener FACTORY = new LocationDbOpener();
  
  public LocationDbHelper(Context context)
  {
    // Adding a column means changing onCreate, adding an upgrade step and raising this version,
    // all together.
    super(context, "/ppsdk3/db/location.ppdb", 4);
  }
  
  public final void onCreate(SQLiteDatabase db)
  {
    db.execSQL("CREATE TABLE location_data ( _id INTEGER PRIMARY KEY AUTOINCREMENT, created TEXT NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, hor_ac REAL NOT NULL, course REAL NOT NULL, course_ac REAL, alt REAL NOT NULL, alt_ac REAL, spd REAL NOT NULL, spd_ac REAL, location_time TEXT NOT NULL, coarse INTEGER, fine INTEGER, mock INTEGER NOT NULL DEFAULT '0', wifi_bssid TEXT, wifi_level INTEGER, wifi_ssid TEXT, wifi_time TEXT, wifi_frequency INTEGER, wifi_supplicant_state TEXT, source TEXT NOT NULL, bp_avg INTEGER, bp_variance REAL, bp_cnt INTEGER, bp_min INTEGER, bp_max INTEGER, bp_time TEXT ); ");
    db.execSQL("create index createdindex on location_data ( created ); ");
  }
  
  public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // A file newer than version 4 loses every row here; dropping the table also drops
    // createdindex, so onCreate can create it again.
    db.execSQL("DROP TABLE IF EXISTS location_data");
    onCreate(db);
  }
  
  // Adds the columns introduced by each schema version step by step.
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // The steps aren't exclusive, so an old file runs each later step in turn; for example
    // oldVersion 2 to newVersion 4 skips this step and runs the next two.
    if ((1 == oldVersion) && (2 <= newVersion))
    {
      // SQLite needs a default for an added NOT NULL column, so existing rows get 'location'.
      db.execSQL("ALTER TABLE location_data ADD COLUMN source TEXT NOT NULL DEFAULT 'location';");
      db.execSQL("ALTER TABLE location_data ADD COLUMN coarse INTEGER DEFAULT '1';");
      db.execSQL("ALTER TABLE location_data ADD COLUMN fine INTEGER DEFAULT '1';");
    }
    if ((2 >= oldVersion) && (3 <= newVersion))
    {
      db.execSQL("ALTER TABLE location_data ADD COLUMN course_ac REAL;");
      db.execSQL("ALTER TABLE location_data ADD COLUMN alt_ac REAL;");
      db.execSQL("ALTER TABLE location_data ADD COLUMN spd_ac REAL;");
      db.execSQL("ALTER TABLE location_data ADD COLUMN mock INTEGER NOT NULL DEFAULT '0';");
    }
    if ((3 >= oldVersion) && (4 <= newVersion))
    {
      db.execSQL("ALTER TABLE location_data ADD COLUMN bp_avg INTEGER;");
      db.execSQL("ALTER TABLE location_data ADD COLUMN bp_variance REAL;");
      db.execSQL("ALTER TABLE location_data ADD COLUMN bp_cnt INTEGER;");
      db.execSQL("ALTER TABLE location_data ADD COLUMN bp_min INTEGER;");
      db.execSQL("ALTER TABLE location_data ADD COLUMN bp_max INTEGER;");
      db.execSQL("ALTER TABLE location_data ADD COLUMN bp_time TEXT;");
    }
  }
}
