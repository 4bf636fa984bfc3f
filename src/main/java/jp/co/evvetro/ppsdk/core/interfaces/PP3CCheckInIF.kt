package jp.co.evvetro.ppsdk.core.interfaces

import java.util.HashMap

import jp.co.evvetro.ppsdk.core.PPCheckInResult

/**
 * Implementations are registered under a callback ID such as geo or beacon.
 */
interface PP3CCheckInIF {

    /**
     * チェックイン処理可能かを返すメソッド
     * @return PP3CCheckInAvailableResult 可否の結果
     */
    fun isCheckInAvailable(): PP3CCheckInAvailableResult

    /**
     * チェックイン処理用メソッド
     * @param option オプション
     * @return チェックインの処理結果
     */
    suspend fun checkIn(option: HashMap<String, String>?): Pair<PP3CCheckInAvailableResult, PPCheckInResult>

    /**
     * チェックイン中に処理をキャンセルする為のメソッド
     * キャンセル状態の場合、チェックインが処理されない
     */
    fun cancelCheckIn()

}
