package jp.co.evvetro.ppsdk.core.interfaces

/**
 * Typed access to the SDK's shared preferences.
 */
interface PP3CSharePreferenceAccessorIF {
    fun getBoolean(name: String, def: Boolean): Boolean
    fun getInt(name: String, def: Int): Int
    fun getKeyFlag(name: String): Boolean
    /** The log index: each read increments it and returns the new value. */
    val logIdx: Int
    fun getLong(name: String, def: Long): Long
    fun getString(name: String, def: String?): String?
    fun putBoolean(name: String, value: Boolean)
    fun putInt(name: String, value: Int)
    fun putLong(name: String, value: Long)
    fun putString(name: String, value: String?)
    fun removeKey(name: String)
}
