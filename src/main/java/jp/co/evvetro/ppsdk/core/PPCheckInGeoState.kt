/*
 * Lists the three check-in states, each with a lowercase string value.
 */
package jp.co.evvetro.ppsdk.core

enum class PPCheckInGeoState(val value: String) {
    UNKNOWN("unknown"),
    IN("in"),
    OUT("out")
}
