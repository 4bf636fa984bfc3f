package jp.co.evvetro.ppsdk.core.interfaces

/**
 * The context of one library (geo, beacon, notice, locationGx); the SDK context holds one per
 * library. The library builds its components, then wires their callbacks.
 */
interface PP3CLibraryContextIF {
    fun setupComponent()
    fun setupCallback()
}
