/*
 * Exposes the _ID and _COUNT names from BaseColumns, plus a DEFAULT_ID of 0.
 */
package jp.co.evvetro.ppsdk.geo.geofence.db.dao;

import android.provider.BaseColumns;

public interface GeoS3FileColumns extends BaseColumns {
    public static final int DEFAULT_ID = 0;
}
