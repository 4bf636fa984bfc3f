/*
 * Implements PP3GGeoDBAccessorIF by giving each interface method its own task object, which
 * receives this accessor and the call's arguments. The method then calls executeWithRetry on that
 * task and, in most methods, casts the returned Object to the declared type, falling back to false
 * or -1 when the result has an unexpected type. Only the two bulk writes,
 * deleteGeoDBDataByGeoS3FilePath and registerGeoDBData, serialize on the shared static LOCK. The
 * static helper deleteS3FilePathAndRelatedData runs a reference-counted cascade on a given
 * database. It removes one S3 file path and its link rows, then deletes the geo data and geo tag
 * rows that no longer have any remaining link.
 */
package jp.co.evvetro.ppsdk.geo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoS3FilePathDao;
import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoTagDataAndGeoDataDao;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDataAndS3FileDBEntity;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoS3FilePathDBEntity;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateDBEntity;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoTagDataAndGeoDataDBEntity;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoTagDataDBEntity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * The only instance state is the context. Each call builds a fresh task object from this accessor
 * and that call's arguments, so calls share no per-call state through the accessor.
 */
public final class GeoDBAccessor implements PP3GGeoDBAccessorIF {
    /**
     * Static, so every GeoDBAccessor instance shares it. Only deleteGeoDBDataByGeoS3FilePath and
     * registerGeoDBData synchronize on it, which keeps those two writes from overlapping even when
     * they come through different accessors. All other methods run without it.
     */
    public static final Object LOCK = new Object();
    /**
     * Assigned once in the constructor and never reassigned. Because the constructor rejects null
     * through checkNotNullParameter, which throws, the field is non-null for the accessor's whole
     * life.
     */
    public final Context context;

    public GeoDBAccessor(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    /**
     * Casts the task result to Integer, so a null result is returned as null, and a result of any
     * other type throws ClassCastException at the cast.
     */
    @Override // jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF
    public final Integer countGeoDBData(String tableName) {
        Intrinsics.checkNotNullParameter(tableName, "tableName");
        return (Integer) new TableRowCountQuery(this, tableName).executeWithRetry();
    }

    /**
     * Reports true only when the task yields Boolean.TRUE. A null or non-Boolean result leaves
     * result at its initial false.
     */
    @Override // jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF
    public final boolean deleteGeoDBDataByGeoS3FilePath(final String geoS3FilePath) {
        Intrinsics.checkNotNullParameter(geoS3FilePath, "geoS3FilePath");
        boolean result = false;
        // Holding the static LOCK makes this delete wait for, and exclude, any registerGeoDBData
        // call in progress on any accessor.
        synchronized (LOCK) {
            Object taskResult = new DbTransactionalTask(this, geoS3FilePath).executeWithRetry();
            if (taskResult instanceof Boolean) {
                result = ((Boolean) taskResult).booleanValue();
            }
        }
        return result;
    }

    /**
     * Returns false both when the task answers false and when it yields null or a non-Boolean
     * value, so the caller cannot tell these cases apart. This delete does not take LOCK.
     */
    @Override // jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF
    public final boolean deleteGeoStateDataBeforeTime(final String time) {
        Intrinsics.checkNotNullParameter(time, "time");
        Object taskResult = new DbDeleteByIdTask(this, time).executeWithRetry();
        if (taskResult instanceof Boolean) {
            return ((Boolean) taskResult).booleanValue();
        }
        return false;
    }

    /**
     * Forwards the list to DbInsertAllTask unchanged. As with the other boolean methods, anything
     * other than a Boolean result maps to false.
     */
    @Override // jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF
    public final boolean deleteGeoStateDataByGeoIDList(final ArrayList geoIDList) {
        Intrinsics.checkNotNullParameter(geoIDList, "geoIDList");
        Object taskResult = new DbInsertAllTask(this, geoIDList).executeWithRetry();
        if (taskResult instanceof Boolean) {
            return ((Boolean) taskResult).booleanValue();
        }
        return false;
    }

    /**
     * Uses the same result rule as the other deletes: only a Boolean result is passed through,
     * anything else becomes false. LOCK is not taken here.
     */
    @Override // jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF
    public final boolean deleteGeoStateDataUnnecessaryOutState(final String time) {
        Intrinsics.checkNotNullParameter(time, "time");
        Object taskResult = new DbDeleteByNameTask(this, time).executeWithRetry();
        if (taskResult instanceof Boolean) {
            return ((Boolean) taskResult).booleanValue();
        }
        return false;
    }

    /**
     * Unlike the other readers, this one returns the task result uncast, so the caller receives
     * whatever Object the task produces, including null.
     */
    @Override // jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF
    public final Object getGeoDataList(final int limit, final String tableName) {
        Intrinsics.checkNotNullParameter(tableName, "tableName");
        return new GetGeoDataListTask(this, tableName, limit).executeWithRetry();
    }

    /**
     * The cast to ArrayList passes a null task result through unchanged, so callers of this and
     * the other list readers must be ready for null.
     */
    @Override // jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF
    public final ArrayList getGeoDataListByGeoIDList(final ArrayList geoIDList) {
        Intrinsics.checkNotNullParameter(geoIDList, "geoIDList");
        return (ArrayList) new DbQueryByIdsTask(this, geoIDList).executeWithRetry();
    }

    @Override // jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF
    public final ArrayList getGeoDataListByInsidePushId(final int insidePushId) {
        return (ArrayList) new DbQueryByLimitTask(this, insidePushId).executeWithRetry();
    }

    /**
     * Watch the argument order: the task receives limit before notIncludeStart, the reverse of
     * this method's parameter order. Both Integers may be null and are forwarded without checks.
     */
    @Override // jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF
    public final ArrayList getGeoDataListByMeshList(final ArrayList meshList, final Integer notIncludeStart, final Integer limit) {
        Intrinsics.checkNotNullParameter(meshList, "meshList");
        return (ArrayList) new GeoTagListByIdsTask(this, meshList, limit, notIncludeStart).executeWithRetry();
    }

    /**
     * notIncludeStart gets no null check here and is forwarded with limit exactly as received.
     */
    @Override // jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF
    public final ArrayList getGeoS3FilePathDataList(String notIncludeStart, int limit) {
        return (ArrayList) new FetchListByKeyTask(this, notIncludeStart, limit).executeWithRetry();
    }

    @Override // jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF
    public final ArrayList getGeoStateDataListByGeoIDList(final ArrayList geoIDList) {
        Intrinsics.checkNotNullParameter(geoIDList, "geoIDList");
        return (ArrayList) new GeoStateListByIdsTask(this, geoIDList).executeWithRetry();
    }

    @Override // jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF
    public final ArrayList getGeoStateListByGeoTagId(final int geoTagId) {
        return (ArrayList) new GeoStateByIdTask(this, geoTagId).executeWithRetry();
    }

    @Override // jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF
    public final ArrayList getGeoTagDataAndNoticeDataListByGeoTagId(final int geoTagId) {
        return (ArrayList) new FetchAllByIdTask(this, geoTagId).executeWithRetry();
    }

    /**
     * Returns one entity rather than a list. A null task result comes back as null.
     */
    @Override // jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF
    public final PP3GGeoTagDataDBEntity getGeoTagDataListByGeoTagId(final int geoTagId) {
        return (PP3GGeoTagDataDBEntity) new GeoTagEntityByIdTask(this, geoTagId).executeWithRetry();
    }

    /**
     * updateFlag is forwarded to the task as is; this method only checks that meshList is
     * non-null.
     */
    @Override // jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF
    public final ArrayList getS3FilePathListByMeshList(final ArrayList meshList, final boolean updateFlag) {
        Intrinsics.checkNotNullParameter(meshList, "meshList");
        return (ArrayList) new GeoTagListTask(this, meshList, updateFlag).executeWithRetry();
    }

    /**
     * All three strings must be non-null. The task runs while LOCK is held, and a null or
     * non-Boolean result is reported as false.
     */
    @Override // jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF
    public final boolean registerGeoDBData(final String geoListData, final String s3GeoFilePath, final String lastUpdateTime) {
        Intrinsics.checkNotNullParameter(geoListData, "geoListData");
        Intrinsics.checkNotNullParameter(s3GeoFilePath, "s3GeoFilePath");
        Intrinsics.checkNotNullParameter(lastUpdateTime, "lastUpdateTime");
        boolean result = false;
        synchronized (LOCK) {
            Object taskResult = new GeoDataWriter(this, s3GeoFilePath, geoListData, lastUpdateTime).executeWithRetry();
            if (taskResult instanceof Boolean) {
                result = ((Boolean) taskResult).booleanValue();
            }
        }
        return result;
    }

    /**
     * Returns the task's Integer as an int, or -1 when the result is null or not an Integer, so -1
     * marks every case without a usable number.
     */
    @Override // jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF
    public final int registerGeoStateData(final PP3GGeoStateDBEntity geoStateData) {
        Intrinsics.checkNotNullParameter(geoStateData, "geoStateData");
        Object taskResult = new GeoStateSaveTask(this, geoStateData).executeWithRetry();
        if (taskResult instanceof Integer) {
            return ((Number) taskResult).intValue();
        }
        return -1;
    }

    /**
     * Derives the entity's mesh from its S3 path before saving, but only when the mesh is empty.
     * This changes the caller's entity object in place, and a non-empty mesh is kept even if it
     * does not match the path.
     */
    @Override // jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF
    public final boolean registerOrUpdateGeoS3FilePath(final PP3GGeoS3FilePathDBEntity entity) {
        Intrinsics.checkNotNullParameter(entity, "entity");
        if (entity.getGeoMesh().length() == 0) {
            // Kotlin split keeps empty segments. So "a/b/c/d/e/f" gives [a, b, c, d, e, f] and the
            // mesh becomes "e". A leading slash shifts the index: "/a/b/c/d" gives ["", a, b, c,
            // d], so the mesh is "d". A path with four or fewer segments leaves the mesh empty.
            List pathParts = StringsKt.split(entity.getGeoS3FilePath(), new String[]{"/"}, false, 0);
            entity.setGeoMesh(pathParts.size() > 4 ? (String) pathParts.get(4) : "");
        }
        Object taskResult = new GeoS3FilePathSaveTask(this, entity).executeWithRetry();
        if (taskResult instanceof Boolean) {
            return ((Boolean) taskResult).booleanValue();
        }
        return false;
    }

    /* The mesh is the fifth "/"-separated segment of the S3 file path, or empty if there is none. */
    public static final String getMeshFromS3FilePath(GeoDBAccessor accessor, String geoS3FilePath) {
        // Uses the same split and index 4 as registerOrUpdateGeoS3FilePath, so both derive the
        // same mesh for a given path. For example, "a/b/c/d" splits into four parts and yields the
        // empty string.
        List pathParts = StringsKt.split(geoS3FilePath, new String[]{"/"}, false, 0);
        return pathParts.size() > 4 ? (String) pathParts.get(4) : "";
    }

    /*
     * Deletes the S3 file path row and its links to geo data, then the geo data and geo tag rows
     * that no other S3 file refers to any more.
     */
    public static final boolean deleteS3FilePathAndRelatedData(GeoDBAccessor accessor, SQLiteDatabase db, String geoS3FilePath) {
        // Returns false before deleting anything when no S3 file path row matches. The row's id is
        // read first because the row itself is deleted next, and every later link lookup is keyed
        // by that id.
        PP3GGeoS3FilePathDBEntity filePathEntity = new GeoS3FilePathDao(db).findByGeoS3FilePath(geoS3FilePath);
        if (filePathEntity == null) {
            return false;
        }
        long id = filePathEntity.getId();
        // The path is embedded as an SQL literal through DatabaseUtils.sqlEscapeString, which
        // wraps it in single quotes and doubles any quote inside it, so a path containing a quote
        // still forms valid SQL.
        StringBuilder deleteFilePathSql = new StringBuilder("DELETE FROM geo_s3file_path WHERE geo_s3_file_path = ");
        deleteFilePathSql.append(DatabaseUtils.sqlEscapeString(geoS3FilePath));
        deleteFilePathSql.append(";");
        SQLiteStatement filePathStatement = null;
        try {
            // The statement is closed in finally whether or not execute throws. Every DELETE below
            // repeats this compile, execute and close pattern.
            filePathStatement = db.compileStatement(deleteFilePathSql.toString());
            if (filePathStatement != null) {
                filePathStatement.execute();
            }
        } finally {
            if (filePathStatement != null) {
                filePathStatement.close();
            }
        }
        StringBuilder sb = new StringBuilder();
        // id is a long, so it can be concatenated into the SQL without any quoting.
        sb.append("SELECT * FROM geo_data_and_s3file WHERE geo_s3_file_path_id = " + id + ";");
        ArrayList<PP3GGeoDataAndS3FileDBEntity> geoDataAndS3FileList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Reads every link row of this file into entities. The loop runs getCount times, reads
            // columns by name through getColumnIndex, and advances with moveToNext once per row.
            cursor = db.rawQuery(sb.toString(), null);
            Intrinsics.checkNotNullExpressionValue(cursor, "rawQuery(...)");
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                if (count == 0) {
                    geoDataAndS3FileList = null;
                } else {
                    for (int i = 0; i < count; i++) {
                        PP3GGeoDataAndS3FileDBEntity geoDataAndS3FileEntity = new PP3GGeoDataAndS3FileDBEntity();
                        geoDataAndS3FileEntity.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                        geoDataAndS3FileEntity.setCreated(cursor.getString(cursor.getColumnIndex("created")));
                        geoDataAndS3FileEntity.setGeoS3FilePathID(cursor.getLong(cursor.getColumnIndex("geo_s3_file_path_id")));
                        geoDataAndS3FileEntity.setGeoID(cursor.getInt(cursor.getColumnIndex("geo_id")));
                        geoDataAndS3FileList.add(geoDataAndS3FileEntity);
                        cursor.moveToNext();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Returns false when the link list was set to null. By this point the file path row has
        // already been deleted.
        if (geoDataAndS3FileList == null) {
            return false;
        }
        // Collects the geo ids this file linked to. A geo id linked twice by the same file appears
        // twice, which only repeats a value inside the IN lists built later.
        ArrayList<Integer> geoIDList = new ArrayList<>();
        Iterator<PP3GGeoDataAndS3FileDBEntity> it = geoDataAndS3FileList.iterator();
        Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
        while (it.hasNext()) {
            PP3GGeoDataAndS3FileDBEntity next = it.next();
            Intrinsics.checkNotNullExpressionValue(next, "next(...)");
            geoIDList.add(Integer.valueOf(next.getGeoID()));
        }
        // Wraps the single id in a list so the clause is built like the multi-id ones. For id 7
        // the SQL becomes DELETE FROM geo_data_and_s3file WHERE geo_s3_file_path_id IN(7);
        ArrayList<Long> geoS3FilePathIDList = new ArrayList<>();
        geoS3FilePathIDList.add(Long.valueOf(id));
        Intrinsics.checkNotNullParameter(db, "db");
        Intrinsics.checkNotNullParameter(db, "db");
        Intrinsics.checkNotNullParameter("geo_data_and_s3file", "dbTableName");
        Intrinsics.checkNotNullParameter(geoS3FilePathIDList, "geoS3FilePathIDList");
        // This file's link rows must be deleted before the count query below. Otherwise every geo
        // id would still find its own link, and none would ever be treated as unused.
        StringBuilder deleteLinkSql = new StringBuilder("DELETE FROM geo_data_and_s3file WHERE geo_s3_file_path_id IN(");
        StringBuilder filePathIDs = new StringBuilder();
        Iterator<Long> filePathIDIterator = geoS3FilePathIDList.iterator();
        Intrinsics.checkNotNullExpressionValue(filePathIDIterator, "iterator(...)");
        // Adds the ", " separator only once the builder is non-empty, so ids 3 and 5 give "3, 5"
        // with no leading or trailing comma.
        while (filePathIDIterator.hasNext()) {
            long filePathID = filePathIDIterator.next().longValue();
            if (filePathIDs.length() > 0) {
                filePathIDs.append(", ");
            }
            filePathIDs.append(filePathID);
        }
        deleteLinkSql.append((CharSequence) filePathIDs);
        deleteLinkSql.append(");");
        SQLiteStatement linkStatement = null;
        try {
            linkStatement = db.compileStatement(deleteLinkSql.toString());
            if (linkStatement != null) {
                linkStatement.execute();
            }
        } finally {
            if (linkStatement != null) {
                linkStatement.close();
            }
        }
        Intrinsics.checkNotNullParameter(db, "db");
        Intrinsics.checkNotNullParameter(db, "db");
        Intrinsics.checkNotNullParameter("geo_data_and_s3file", "dbTableName");
        Intrinsics.checkNotNullParameter(geoIDList, "geoIDList");
        // After the delete above, the only links left for these geo ids belong to other S3 files.
        // For example, suppose this file linked geo ids 10 and 11, and another file also links 11.
        // The query returns one row for 11, the counts become {11=1}, and only 10 is treated as
        // unused.
        StringBuilder selectGeoIDSql = new StringBuilder("SELECT geo_id FROM geo_data_and_s3file WHERE geo_id IN(");
        StringBuilder geoIDs = new StringBuilder();
        Iterator<Integer> geoIDIterator = geoIDList.iterator();
        Intrinsics.checkNotNullExpressionValue(geoIDIterator, "iterator(...)");
        while (geoIDIterator.hasNext()) {
            int geoID = geoIDIterator.next().intValue();
            if (geoIDs.length() > 0) {
                geoIDs.append(", ");
            }
            geoIDs.append(geoID);
        }
        selectGeoIDSql.append((CharSequence) geoIDs);
        selectGeoIDSql.append(");");
        // Number of remaining links per geo id
        HashMap geoIDCounts = new HashMap();
        Cursor geoIDCursor = null;
        try {
            String query = selectGeoIDSql.toString();
            Intrinsics.checkNotNullExpressionValue(query, "toString(...)");
            geoIDCursor = db.rawQuery(query, null);
            Intrinsics.checkNotNullExpressionValue(geoIDCursor, "rawQuery(...)");
            if (geoIDCursor.moveToFirst()) {
                int count = geoIDCursor.getCount();
                if (count == 0) {
                    geoIDCounts = null;
                } else {
                    for (int i = 0; i < count; i++) {
                        int geoID = geoIDCursor.getInt(geoIDCursor.getColumnIndex("geo_id"));
                        Integer current = (Integer) geoIDCounts.get(Integer.valueOf(geoID));
                        geoIDCounts.put(Integer.valueOf(geoID), Integer.valueOf(current == null ? 1 : current.intValue() + 1));
                        geoIDCursor.moveToNext();
                    }
                }
            }
        } finally {
            if (geoIDCursor != null) {
                geoIDCursor.close();
            }
        }
        // Replacing a null map with an empty one makes every collected geo id count as unused, the
        // same as when the query returned no rows.
        if (geoIDCounts == null) {
            geoIDCounts = new HashMap();
        }
        // Only the presence of a key matters here; the counts themselves are never compared. A
        // single remaining link is therefore enough to keep a geo id.
        ArrayList<Integer> unusedGeoIDList = new ArrayList<>();
        Iterator<Integer> remainingIterator = geoIDList.iterator();
        Intrinsics.checkNotNullExpressionValue(remainingIterator, "iterator(...)");
        while (remainingIterator.hasNext()) {
            int geoID = remainingIterator.next().intValue();
            if (geoIDCounts.get(Integer.valueOf(geoID)) == null) {
                unusedGeoIDList.add(Integer.valueOf(geoID));
            }
        }
        // When every geo id is still linked elsewhere, nothing more is deleted and the method
        // still returns true.
        if (unusedGeoIDList.size() > 0) {
            Intrinsics.checkNotNullParameter(db, "db");
            Intrinsics.checkNotNullParameter(db, "db");
            Intrinsics.checkNotNullParameter("geo_data", "dbTableName");
            Intrinsics.checkNotNullParameter(unusedGeoIDList, "geoIDList");
            // Deletes the geo_data rows of the unused geo ids first. Their rows in
            // geo_tag_data_and_geo_data are still in place at this point and are read next.
            StringBuilder deleteGeoDataSql = new StringBuilder("DELETE FROM geo_data WHERE geo_id IN(");
            StringBuilder unusedGeoIDs = new StringBuilder();
            Iterator<Integer> unusedIterator = unusedGeoIDList.iterator();
            Intrinsics.checkNotNullExpressionValue(unusedIterator, "iterator(...)");
            while (unusedIterator.hasNext()) {
                int geoID = unusedIterator.next().intValue();
                if (unusedGeoIDs.length() > 0) {
                    unusedGeoIDs.append(", ");
                }
                unusedGeoIDs.append(geoID);
            }
            deleteGeoDataSql.append((CharSequence) unusedGeoIDs);
            deleteGeoDataSql.append(");");
            SQLiteStatement geoDataStatement = null;
            try {
                geoDataStatement = db.compileStatement(deleteGeoDataSql.toString());
                if (geoDataStatement != null) {
                    geoDataStatement.execute();
                }
            } finally {
                if (geoDataStatement != null) {
                    geoDataStatement.close();
                }
            }
            // Gathers the geo tag ids linked to each unused geo id before the
            // geo_tag_data_and_geo_data rows for those ids are deleted below. A tag linked to
            // several unused geo ids is added once per link.
            ArrayList<Integer> geoTagIDList = new ArrayList<>();
            Iterator<Integer> tagLookupIterator = unusedGeoIDList.iterator();
            Intrinsics.checkNotNullExpressionValue(tagLookupIterator, "iterator(...)");
            while (tagLookupIterator.hasNext()) {
                int geoID = tagLookupIterator.next().intValue();
                // A new DAO on the same database is created for each geo id. A null result is
                // skipped, so that geo id contributes no tag ids.
                ArrayList<PP3GGeoTagDataAndGeoDataDBEntity> tagLinks = new GeoTagDataAndGeoDataDao(db).queryByGeoId(geoID, null);
                if (tagLinks != null) {
                    for (PP3GGeoTagDataAndGeoDataDBEntity tagLink : tagLinks) {
                        Intrinsics.checkNotNullExpressionValue(tagLink, "next(...)");
                        geoTagIDList.add(Integer.valueOf(tagLink.getGeoTagID()));
                    }
                }
            }
            Intrinsics.checkNotNullParameter(db, "db");
            Intrinsics.checkNotNullParameter(db, "db");
            Intrinsics.checkNotNullParameter("geo_tag_data_and_geo_data", "dbTableName");
            Intrinsics.checkNotNullParameter(unusedGeoIDList, "geoIDList");
            // Removes the tag links of the unused geo ids, so the tag query below only sees links
            // to geo data that remains.
            StringBuilder deleteTagLinkSql = new StringBuilder("DELETE FROM geo_tag_data_and_geo_data WHERE geo_id IN(");
            StringBuilder tagLinkGeoIDs = new StringBuilder();
            Iterator<Integer> tagLinkIterator = unusedGeoIDList.iterator();
            Intrinsics.checkNotNullExpressionValue(tagLinkIterator, "iterator(...)");
            while (tagLinkIterator.hasNext()) {
                int geoID = tagLinkIterator.next().intValue();
                if (tagLinkGeoIDs.length() > 0) {
                    tagLinkGeoIDs.append(", ");
                }
                tagLinkGeoIDs.append(geoID);
            }
            deleteTagLinkSql.append((CharSequence) tagLinkGeoIDs);
            deleteTagLinkSql.append(");");
            SQLiteStatement tagLinkStatement = null;
            try {
                tagLinkStatement = db.compileStatement(deleteTagLinkSql.toString());
                if (tagLinkStatement != null) {
                    tagLinkStatement.execute();
                }
            } finally {
                if (tagLinkStatement != null) {
                    tagLinkStatement.close();
                }
            }
            Intrinsics.checkNotNullParameter(db, "db");
            Intrinsics.checkNotNullParameter(db, "db");
            Intrinsics.checkNotNullParameter("geo_tag_data_and_geo_data", "dbTableName");
            Intrinsics.checkNotNullParameter(geoTagIDList, "geoTagIDList");
            // Applies the same reference check one level down. For example, tags 20 and 21 were
            // linked to geo id 10, and 21 is also linked to a geo id that remains. The query
            // returns 21, so only 20 ends up in the unused list.
            StringBuilder selectGeoTagIDSql = new StringBuilder("SELECT geo_tag_id FROM geo_tag_data_and_geo_data WHERE geo_tag_id IN(");
            StringBuilder geoTagIDs = new StringBuilder();
            Iterator<Integer> geoTagIDIterator = geoTagIDList.iterator();
            Intrinsics.checkNotNullExpressionValue(geoTagIDIterator, "iterator(...)");
            while (geoTagIDIterator.hasNext()) {
                int geoTagID = geoTagIDIterator.next().intValue();
                if (geoTagIDs.length() > 0) {
                    geoTagIDs.append(", ");
                }
                geoTagIDs.append(geoTagID);
            }
            selectGeoTagIDSql.append((CharSequence) geoTagIDs);
            selectGeoTagIDSql.append(");");
            // Number of remaining links per geo tag id
            HashMap geoTagIDCounts = new HashMap();
            Cursor geoTagIDCursor = null;
            try {
                String query = selectGeoTagIDSql.toString();
                Intrinsics.checkNotNullExpressionValue(query, "toString(...)");
                geoTagIDCursor = db.rawQuery(query, null);
                Intrinsics.checkNotNullExpressionValue(geoTagIDCursor, "rawQuery(...)");
                if (geoTagIDCursor.moveToFirst()) {
                    int count = geoTagIDCursor.getCount();
                    if (count == 0) {
                        geoTagIDCounts = null;
                    } else {
                        for (int i = 0; i < count; i++) {
                            int geoTagID = geoTagIDCursor.getInt(geoTagIDCursor.getColumnIndex("geo_tag_id"));
                            Integer current = (Integer) geoTagIDCounts.get(Integer.valueOf(geoTagID));
                            geoTagIDCounts.put(Integer.valueOf(geoTagID), Integer.valueOf(current == null ? 1 : current.intValue() + 1));
                            geoTagIDCursor.moveToNext();
                        }
                    }
                }
            } finally {
                if (geoTagIDCursor != null) {
                    geoTagIDCursor.close();
                }
            }
            // As with geo ids, a null map becomes empty, so every collected tag id counts as
            // unused.
            if (geoTagIDCounts == null) {
                geoTagIDCounts = new HashMap();
            }
            ArrayList<Integer> unusedGeoTagIDList = new ArrayList<>();
            Iterator<Integer> remainingTagIterator = geoTagIDList.iterator();
            Intrinsics.checkNotNullExpressionValue(remainingTagIterator, "iterator(...)");
            while (remainingTagIterator.hasNext()) {
                int geoTagID = remainingTagIterator.next().intValue();
                if (geoTagIDCounts.get(Integer.valueOf(geoTagID)) == null) {
                    unusedGeoTagIDList.add(Integer.valueOf(geoTagID));
                }
            }
            // Geo tags are deleted only when at least one collected tag has no link left;
            // otherwise the cascade stops here.
            if (unusedGeoTagIDList.size() > 0) {
                Intrinsics.checkNotNullParameter(db, "db");
                Intrinsics.checkNotNullParameter(db, "db");
                Intrinsics.checkNotNullParameter("geo_tag_data", "dbTableName");
                Intrinsics.checkNotNullParameter(unusedGeoTagIDList, "geoTagIDList");
                // Deletes the unused tags from geo_tag_data, keyed by geo_tag_id.
                StringBuilder deleteGeoTagSql = new StringBuilder("DELETE FROM geo_tag_data WHERE geo_tag_id IN(");
                StringBuilder unusedGeoTagIDs = new StringBuilder();
                Iterator<Integer> unusedTagIterator = unusedGeoTagIDList.iterator();
                Intrinsics.checkNotNullExpressionValue(unusedTagIterator, "iterator(...)");
                while (unusedTagIterator.hasNext()) {
                    int geoTagID = unusedTagIterator.next().intValue();
                    if (unusedGeoTagIDs.length() > 0) {
                        unusedGeoTagIDs.append(", ");
                    }
                    unusedGeoTagIDs.append(geoTagID);
                }
                deleteGeoTagSql.append((CharSequence) unusedGeoTagIDs);
                deleteGeoTagSql.append(");");
                SQLiteStatement geoTagStatement = null;
                try {
                    geoTagStatement = db.compileStatement(deleteGeoTagSql.toString());
                    if (geoTagStatement != null) {
                        geoTagStatement.execute();
                    }
                } finally {
                    if (geoTagStatement != null) {
                        geoTagStatement.close();
                    }
                }
                Intrinsics.checkNotNullParameter(db, "db");
                Intrinsics.checkNotNullParameter(db, "db");
                Intrinsics.checkNotNullParameter("geo_tag_data_and_notice_data", "dbTableName");
                Intrinsics.checkNotNullParameter(unusedGeoTagIDList, "geoTagIDList");
                // Removes the rows for the same unused tag ids from geo_tag_data_and_notice_data.
                // This method deletes from no other notice table.
                StringBuilder deleteNoticeLinkSql = new StringBuilder("DELETE FROM geo_tag_data_and_notice_data WHERE geo_tag_id IN(");
                StringBuilder noticeLinkGeoTagIDs = new StringBuilder();
                Iterator<Integer> noticeLinkIterator = unusedGeoTagIDList.iterator();
                Intrinsics.checkNotNullExpressionValue(noticeLinkIterator, "iterator(...)");
                while (noticeLinkIterator.hasNext()) {
                    int geoTagID = noticeLinkIterator.next().intValue();
                    if (noticeLinkGeoTagIDs.length() > 0) {
                        noticeLinkGeoTagIDs.append(", ");
                    }
                    noticeLinkGeoTagIDs.append(geoTagID);
                }
                deleteNoticeLinkSql.append((CharSequence) noticeLinkGeoTagIDs);
                deleteNoticeLinkSql.append(");");
                SQLiteStatement noticeLinkStatement = null;
                try {
                    noticeLinkStatement = db.compileStatement(deleteNoticeLinkSql.toString());
                    if (noticeLinkStatement != null) {
                        noticeLinkStatement.execute();
                    }
                } finally {
                    if (noticeLinkStatement != null) {
                        noticeLinkStatement.close();
                    }
                }
            }
        }
        // true means the file path row existed and its link rows were read. It does not tell the
        // caller how many geo data or geo tag rows were deleted, which may be none.
        return true;
    }
}
