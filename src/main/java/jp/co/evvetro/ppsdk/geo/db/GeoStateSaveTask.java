/*
 * Writes one geo state entity, updating it when a row for its geo id already exists and inserting
 * it otherwise, and returns an Integer from the DAO. The lookup and the write both happen while
 * holding GeoDBAccessor.LOCK. No other task on that lock can change the table between the check
 * and the write.
 */
package jp.co.evvetro.ppsdk.geo.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateDBEntity;
import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoStateDao;
import jp.co.evvetro.ppsdk.geo.l3.db.helper.GeoDatabaseHelper;

public final class GeoStateSaveTask extends DbRetryOperation {

    public final GeoDBAccessor manager;

    public final PP3GGeoStateDBEntity entity;

    public GeoStateSaveTask(GeoDBAccessor manager, PP3GGeoStateDBEntity entity) {
        this.manager = manager;
        this.entity = entity;
    }

    @Override
    public final Object execute() {
        GeoDBAccessor geoDBAccessor = this.manager;
        PP3GGeoStateDBEntity stateEntity = this.entity;
        synchronized (GeoDBAccessor.LOCK) {
            SQLiteOpenHelper helper = GeoDatabaseHelper.PROVIDER.getDatabase(geoDBAccessor.context);
            if (helper == null) {
                // -1 marks a missing helper, and the same value is returned below when the DAO
                // gives back null.
                return -1;
            }
            try {
                SQLiteDatabase writableDatabase = helper.getWritableDatabase();
                // The single geo id is wrapped in a list because queryByGeoIds takes a list of
                // ids.
                ArrayList<Integer> idList = new ArrayList<>();
                idList.add(Integer.valueOf(stateEntity.getGeoID()));
                ArrayList existing = new GeoStateDao(writableDatabase).queryByGeoIds(idList);
                // An existing state is updated, otherwise a new one is inserted.
                if (existing != null && !existing.isEmpty()) {
                    Integer updated = new GeoStateDao(writableDatabase).update(stateEntity);
                    return updated != null ? updated : -1;
                }
                Integer inserted = new GeoStateDao(writableDatabase).insert(stateEntity);
                return inserted != null ? inserted : -1;
            } finally {
                helper.close();
            }
        }
    }
}
