/*
 * Each constant pairs a shape kind with its lowercase string value.
 */
package jp.co.evvetro.ppsdk.geo

// GEO種別
enum class PPGEOKind(val value: String) {
    UNKNOWN("unknown"),
    CIRCLE("circle"),
    POLYGON("polygon")
}
