package jp.co.evvetro.ppsdk.core.interfaces

/**
 * Marker interface for the context of one library (geo, beacon, notice, locationGx); the SDK
 * context holds one per library.
 */
interface PP3CLibraryContextIF {
}
