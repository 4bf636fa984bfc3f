/*
 * Manages the log_data table through the database handle and table name held by TableDao. It
 * deletes rows by id or by a created cutoff, counts rows, and reads filtered, newest-first pages
 * of log entries into PP3CLogDBEntity objects. Filter strings are put into the SQL text through
 * DatabaseUtils.sqlEscapeString, while ids and limits are appended as numbers. Cursors and
 * compiled statements are closed on both the normal and the failing path.
 */
package jp.co.evvetro.ppsdk.core.logdb.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Iterator;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBEntity;

public final class LogDataDao extends TableDao {
    public LogDataDao(SQLiteDatabase db) {
        super(db, "log_data");
    }

    /**
     * Uses the same IN-list delete as LocationDataDao2: each element must be a Number, and ids 3
     * and 7 give DELETE FROM log_data WHERE _id IN(3, 7);
     */
    public final void deleteByIds(ArrayList idList) {
        StringBuilder builder = new StringBuilder().append("DELETE FROM " + this.tableName);
        StringBuilder idsBuilder = new StringBuilder();
        StringBuilder whereBuilder = builder.append(" WHERE _id IN(");
        Iterator it = idList.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            long longValue = ((Number) next).longValue();
            if (idsBuilder.length() > 0) {
                idsBuilder.append(", ");
            }
            idsBuilder.append(longValue);
        }
        StringBuilder sqlBuilder = whereBuilder.append(idsBuilder).append(");");
        SQLiteStatement statement = null;
        try {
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
     * Returns the number of rows the base query yields, taken from the cursor, or 0 when
     * moveToFirst finds no row.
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

    /**
     * Deletes rows whose created text sorts before time. The comparison is between strings, so
     * time must use the same text format as the stored created values for the cutoff to follow
     * time order. sqlEscapeString quotes the value and escapes it.
     */
    public final void deleteBefore(String time) {
        StringBuilder builder = new StringBuilder("DELETE FROM " + this.tableName).append(" WHERE created < ").append(DatabaseUtils.sqlEscapeString(time)).append(";");
        SQLiteStatement statement = null;
        try {
            statement = this.db.compileStatement(builder.toString());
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

    // Returns an empty list when nothing is found, but null when the cursor reports no rows after moving to the first.
    public final ArrayList findLogs(String logType, Boolean immediate, Long beforeId, int limit) {
        StringBuilder sb = new StringBuilder(selectAllQuery());
        // Each non-null filter adds one condition, and AND is written only when a later filter is
        // also present; with all three null no WHERE is added. For logType x, beforeId 50 and
        // immediate null the clause is WHERE log_type = 'x' AND _id < 50.
        if (logType != null || beforeId != null || immediate != null) {
            sb.append(" WHERE ");
            if (logType != null) {
                sb.append("log_type = ");
                sb.append(DatabaseUtils.sqlEscapeString(logType));
                if (beforeId != null || immediate != null) {
                    sb.append(" AND ");
                }
            }
            if (beforeId != null) {
                sb.append("_id < ");
                sb.append(beforeId.longValue());
                if (immediate != null) {
                    sb.append(" AND ");
                }
            }
            if (immediate != null) {
                sb.append("immediate = ");
                // The immediate column is compared as the integer 1 or 0.
                if (immediate.booleanValue()) {
                    sb.append(1);
                } else {
                    sb.append(0);
                }
            }
        }
        // Newest created first, and at most limit rows.
        StringBuilder sqlBuilder = sb.append(" ORDER BY created desc LIMIT ").append(limit).append(";");
        ArrayList list = new ArrayList();
        Cursor cursor = null;
        try {
            try {
                String sql = sqlBuilder.toString();
                cursor = query(sql);
                if (cursor.moveToFirst()) {
                    int count = cursor.getCount();
                    if (count == 0) {
                        cursor.close();
                        return null;
                    }
                    for (int index = 0; index < count; index++) {
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                        String type = cursor.getString(cursor.getColumnIndex("log_type"));
                        String log = cursor.getString(cursor.getColumnIndex("log"));
                        boolean isImmediate = true;
                        // Only a stored value of exactly 1 counts as immediate; any other value
                        // gives false.
                        if (cursor.getInt(cursor.getColumnIndex("immediate")) != 1) {
                            isImmediate = false;
                        }
                        String created = cursor.getString(cursor.getColumnIndex("created"));
                        PP3CLogDBEntity entity = new PP3CLogDBEntity(id, type, log, isImmediate, created);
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
}
