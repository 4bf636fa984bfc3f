package jp.co.evvetro.ppsdk.core.interfaces

/**
 * Marker interface with no members.
 */
internal interface PP3CUtilAccessorIF {
}
