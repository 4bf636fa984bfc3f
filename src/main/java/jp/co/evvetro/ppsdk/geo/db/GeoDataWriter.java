/*
 * Replaces the stored geo data for one S3 file path with the contents of a downloaded JSON
 * document, all inside one SQLite transaction. execute first deletes the path's old rows through
 * GeoDBAccessor, then parses geoareas and geoarea_tags into in-memory lists and maps. It then
 * writes in a fixed order: area rows, the file path row, area-to-file links, tag rows, tag-to-area
 * links and tag notices. Rows that already exist are updated, or have their created time
 * refreshed, instead of being inserted again. A failed insert or update returns FALSE before the
 * transaction is marked successful, so endTransaction rolls back every change, including the
 * deletion.
 */
package jp.co.evvetro.ppsdk.geo.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoDataDao;
import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoTagDataAndGeoDataDao;
import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoTagDataAndNoticeDataDao;
import jp.co.evvetro.ppsdk.geo.geofence.db.dao.GeoTagDataDao;
import jp.co.evvetro.ppsdk.geo.geofence.db.dao.TimestampUtils;
import jp.co.evvetro.ppsdk.geo.l3.db.helper.GeoDatabaseHelper;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoS3FilePathDBEntity;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoTagDataDBEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One write job holding everything it needs in final fields; execute returns a Boolean wrapped as
 * Object.
 */
public final class GeoDataWriter extends DbRetryOperation {
    /**
     * Supplies the Android context for opening the database and is passed to the static
     * GeoDBAccessor helpers for deleting and for deriving the mesh.
     */
    public final GeoDBAccessor geoManager;
    /**
     * Key of the file whose rows are replaced; it is deleted first and then stored again in
     * geo_s3file_path.
     */
    public final String s3FilePath;
    /**
     * Raw JSON text expected to hold top-level geoareas and geoarea_tags arrays.
     */
    public final String geoJson;
    /**
     * Stored unchanged as last_update_time on the new geo_s3file_path row.
     */
    public final String lastUpdateTime;

    public GeoDataWriter(GeoDBAccessor geoManager, String s3FilePath, String geoJson, String lastUpdateTime) {
        this.geoManager = geoManager;
        this.s3FilePath = s3FilePath;
        this.geoJson = geoJson;
        this.lastUpdateTime = lastUpdateTime;
    }

    @Override
    public final Object execute() {
        // Declared outside the try so the outer finally can close it even when a later step
        // throws.
        GeoDatabaseHelper helper = null;
        try {
            // A null helper means no database can be opened; FALSE is returned before any
            // transaction starts.
            helper = GeoDatabaseHelper.PROVIDER.getDatabase(geoManager.context);
            if (helper == null) {
                return Boolean.FALSE;
            }

            SQLiteDatabase db = helper.getWritableDatabase();
            // Every step below runs in this transaction, and only setTransactionSuccessful near
            // the end commits it; each early return leaves it unmarked, so endTransaction undoes
            // all writes.
            db.beginTransaction();
            try {
                // Old rows for this path are removed before the new ones are written; if the
                // delete reports false, nothing else runs and the rolled-back transaction ends
                // with FALSE.
                if (GeoDBAccessor.deleteS3FilePathAndRelatedData(geoManager, db, s3FilePath)) {

                    // geoIds keeps area ids in JSON order, repeats included, while geoData keeps
                    // one JSON string per id; with two areas sharing id 5, geoIds holds 5 twice
                    // and geoData keeps the later area's JSON.
                    List<Integer> geoIds = new ArrayList<>();
                    Map<Integer, String> geoData = new HashMap<>();
                    // geoTags maps an area id to its tag ids; geoTagIds, geoTagData and
                    // geoTagNotice hold the tag list's ids, names and notice arrays.
                    Map<Integer, List<Integer>> geoTags = new HashMap<>();
                    List<Integer> geoTagIds = new ArrayList<>();
                    Map<Integer, String> geoTagData = new HashMap<>();
                    Map<Integer, JSONArray> geoTagNotice = new HashMap<>();

                    JSONObject rootJson = new JSONObject(geoJson);
                    JSONArray geoareas = rootJson.optJSONArray("geoareas");
                    // Without a geoareas array nothing is written and the method falls through to
                    // FALSE, so the delete above is rolled back as well.
                    if (geoareas != null) {
                        int geoareasLen = geoareas.length();
                        for (int geoareasIdx = 0; geoareasIdx < geoareasLen; geoareasIdx++) {
                            JSONObject areaJson = geoareas.optJSONObject(geoareasIdx);
                            Object rawId = areaJson.opt("id");
                            // Only values parsed as Integer count as ids; a number such as 12
                            // passes, while 12.5 or the string "12" yields null and the area is
                            // skipped.
                            Integer geo_id = rawId instanceof Integer ? (Integer) rawId : null;
                            if (geo_id != null) {
                                geoIds.add(geo_id);
                                // The whole area object is kept as text and becomes the geo_data
                                // column.
                                geoData.put(geo_id, areaJson.toString());
                                JSONArray tagsArray = areaJson.optJSONArray("geoarea_tags");
                                if (tagsArray != null) {
                                    List<Integer> tags = new ArrayList<>();
                                    int tagsArrayLen = tagsArray.length();
                                    for (int tagsArrayIdx = 0; tagsArrayIdx < tagsArrayLen; tagsArrayIdx++) {
                                        Object rawTag = tagsArray.opt(tagsArrayIdx);
                                        // Non-integer entries in geoarea_tags are dropped without
                                        // error; an area with no tag array gets no geoTags entry.
                                        Integer tag = rawTag instanceof Integer ? (Integer) rawTag : null;
                                        if (tag != null) {
                                            tags.add(tag);
                                        }
                                    }
                                    geoTags.put(geo_id, tags);
                                }
                            }
                        }

                        JSONArray geoAreaTags = rootJson.optJSONArray("geoarea_tags");
                        // A missing top-level tag array is treated as empty, so areas can still be
                        // stored without tags.
                        if (geoAreaTags == null) {
                            geoAreaTags = new JSONArray();
                        }
                        int geoAreaTagsLen = geoAreaTags.length();
                        for (int geoAreaTagsIdx = 0; geoAreaTagsIdx < geoAreaTagsLen; geoAreaTagsIdx++) {
                            JSONObject geoAreaTagsJson = geoAreaTags.optJSONObject(geoAreaTagsIdx);
                            Object rawId = geoAreaTagsJson.opt("id");
                            Integer geoAreaTag_id = rawId instanceof Integer ? (Integer) rawId : null;
                            if (geoAreaTag_id != null) {
                                // The id is recorded even when the name is missing; such ids are
                                // later skipped because geoTagData has no name for them.
                                geoTagIds.add(geoAreaTag_id);
                                Object rawName = geoAreaTagsJson.opt("name");
                                String geoAreaTag_name = rawName instanceof String ? (String) rawName : null;
                                if (geoAreaTag_name != null) {
                                    // Notices are kept only for tags that have both an integer id
                                    // and a string name.
                                    geoTagData.put(geoAreaTag_id, geoAreaTag_name);
                                    JSONArray notices = geoAreaTagsJson.optJSONArray("notices");
                                    if (notices != null) {
                                        geoTagNotice.put(geoAreaTag_id, notices);
                                    }
                                }
                            }
                        }

                        // Upserts one geo_data row per distinct area id, querying by a one-element
                        // id list to see whether the row exists.
                        for (Map.Entry<Integer, String> entry : geoData.entrySet()) {
                            int geoId = entry.getKey();
                            // Within this loop geoJson names the area's own JSON text, shadowing
                            // the field holding the whole document.
                            String geoJson = entry.getValue();
                            ArrayList<Integer> geoIdList = new ArrayList<>();
                            geoIdList.add(geoId);
                            ArrayList<?> lists = new GeoDataDao(db).selectByGeoIds(geoIdList);
                            // A non-empty result means the area is already stored, so its row is
                            // updated in place; otherwise a new row is inserted.
                            if (lists != null && !lists.isEmpty()) {
                                ContentValues values = new ContentValues();
                                // ContentValues keeps one value per key, so the formatted time put
                                // here is replaced by the later put of created from
                                // TimestampUtils.
                                DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
                                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                values.put("created", format.format(new Date()));
                                values.put("geo_id", Integer.valueOf(geoId));
                                values.put("geo_data", geoJson);
                                // "created" is set again from the shared timestamp before writing
                                values.put("created", TimestampUtils.currentUtcTimestamp());
                                // update reports an affected row count; a negative count ends the
                                // method with FALSE and a rollback.
                                if (db.update("geo_data", values, "geo_id = ?", new String[]{String.valueOf(geoId)}) < 0) {
                                    return Boolean.FALSE;
                                }
                            } else {
                                ContentValues values = new ContentValues();
                                DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
                                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                values.put("created", format.format(new Date()));
                                values.put("geo_id", Integer.valueOf(geoId));
                                values.put("geo_data", geoJson);
                                values.put("created", TimestampUtils.currentUtcTimestamp());
                                // insert returns the new row id, or a negative value when the row
                                // could not be written.
                                if (db.insert("geo_data", null, values) < 0L) {
                                    return Boolean.FALSE;
                                }
                            }
                        }

                        // The entity gathers the path row's values, with the mesh derived from the
                        // path by GeoDBAccessor and the update flag cleared.
                        PP3GGeoS3FilePathDBEntity s3FilePathEntity = new PP3GGeoS3FilePathDBEntity();
                        s3FilePathEntity.setGeoS3FilePath(s3FilePath);
                        s3FilePathEntity.setLastUpdateTime(lastUpdateTime);
                        s3FilePathEntity.setGeoMesh(GeoDBAccessor.getMeshFromS3FilePath(geoManager, s3FilePath));
                        s3FilePathEntity.setUpdateFlag(false);

                        ContentValues s3Values = new ContentValues();
                        s3Values.put("geo_s3_file_path", s3FilePathEntity.getGeoS3FilePath());
                        s3Values.put("last_update_time", s3FilePathEntity.getLastUpdateTime());
                        s3Values.put("geo_mesh", s3FilePathEntity.getGeoMesh());
                        // The boolean flag is stored as 1 or 0.
                        s3Values.put("update_flag", Integer.valueOf(s3FilePathEntity.getUpdateFlag() ? 1 : 0));
                        s3Values.put("created", TimestampUtils.currentUtcTimestamp());
                        // The row id returned here is the foreign key written into every
                        // geo_data_and_s3file link below, so this insert must come before those
                        // links.
                        long table_id = db.insert("geo_s3file_path", null, s3Values);
                        if (table_id < 0L) {
                            return Boolean.FALSE;
                        }

                        // Inserts one link per entry in geoIds, so an area id that appeared twice
                        // in the JSON yields two links to the same file row.
                        for (int geoIdsIdx : geoIds) {
                            ContentValues values = new ContentValues();
                            DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
                            format.setTimeZone(TimeZone.getTimeZone("UTC"));
                            values.put("created", format.format(new Date()));
                            values.put("geo_s3_file_path_id", Long.valueOf(table_id));
                            values.put("geo_id", Integer.valueOf(geoIdsIdx));
                            values.put("created", TimestampUtils.currentUtcTimestamp());
                            if (db.insert("geo_data_and_s3file", null, values) < 0L) {
                                return Boolean.FALSE;
                            }
                        }

                        // Upserts geo_tag_data for each tag that had a name; a tag counts as
                        // stored only when the DAO returns an entity whose created value is
                        // non-null.
                        for (int geoTagId : geoTagIds) {
                            String geoTagName = geoTagData.get(geoTagId);
                            if (geoTagName != null) {
                                PP3GGeoTagDataDBEntity geoTagDataEntries = new GeoTagDataDao(db).getByGeoTagId(geoTagId);
                                if (geoTagDataEntries != null && geoTagDataEntries.getCreated() != null) {
                                    ContentValues values = new ContentValues();
                                    DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
                                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    values.put("created", format.format(new Date()));
                                    values.put("geo_tag_id", Integer.valueOf(geoTagId));
                                    values.put("geo_tag_name", geoTagName);
                                    values.put("created", TimestampUtils.currentUtcTimestamp());
                                    // The matching row is rewritten with the current name and a
                                    // fresh created time.
                                    if (db.update("geo_tag_data", values, "geo_tag_id = ?", new String[]{String.valueOf(geoTagId)}) < 0) {
                                        return Boolean.FALSE;
                                    }
                                } else {
                                    ContentValues values = new ContentValues();
                                    DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
                                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    values.put("created", format.format(new Date()));
                                    values.put("geo_tag_id", Integer.valueOf(geoTagId));
                                    values.put("geo_tag_name", geoTagName);
                                    values.put("created", TimestampUtils.currentUtcTimestamp());
                                    if (db.insert("geo_tag_data", null, values) < 0L) {
                                        return Boolean.FALSE;
                                    }
                                }
                            }
                        }

                        // Links each area to its listed tags; an existing pair only has its
                        // created time refreshed through the DAO, and a new pair is inserted.
                        for (int geoId : geoIds) {
                            List<Integer> geoTagIdList = geoTags.get(geoId);
                            if (geoTagIdList != null) {
                                for (int geoTagId : geoTagIdList) {
                                    ArrayList<?> geoTagDatanGeoDataEntities = new GeoTagDataAndGeoDataDao(db).queryByGeoId(geoId, Integer.valueOf(geoTagId));
                                    if (geoTagDatanGeoDataEntities != null && !geoTagDatanGeoDataEntities.isEmpty()) {
                                        // The result of updateCreated is not checked, so only a
                                        // failed insert in this loop can abort the write.
                                        new GeoTagDataAndGeoDataDao(db).updateCreated(geoId, geoTagId);
                                        continue;
                                    }
                                    ContentValues values = new ContentValues();
                                    DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
                                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    values.put("created", format.format(new Date()));
                                    values.put("geo_tag_id", Integer.valueOf(geoTagId));
                                    values.put("geo_id", Integer.valueOf(geoId));
                                    values.put("created", TimestampUtils.currentUtcTimestamp());
                                    if (db.insert("geo_tag_data_and_geo_data", null, values) < 0L) {
                                        return Boolean.FALSE;
                                    }
                                }
                            }
                        }

                        // Stores notices per tag: an event equal to "inside" gives one row per
                        // inside push id, and any other event gives a single row with a null
                        // inside_push_id.
                        for (int geoTagId : geoTagIds) {
                            JSONArray noticeIdArray = geoTagNotice.get(geoTagId);
                            if (noticeIdArray != null) {
                                int noticeIdArrayLen = noticeIdArray.length();
                                for (int noticeIdArrayIdx = 0; noticeIdArrayIdx < noticeIdArrayLen; noticeIdArrayIdx++) {
                                    JSONObject noticeIdArrayJson = noticeIdArray.optJSONObject(noticeIdArrayIdx);
                                    Object rawNoticeId = noticeIdArrayJson.opt("id");
                                    // Notices without an integer id or a string event are skipped.
                                    Integer notice_id = rawNoticeId instanceof Integer ? (Integer) rawNoticeId : null;
                                    if (notice_id != null) {
                                        int noticeId = notice_id;
                                        Object rawEvent = noticeIdArrayJson.opt("event");
                                        String notice_event = rawEvent instanceof String ? (String) rawEvent : null;
                                        if (notice_event != null) {
                                            if (notice_event.equals("inside")) {
                                                // A missing inside_push_ids array is read as empty,
                                                // so such an inside notice adds no rows.
                                                JSONArray insidePushIdArray = noticeIdArrayJson.optJSONArray("inside_push_ids");
                                                if (insidePushIdArray == null) {
                                                    insidePushIdArray = new JSONArray();
                                                }
                                                int insidePushIdArrayLen = insidePushIdArray.length();
                                                for (int insidePushIdArrayIdx = 0; insidePushIdArrayIdx < insidePushIdArrayLen; insidePushIdArrayIdx++) {
                                                    Object rawId = insidePushIdArray.opt(insidePushIdArrayIdx);
                                                    Integer insidePushId = rawId instanceof Integer ? (Integer) rawId : null;
                                                    if (insidePushId != null) {
                                                        // Lookup by tag, notice and push id; for tag 3 and
                                                        // notice {id 7, event "inside", inside_push_ids [1,
                                                        // 2]}, rows (3, 7, 1) and (3, 7, 2) are each
                                                        // refreshed if present or inserted if not.
                                                        ArrayList<?> geoTagDataAndNoticeDataEntities = new GeoTagDataAndNoticeDataDao(db).queryByGeoTagId(geoTagId, notice_id, insidePushId);
                                                        if (geoTagDataAndNoticeDataEntities != null && !geoTagDataAndNoticeDataEntities.isEmpty()) {
                                                            new GeoTagDataAndNoticeDataDao(db).updateCreated(geoTagId, noticeId, insidePushId);
                                                        } else {
                                                            ContentValues values = new ContentValues();
                                                            DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
                                                            format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                                            values.put("created", format.format(new Date()));
                                                            values.put("geo_tag_id", Integer.valueOf(geoTagId));
                                                            values.put("notice_id", notice_id);
                                                            values.put("event", notice_event);
                                                            values.put("inside_push_id", insidePushId);
                                                            values.put("created", TimestampUtils.currentUtcTimestamp());
                                                            if (db.insert("geo_tag_data_and_notice_data", null, values) < 0L) {
                                                                return Boolean.FALSE;
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                // For a non-inside notice the lookup passes null as
                                                // the push id; for tag 3 and notice {id 8, event
                                                // "x"} the single row (3, 8, "x", null) is inserted
                                                // unless one is found.
                                                ArrayList<?> geoTagDataAndNoticeDataEntities = new GeoTagDataAndNoticeDataDao(db).queryByGeoTagId(geoTagId, notice_id, null);
                                                if (geoTagDataAndNoticeDataEntities == null || geoTagDataAndNoticeDataEntities.isEmpty()) {
                                                    ContentValues values = new ContentValues();
                                                    DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
                                                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                                    values.put("created", format.format(new Date()));
                                                    values.put("geo_tag_id", Integer.valueOf(geoTagId));
                                                    values.put("notice_id", notice_id);
                                                    values.put("event", notice_event);
                                                    values.put("inside_push_id", (Integer) null);
                                                    values.put("created", TimestampUtils.currentUtcTimestamp());
                                                    // A successful insert moves to the next notice,
                                                    // skipping the refresh below; a failed one returns
                                                    // FALSE.
                                                    if (db.insert("geo_tag_data_and_notice_data", null, values) >= 0L) {
                                                        continue;
                                                    }
                                                    return Boolean.FALSE;
                                                }
                                                // Reached only when a row was found, which then has
                                                // its created time refreshed.
                                                new GeoTagDataAndNoticeDataDao(db).updateCreated(geoTagId, noticeId, null);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Marking success here is what lets endTransaction commit every write
                        // above.
                        db.setTransactionSuccessful();
                        return Boolean.TRUE;
                    }
                }
                // Reached when the delete failed or when geoareas was missing; nothing was marked
                // successful, so all changes are discarded.
                return Boolean.FALSE;
            } catch (JSONException ignored) {
                // Unparsable JSON: the transaction is rolled back, yet success is reported
                return Boolean.TRUE;
            } finally {
                // Runs on every exit from the inner try, committing only if
                // setTransactionSuccessful was called and otherwise rolling back.
                db.endTransaction();
            }
        } finally {
            // Closing happens after endTransaction, since the inner finally completes before this
            // outer one.
            if (helper != null) {
                helper.close();
            }
        }
    }
}
