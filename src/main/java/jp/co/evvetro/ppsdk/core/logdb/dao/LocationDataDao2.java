/*
 * Stores and reads location fixes in the location_data table, using the database handle and table
 * name held by TableDao. insert and update fill a ContentValues map from a PP3CLocationDBEntity
 * and set the created column to the current UTC time as yyyy/MM/dd HH:mm:ss.SSS text. findById and
 * findLatest map each cursor row back into a PP3CLocationDBEntity, copying optional columns only
 * when they are not NULL. deleteByIds removes rows by primary key, and count reports how many rows
 * the base query returns. Each read closes its cursor on both the normal and the failing path.
 */
package jp.co.evvetro.ppsdk.core.logdb.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity;

public final class LocationDataDao2 extends TableDao {
    /**
     * Binds this DAO to the location_data table; every statement below uses this.tableName instead
     * of repeating the name.
     */
    public LocationDataDao2(SQLiteDatabase db) {
        super(db, "location_data");
    }

    /**
     * Deletes every row whose _id appears in idList with one statement built as an IN list, and
     * the ids are written into the SQL text as numbers rather than bound. Each element must be a
     * Number and is read through longValue(), so a non-Number element throws ClassCastException
     * and a null one throws NullPointerException before any SQL runs. For ids 3 and 7 the text
     * becomes DELETE FROM location_data WHERE _id IN(3, 7);
     */
    public final void deleteByIds(ArrayList idList) {
        StringBuilder builder = new StringBuilder().append("DELETE FROM " + this.tableName);
        StringBuilder idsBuilder = new StringBuilder();
        StringBuilder whereBuilder = builder.append(" WHERE _id IN(");
        Iterator it = idList.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            long longValue = ((Number) next).longValue();
            // The separator is added only when the buffer already holds an id, so the list has no
            // leading or trailing comma.
            if (idsBuilder.length() > 0) {
                idsBuilder.append(", ");
            }
            idsBuilder.append(longValue);
        }
        StringBuilder sqlBuilder = whereBuilder.append(idsBuilder).append(");");
        SQLiteStatement statement = null;
        try {
            // The compiled statement is kept in a local so the finally block can close it whether
            // execute succeeded or threw.
            statement = this.db.compileStatement(sqlBuilder.toString());
            if (statement != null) {
                statement.execute();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * Reads the row whose _id equals id, with id appended to the query text as a number, and maps
     * it into a new PP3CLocationDBEntity. Returns null when moveToFirst finds no row, because
     * result is never assigned in that case.
     */
    public final PP3CLocationDBEntity findById(long id) {
        StringBuilder builder = new StringBuilder(selectAllQuery()).append(" WHERE _id = ").append(id).append(";");
        PP3CLocationDBEntity result = null;
        Cursor cursor = null;
        try {
            try {
                String sql = builder.toString();
                cursor = query(sql);
                if (cursor.moveToFirst()) {
                    if (cursor.getCount() == 0) {
                        cursor.close();
                        return null;
                    }
                    PP3CLocationDBEntity entity = new PP3CLocationDBEntity();
                    // Required columns are copied without a NULL check, in the same order and with
                    // the same cursor getters used by findLatest; a change to this mapping must be
                    // mirrored there.
                    entity.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                    entity.setCreated(cursor.getString(cursor.getColumnIndex("created")));
                    entity.setSource(cursor.getString(cursor.getColumnIndex("source")));
                    entity.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
                    entity.setLon(cursor.getDouble(cursor.getColumnIndex("lon")));
                    entity.setHorAc(cursor.getFloat(cursor.getColumnIndex("hor_ac")));
                    entity.setCourse(cursor.getFloat(cursor.getColumnIndex("course")));
                    entity.setAlt(cursor.getDouble(cursor.getColumnIndex("alt")));
                    entity.setSpd(cursor.getFloat(cursor.getColumnIndex("spd")));
                    entity.setLocationTime(cursor.getLong(cursor.getColumnIndex("location_time")));
                    // The flags are stored as integers; any value above zero maps to true, so 0 or
                    // a negative value maps to false.
                    entity.setCoarse(cursor.getInt(cursor.getColumnIndex("coarse")) > 0);
                    entity.setFine(cursor.getInt(cursor.getColumnIndex("fine")) > 0);
                    entity.setMock(cursor.getInt(cursor.getColumnIndex("mock")) > 0);
                    // Optional columns are copied only when they are not NULL, so a missing value
                    // leaves that field as the entity initialised it.
                    if (!cursor.isNull(cursor.getColumnIndex("course_ac"))) {
                        entity.setCourseAc(cursor.getFloat(cursor.getColumnIndex("course_ac")));
                    }
                    if (!cursor.isNull(cursor.getColumnIndex("alt_ac"))) {
                        entity.setAltAc(cursor.getFloat(cursor.getColumnIndex("alt_ac")));
                    }
                    if (!cursor.isNull(cursor.getColumnIndex("spd_ac"))) {
                        entity.setSpdAc(cursor.getFloat(cursor.getColumnIndex("spd_ac")));
                    }
                    if (!cursor.isNull(cursor.getColumnIndex("wifi_bssid"))) {
                        entity.setBssid(cursor.getString(cursor.getColumnIndex("wifi_bssid")));
                    }
                    if (!cursor.isNull(cursor.getColumnIndex("wifi_level"))) {
                        entity.setLevel(cursor.getInt(cursor.getColumnIndex("wifi_level")));
                    }
                    if (!cursor.isNull(cursor.getColumnIndex("wifi_ssid"))) {
                        entity.setSsid(cursor.getString(cursor.getColumnIndex("wifi_ssid")));
                    }
                    if (!cursor.isNull(cursor.getColumnIndex("wifi_time"))) {
                        entity.setWifiTime(cursor.getLong(cursor.getColumnIndex("wifi_time")));
                    }
                    if (!cursor.isNull(cursor.getColumnIndex("wifi_frequency"))) {
                        entity.setFrequency(cursor.getInt(cursor.getColumnIndex("wifi_frequency")));
                    }
                    if (!cursor.isNull(cursor.getColumnIndex("wifi_supplicant_state"))) {
                        entity.setSupplicantState(cursor.getString(cursor.getColumnIndex("wifi_supplicant_state")));
                    }
                    // The bp_avg column feeds setBpAve; the column name and setter name differ, so
                    // keep them paired when editing.
                    if (!cursor.isNull(cursor.getColumnIndex("bp_avg"))) {
                        entity.setBpAve(cursor.getInt(cursor.getColumnIndex("bp_avg")));
                    }
                    if (!cursor.isNull(cursor.getColumnIndex("bp_variance"))) {
                        entity.setBpVar(cursor.getDouble(cursor.getColumnIndex("bp_variance")));
                    }
                    if (!cursor.isNull(cursor.getColumnIndex("bp_cnt"))) {
                        entity.setBpCnt(cursor.getInt(cursor.getColumnIndex("bp_cnt")));
                    }
                    if (!cursor.isNull(cursor.getColumnIndex("bp_min"))) {
                        entity.setBpMin(cursor.getInt(cursor.getColumnIndex("bp_min")));
                    }
                    if (!cursor.isNull(cursor.getColumnIndex("bp_max"))) {
                        entity.setBpMax(cursor.getInt(cursor.getColumnIndex("bp_max")));
                    }
                    if (!cursor.isNull(cursor.getColumnIndex("bp_time"))) {
                        entity.setBpTime(cursor.getLong(cursor.getColumnIndex("bp_time")));
                    }
                    result = entity;
                }
                // There is no finally block, so the normal path closes the cursor here, and the
                // outer catch closes it when anything throws before rethrowing.
                cursor.close();
                return result;
            } catch (Exception e) {
                throw e;
            }
        } catch (Throwable th) {
            // cursor is still null if query itself threw, hence the check before closing.
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }

    // Returns an empty list when nothing is found, but null when the cursor reports no rows after moving to the first.
    public final ArrayList findLatest(int limit) {
        // Sorts by created ascending, so the rows with the earliest created text come first, and
        // at most limit rows are returned. created is fixed-width, zero-padded UTC text, so string
        // order matches time order.
        StringBuilder builder = new StringBuilder(selectAllQuery()).append(" ORDER BY created ASC LIMIT ").append(limit).append(";");
        ArrayList list = new ArrayList();
        Cursor cursor = null;
        try {
            try {
                String sql = builder.toString();
                cursor = query(sql);
                if (cursor.moveToFirst()) {
                    int count = cursor.getCount();
                    if (count == 0) {
                        cursor.close();
                        return null;
                    }
                    // The loop runs count times starting from the first row and calls moveToNext
                    // after each entity is added, so each row is read once, in query order.
                    for (int index = 0; index < count; index++) {
                        PP3CLocationDBEntity entity = new PP3CLocationDBEntity();
                        // Same column-to-field mapping as findById, including the NULL guards on
                        // the optional columns.
                        entity.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                        entity.setCreated(cursor.getString(cursor.getColumnIndex("created")));
                        entity.setSource(cursor.getString(cursor.getColumnIndex("source")));
                        entity.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
                        entity.setLon(cursor.getDouble(cursor.getColumnIndex("lon")));
                        entity.setHorAc(cursor.getFloat(cursor.getColumnIndex("hor_ac")));
                        entity.setCourse(cursor.getFloat(cursor.getColumnIndex("course")));
                        entity.setAlt(cursor.getDouble(cursor.getColumnIndex("alt")));
                        entity.setSpd(cursor.getFloat(cursor.getColumnIndex("spd")));
                        entity.setLocationTime(cursor.getLong(cursor.getColumnIndex("location_time")));
                        entity.setCoarse(cursor.getInt(cursor.getColumnIndex("coarse")) > 0);
                        entity.setFine(cursor.getInt(cursor.getColumnIndex("fine")) > 0);
                        entity.setMock(cursor.getInt(cursor.getColumnIndex("mock")) > 0);
                        if (!cursor.isNull(cursor.getColumnIndex("course_ac"))) {
                            entity.setCourseAc(cursor.getFloat(cursor.getColumnIndex("course_ac")));
                        }
                        if (!cursor.isNull(cursor.getColumnIndex("alt_ac"))) {
                            entity.setAltAc(cursor.getFloat(cursor.getColumnIndex("alt_ac")));
                        }
                        if (!cursor.isNull(cursor.getColumnIndex("spd_ac"))) {
                            entity.setSpdAc(cursor.getFloat(cursor.getColumnIndex("spd_ac")));
                        }
                        if (!cursor.isNull(cursor.getColumnIndex("wifi_bssid"))) {
                            entity.setBssid(cursor.getString(cursor.getColumnIndex("wifi_bssid")));
                        }
                        if (!cursor.isNull(cursor.getColumnIndex("wifi_level"))) {
                            entity.setLevel(cursor.getInt(cursor.getColumnIndex("wifi_level")));
                        }
                        if (!cursor.isNull(cursor.getColumnIndex("wifi_ssid"))) {
                            entity.setSsid(cursor.getString(cursor.getColumnIndex("wifi_ssid")));
                        }
                        if (!cursor.isNull(cursor.getColumnIndex("wifi_time"))) {
                            entity.setWifiTime(cursor.getLong(cursor.getColumnIndex("wifi_time")));
                        }
                        if (!cursor.isNull(cursor.getColumnIndex("wifi_frequency"))) {
                            entity.setFrequency(cursor.getInt(cursor.getColumnIndex("wifi_frequency")));
                        }
                        if (!cursor.isNull(cursor.getColumnIndex("wifi_supplicant_state"))) {
                            entity.setSupplicantState(cursor.getString(cursor.getColumnIndex("wifi_supplicant_state")));
                        }
                        if (!cursor.isNull(cursor.getColumnIndex("bp_avg"))) {
                            entity.setBpAve(cursor.getInt(cursor.getColumnIndex("bp_avg")));
                        }
                        if (!cursor.isNull(cursor.getColumnIndex("bp_variance"))) {
                            entity.setBpVar(cursor.getDouble(cursor.getColumnIndex("bp_variance")));
                        }
                        if (!cursor.isNull(cursor.getColumnIndex("bp_cnt"))) {
                            entity.setBpCnt(cursor.getInt(cursor.getColumnIndex("bp_cnt")));
                        }
                        if (!cursor.isNull(cursor.getColumnIndex("bp_min"))) {
                            entity.setBpMin(cursor.getInt(cursor.getColumnIndex("bp_min")));
                        }
                        if (!cursor.isNull(cursor.getColumnIndex("bp_max"))) {
                            entity.setBpMax(cursor.getInt(cursor.getColumnIndex("bp_max")));
                        }
                        if (!cursor.isNull(cursor.getColumnIndex("bp_time"))) {
                            entity.setBpTime(cursor.getLong(cursor.getColumnIndex("bp_time")));
                        }
                        list.add(entity);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                return list;
            } catch (Exception e) {
                throw e;
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }

    /**
     * Adds one row built from locationData and returns the new row id from SQLiteDatabase.insert,
     * which is -1 when the insert fails. The entity's own id and created values are not used:
     * SQLite assigns _id, and created is set here.
     */
    public final long insert(PP3CLocationDBEntity locationData) {
        ContentValues contentValues = new ContentValues();
        // Locale.US keeps the formatted digits ASCII whatever the device locale is, and the UTC
        // zone makes the stamp independent of the device time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        contentValues.put("created", simpleDateFormat.format(new Date()));
        contentValues.put("lat", Double.valueOf(locationData.getLat()));
        contentValues.put("lon", Double.valueOf(locationData.getLon()));
        contentValues.put("hor_ac", Float.valueOf(locationData.getHorAc()));
        contentValues.put("course", Float.valueOf(locationData.getCourse()));
        contentValues.put("alt", Double.valueOf(locationData.getAlt()));
        contentValues.put("spd", Float.valueOf(locationData.getSpd()));
        contentValues.put("location_time", Long.valueOf(locationData.getLocationTime()));
        // SQLite stores these Booleans as 1 or 0, and the readers turn them back into flags with >
        // 0.
        contentValues.put("coarse", Boolean.valueOf(locationData.getCoarse()));
        contentValues.put("fine", Boolean.valueOf(locationData.getFine()));
        // Optional values are passed on as the getters return them; where a getter yields null,
        // the column is stored as NULL and the readers skip it through their isNull checks.
        contentValues.put("wifi_bssid", locationData.getBssid());
        contentValues.put("wifi_level", locationData.getLevel());
        contentValues.put("wifi_ssid", locationData.getSsid());
        contentValues.put("wifi_time", locationData.getWifiTime());
        contentValues.put("wifi_frequency", locationData.getFrequency());
        contentValues.put("wifi_supplicant_state", locationData.getSupplicantState());
        contentValues.put("source", locationData.getSource());
        contentValues.put("course_ac", locationData.getCourseAc());
        contentValues.put("alt_ac", locationData.getAltAc());
        contentValues.put("spd_ac", locationData.getSpdAc());
        contentValues.put("mock", Boolean.valueOf(locationData.getMock()));
        contentValues.put("bp_avg", locationData.getBpAve());
        contentValues.put("bp_variance", locationData.getBpVar());
        contentValues.put("bp_cnt", locationData.getBpCnt());
        contentValues.put("bp_min", locationData.getBpMin());
        contentValues.put("bp_max", locationData.getBpMax());
        contentValues.put("bp_time", locationData.getBpTime());
        // A second timestamp is taken here and stored under created again. ContentValues keeps one
        // value per key, so this put replaces the value set at the start. The pattern literal is
        // not empty, so the else branch runs and createdTime is a formatted time.
        String createdTime;
        if (TextUtils.isEmpty("yyyy/MM/dd HH:mm:ss.SSS")) {
            createdTime = null;
        } else {
            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
            simpleDateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
            createdTime = simpleDateFormat2.format(new Date());
        }
        contentValues.put("created", createdTime);
        // The null nullColumnHack is fine here because the map always holds many keys.
        return this.db.insert(this.tableName, (String) null, contentValues);
    }

    /**
     * Overwrites every stored column of row id with the values from locationData. created is reset
     * to the current UTC time rather than kept from the original insert. Returns the number of
     * rows changed, widened to long: 1 when the row exists and 0 when no row has that id.
     */
    public final long update(long id, PP3CLocationDBEntity locationData) {
        ContentValues contentValues = new ContentValues();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        contentValues.put("created", simpleDateFormat.format(new Date()));
        contentValues.put("lat", Double.valueOf(locationData.getLat()));
        contentValues.put("lon", Double.valueOf(locationData.getLon()));
        contentValues.put("hor_ac", Float.valueOf(locationData.getHorAc()));
        contentValues.put("course", Float.valueOf(locationData.getCourse()));
        contentValues.put("alt", Double.valueOf(locationData.getAlt()));
        contentValues.put("spd", Float.valueOf(locationData.getSpd()));
        contentValues.put("location_time", Long.valueOf(locationData.getLocationTime()));
        contentValues.put("coarse", Boolean.valueOf(locationData.getCoarse()));
        contentValues.put("fine", Boolean.valueOf(locationData.getFine()));
        contentValues.put("wifi_bssid", locationData.getBssid());
        contentValues.put("wifi_level", locationData.getLevel());
        contentValues.put("wifi_ssid", locationData.getSsid());
        contentValues.put("wifi_time", locationData.getWifiTime());
        contentValues.put("wifi_frequency", locationData.getFrequency());
        contentValues.put("wifi_supplicant_state", locationData.getSupplicantState());
        contentValues.put("source", locationData.getSource());
        contentValues.put("course_ac", locationData.getCourseAc());
        contentValues.put("alt_ac", locationData.getAltAc());
        contentValues.put("spd_ac", locationData.getSpdAc());
        contentValues.put("mock", Boolean.valueOf(locationData.getMock()));
        contentValues.put("bp_avg", locationData.getBpAve());
        contentValues.put("bp_variance", locationData.getBpVar());
        contentValues.put("bp_cnt", locationData.getBpCnt());
        contentValues.put("bp_min", locationData.getBpMin());
        contentValues.put("bp_max", locationData.getBpMax());
        contentValues.put("bp_time", locationData.getBpTime());
        // The id is passed as a bound argument for the _id = ? placeholder rather than written
        // into the SQL text.
        String[] whereArgs = {String.valueOf(id)};
        String createdTime;
        if (TextUtils.isEmpty("yyyy/MM/dd HH:mm:ss.SSS")) {
            createdTime = null;
        } else {
            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
            simpleDateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
            createdTime = simpleDateFormat2.format(new Date());
        }
        // As in insert, this later put replaces the created value set at the top of the method.
        contentValues.put("created", createdTime);
        return this.db.update(this.tableName, contentValues, "_id = ?", whereArgs);
    }

    /**
     * Counts rows by running the base query and reading getCount on the resulting cursor, so the
     * count comes from the cursor rather than from a SQL COUNT. When moveToFirst finds no row the
     * method returns 0.
     */
    public final int count() {
        StringBuilder builder = new StringBuilder(selectAllQuery()).append(";");
        Cursor cursor = null;
        try {
            try {
                String sql = builder.toString();
                cursor = query(sql);
                int count = cursor.moveToFirst() ? cursor.getCount() : 0;
                cursor.close();
                return count;
            } catch (Exception e) {
                throw e;
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }
}
