package jp.co.evvetro.ppsdk.core.interfaces

/**
 * One function is registered per event type, and the Boolean result of triggerEvent reports the
 * outcome of running it.
 */
interface PP3CDetectNotificeManagerIF {
    /**
     * Eventに必要な Functionを渡す
     * @param type イベント種別
     * @param eventFunction イベント発生時に実行する処理
     */
    fun setEvent(type: PP3CLibraryRelayDataEntity.EventType, eventFunction: (PP3CLibraryRelayDataEntity) -> Unit)

    /**
     * Eventに必要な Functionを実行する
     * @param type イベント種別
     * @param data イベントに渡すデータ
     */
    fun triggerEvent(type: PP3CLibraryRelayDataEntity.EventType, data: PP3CLibraryRelayDataEntity): Boolean
}
