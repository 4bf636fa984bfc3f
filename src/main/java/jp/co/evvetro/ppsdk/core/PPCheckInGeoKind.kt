/*
 * Enumerates the two area shapes, each paired with a lowercase string value.
 */
package jp.co.evvetro.ppsdk.core

enum class PPCheckInGeoKind(val value: String) {
    CIRCLE("circle"),
    POLYGON("polygon")
}
