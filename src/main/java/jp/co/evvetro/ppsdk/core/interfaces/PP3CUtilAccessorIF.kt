/*
 * Declares no members, so implementers get only this type.
 */
package jp.co.evvetro.ppsdk.core.interfaces

interface PP3CUtilAccessorIF {
}
