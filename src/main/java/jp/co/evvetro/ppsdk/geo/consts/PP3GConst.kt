/*
 * Shared constants for the geo module: the database file path and version, table names, a
 * timestamp pattern, area name strings and Intent extra keys. As const vals in an internal object,
 * they are inlined at compile time and visible only inside this module.
 */
package jp.co.evvetro.ppsdk.geo.consts

internal object PP3GConst {
    internal const val DATABASE_NAME_GEO = "/ppsdk3/db/geo.ppdb"
    internal const val GEO_DATABASE_VERSION: Int = 2
    internal const val DATABASE_TABLE_NAME_GEO_DATA: String = "geo_data"
    internal const val DATABASE_TABLE_NAME_GEO_TAG_DATA: String = "geo_tag_data"
    internal const val DATABASE_TABLE_NAME_GEO_S3FILE_PATH: String = "geo_s3file_path"
    internal const val DATABASE_TABLE_NAME_GEO_DATA_AND_S3FILE: String = "geo_data_and_s3file"
    internal const val DATABASE_TABLE_NAME_GEO_TAG_DATA_AND_GEO_DATA: String = "geo_tag_data_and_geo_data"
    internal const val DATABASE_TABLE_NAME_GEO_STATE: String = "geo_state"
    internal const val DATABASE_TABLE_NAME_GEO_TAG_DATA_AND_NOTICE_DATA: String = "geo_tag_data_and_notice_data"
    /**
     * The fields are fixed-width and zero-padded from year down to milliseconds, so strings in
     * this form sort in the same order as the times they hold.
     */
    internal const val DATABASE_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS"

    internal const val PP_GEO_AREA_LARGE_NAME: String = "PolyGeoAreaLarge"
    internal const val PP_GEO_AREA_POLYGON_NAME: String = "PolyGeoArea"
    /**
     * Equals PP_GEO_AREA_POLYGON_NAME followed by an underscore.
     */
    internal const val PP_GEO_AREA_POLYGON_PREFIX: String = "PolyGeoArea_"

    internal const val INTENT_KEY_GEO_RESULT: String = "intent_key_geo_result"
    internal const val INTENT_KEY_GEO_EVENT_CONTINUE_FLAG: String = "intent_key_event_continue_flag"
    internal const val INTENT_KEY_INSIDE_PUSH_ID: String = "intent_key_inside_push_id"
    internal const val WORK_INTENT_KEY_ACTION = "intent_key_action"
}
