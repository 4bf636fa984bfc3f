package jp.co.evvetro.ppsdk.geo.geodetect

// ジオ判定結果(位置とエリアの関係、ステート記録の種別)
enum class InclusionResult(val value: String) {
    /**
     * IN, OUT and UNKNOWN values are the geo_state column values; REGISTER, REMOVE and INSIDE
     * only select which time registerGeoState stamps.
     */
    IN("in"),
    OUT("out"),
    UNKNOWN("unknown"),
    INSIDE("inside"),
    REGISTER("regist"),
    REMOVE("remove")
}
