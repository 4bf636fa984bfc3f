/*
 * Each constant pairs an event kind with its lowercase string value.
 */
package jp.co.evvetro.ppsdk.geo

// GEO地理イベント種別
enum class PPGEOEvent(val value: String) {
    NONE("none"),
    AT("at"),
    LEFT("left"),
    INSIDE("inside"),
    REMOVE("remove")
}
