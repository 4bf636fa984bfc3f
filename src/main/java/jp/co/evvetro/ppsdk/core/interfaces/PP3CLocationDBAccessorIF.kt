package jp.co.evvetro.ppsdk.core.interfaces

/**
 * Access to the location table; failures come back as null, false or -1.
 */
interface PP3CLocationDBAccessorIF {
    fun deleteLocationListByIDList(idList: ArrayList<Long>): Boolean
    fun getLocationList(category: Int): ArrayList<PP3CLocationDBEntity>?
    fun getLocation(id: Long): PP3CLocationDBEntity?
    fun countLocationData(): Int?
    fun registerLocation(locationData: PP3CLocationDBEntity): Long
    fun updateLocation(id: Long, locationData: PP3CLocationDBEntity): Long
}
