package jp.co.evvetro.ppsdk.geo

import androidx.annotation.Keep
import java.io.Serializable
import java.util.Date

/**
 * ジオロケーション情報を格納するためのクラスです。
 */
data class PPGEOResult(
    val geoId:              Int,
    val geoName:            String,
    val geoEvent:           PPGEOEvent,
    val geoDwellTime:       Long,
    val geoAtTime:          Date?,
    val geoLastUpdateTime:  Date?,
    val geoKind:            PPGEOKind,
    val centerCoordinate:   PPGEOLocation,
    val geoRadius:          Double,
    val apexCoordinates:    List<PPGEOLocation>,
    val geoTags:            List<PPGEOTagResult>
) : Serializable {

    /**
     * ジオロケーション情報のジオフェンスで使用する座標データです。
     *
     * @param latitude  緯度
     * @param longitude 経度
     */
    @Keep
    data class PPGEOLocation(
        val latitude    : Double,
        val longitude   : Double
    ) : Serializable

    /**
     * ジオロケーション実測データのタグで使用するタグ情報です。
     *
     * @param geoTagName          タグ名
     * @param geoTagEvent         ジオロケーションのイベント
     * @param geoTagDwellTime     エリア滞在時間
     * @param geoTagAtTime        エリア進入日時
     * @param geoTagLastUpdateTime 最終滞在日時
     */
    @Keep
    data class PPGEOTagResult(
        val geoTagId            : Int,
        val geoTagName          : String,        // タグ名
        val geoTagEvent         : PPGEOEvent,    // ジオロケーションのイベント
        val geoTagDwellTime     : Long,          // エリア滞在時間
        val geoTagAtTime        : Date?,         // エリア進入日時
        val geoTagLastUpdateTime: Date?          // 最終滞在日時
    ) : Serializable
}
