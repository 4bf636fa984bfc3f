package jp.co.evvetro.ppsdk.core.interfaces

/**
 * Data handed from one library to another through the detect notice manager.
 */
class PP3CLibraryRelayDataEntity {
    var noticeDataEntity: NoticeDataEntity? = null
    var detectDataEntity: DetectDataEntity? = null

    /** The event types a function can be registered for. */
    enum class EventType {
        geo,
        notice,
    }

    /** The detection event that triggers a notice. */
    enum class TriggerEventType {
        at,
        left,
        inside,
    }

    /** A notice to trigger, with the geo and tag that were detected. */
    data class NoticeDataEntity(
        val noticeDataId: Int,
        val eventType: EventType,
        val geoId: Int,
        val geoTagId: Int,
        val triggerEventType: TriggerEventType
    )

    /** A detection request, carrying the push ID of an inside push. */
    data class DetectDataEntity(
        val insidePushId: Int
    )
}
