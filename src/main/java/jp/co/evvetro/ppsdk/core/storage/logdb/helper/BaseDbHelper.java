package jp.co.evvetro.ppsdk.core.storage.logdb.helper;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class BaseDbHelper
  extends SQLiteOpenHelper
{
  /**
   * Not passed to the constructor by any helper shown here; each subclass supplies its own
   * version.
   */
  public static final int DEFAULT_VERSION = 0;
  
  // The database file lives under the app's files directory.
  public BaseDbHelper(Context context, String dbName, int version)
  {
    // dbName must begin with "/" because it is appended to the files directory path with no
    // separator added.
    super(context, context.getFilesDir() + dbName, null, version);
  }
}
