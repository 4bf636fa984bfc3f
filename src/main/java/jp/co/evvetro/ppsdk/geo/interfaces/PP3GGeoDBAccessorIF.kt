/*
 * Declares the storage operations for geo records: registering, listing, counting and deleting geo
 * data, state rows, file-path rows looked up by mesh, and tag and notice links. Most lookups
 * return ArrayLists of the entity classes in this package. Writes report their result as a
 * Boolean, or as an Int for state rows.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

internal interface PP3GGeoDBAccessorIF {

    // geo_data
    fun registerGeoDBData(geoListData: String, s3GeoFilePath: String, lastUpdateTime: String): Boolean

    /**
     * The return type is Any? and the table is chosen by name, so callers must cast the result
     * themselves.
     */
    fun getGeoDataList(limit: Int, tableName: String): Any?

    fun getGeoDataListByGeoIDList(geoIDList: ArrayList<Int>): ArrayList<PP3GGeoDataDBEntity>

    fun getGeoDataListByInsidePushId(insidePushId: Int): ArrayList<PP3GGeoDataDBEntity>

    /**
     * The count is nullable, so callers must handle null separately from a count of zero.
     */
    fun countGeoDBData(tableName: String): Int?

    fun deleteGeoDBDataByGeoS3FilePath(geoS3FilePath: String): Boolean

    // geo_state
    fun registerGeoStateData(geoStateData: PP3GGeoStateDBEntity): Int

    fun deleteGeoStateDataByGeoIDList(geoIDList: ArrayList<Int>): Boolean

    fun deleteGeoStateDataBeforeTime(time: String): Boolean

    fun deleteGeoStateDataUnnecessaryOutState(time: String): Boolean

    fun getGeoStateListByGeoTagId(geoTagId: Int): ArrayList<PP3GGeoStateDBEntity>

    fun getGeoStateDataListByGeoIDList(geoIDList: ArrayList<Int>): ArrayList<PP3GGeoStateDBEntity>

    // geo_s3file_path
    fun getS3FilePathListByMeshList(meshList: ArrayList<String>, update_flag: Boolean): ArrayList<PP3GGeoS3FilePathDBEntity>

    fun getGeoS3FilePathDataList(notIncludeStart: String, limit: Int): ArrayList<PP3GGeoS3FilePathDBEntity>

    fun registerOrUpdateGeoS3FilePath(entity: PP3GGeoS3FilePathDBEntity): Boolean

    // geo_tag_data_and_notice_data
    fun getGeoTagDataAndNoticeDataListByGeoTagId(geoTagId: Int): ArrayList<PP3GGeoTagDataAndNoticeDataDBEntity>

    // geo_data
    fun getGeoDataListByMeshList(meshList: ArrayList<String>, notIncludeStart: Int?, limit: Int?): ArrayList<PP3GGeoDataDBEntity>

    // geo_tag_data
    fun getGeoTagDataListByGeoTagId(geoTagId: Int): PP3GGeoTagDataDBEntity?
}
