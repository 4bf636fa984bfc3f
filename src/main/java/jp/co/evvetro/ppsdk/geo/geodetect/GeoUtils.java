/*
 * Turns geo-area records stored as JSON into detection entities and decides where a position lies
 * relative to them. detectInMeshes reads the records for a list of mesh codes through the accessor
 * and parses them with parseGeoAreas. It then splits them into circle areas, ordered by their
 * distance from the position, and all other areas. classifyCircle answers IN, OUT or UNKNOWN for
 * one circle, and classifyPolygon answers IN or OUT for one polygon. collectNewEntries and
 * collectAbsentEntries compare two area lists by geoId; every method is static and keeps no state
 * between calls.
 */
package jp.co.evvetro.ppsdk.geo.geodetect;

import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDataDBEntity;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/**
 * ジオエリアの判定を行うユーティリティ
 */
public abstract class GeoUtils {

    /**
     * MeshCodeList範囲内のエリアのジオデータをDB（PP3GGeoDBAccessorIF）から取得し、円エリアとそれ以外に分けます
     *
     * @param geoDBAccessor DBアクセスクラス
     * @param meshList      MeshCodeList範囲
     * @param latitude      緯度
     * @param longitude     経度
     * @return 円エリアのリストとそれ以外のエリアのリストの組<br>
     * 円エリアは現在位置から円周までの距離で並べ替え済
     */
    public static Pair<ArrayList<GeoDetectDataEntity>, ArrayList<GeoDetectDataEntity>> detectInMeshes(PP3GGeoDBAccessorIF geoDBAccessor, ArrayList meshList, double latitude, double longitude) {
        Intrinsics.checkNotNullParameter(geoDBAccessor, "geoDBAccessor");
        Intrinsics.checkNotNullParameter(meshList, "meshList");
        // The query result may be null or empty; either case yields a pair of two empty lists, as
        // does a list whose records all fail to parse.
        ArrayList<PP3GGeoDataDBEntity> geoDataListByMeshList = geoDBAccessor.getGeoDataListByMeshList(meshList, null, null);
        if (geoDataListByMeshList != null && geoDataListByMeshList.size() > 0) {
            ArrayList geoDetectList = parseGeoAreas(geoDataListByMeshList);
            if (geoDetectList.size() > 0) {
                Intrinsics.checkNotNullParameter(geoDetectList, "geoDetectList");
                ArrayList circleList = new ArrayList();
                ArrayList otherList = new ArrayList();
                // distanceMap is keyed by the entity itself, so two circle entities that compare
                // equal share one slot and the later distance wins.
                HashMap distanceMap = new HashMap();
                Iterator it = geoDetectList.iterator();
                Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
                while (it.hasNext()) {
                    Object next = it.next();
                    Intrinsics.checkNotNullExpressionValue(next, "next(...)");
                    GeoDetectDataEntity geoDetectDataEntity = (GeoDetectDataEntity) next;
                    // Any type other than exactly "circle", including an empty or unknown type,
                    // goes to the second list.
                    if (!Intrinsics.areEqual("circle", geoDetectDataEntity.geoType)) {
                        otherList.add(geoDetectDataEntity);
                    } else {
                        GeometryCircleEntity geometryCircleEntity = geoDetectDataEntity.circleGeometry;
                        // A circle entity without geometry is dropped and lands in neither list.
                        if (geometryCircleEntity != null) {
                            double d = geometryCircleEntity.lat;
                            double d2 = geometryCircleEntity.lon;
                            int i = geometryCircleEntity.radius;
                            float[] fArr = new float[1];
                            // distanceBetween writes the distance in metres to the centre into
                            // fArr[0]; e.g. a point 300 m from the centre of a 500 m circle stores
                            // -200, and one 800 m away stores 300.
                            Location.distanceBetween(latitude, longitude, d, d2, fArr);
                            // 円周までの距離（円の内側では負の値）
                            distanceMap.put(geoDetectDataEntity, Float.valueOf(fArr[0] - i));
                        }
                    }
                }
                for (Map.Entry entry : (Set<Map.Entry>) distanceMap.entrySet()) {
                    Objects.toString(entry.getKey());
                    ((Number) entry.getValue()).floatValue();
                }
                // The entries become (entity, distance) pairs sorted with DistanceComparator, and
                // Kotlin's toMap keeps that order, so circleList follows the comparator's order.
                for (Map.Entry entry : (Set<Map.Entry>) MapsKt.toMap(CollectionsKt.sortedWith(MapsKt.toList(distanceMap), new DistanceComparator())).entrySet()) {
                    Objects.toString(entry.getKey());
                    ((Number) entry.getValue()).floatValue();
                    circleList.add(entry.getKey());
                }
                return TuplesKt.to(circleList, otherList);
            }
        }
        return new Pair(new ArrayList(), new ArrayList());
    }

    /**
     * エリアの分類情報を出力します
     *
     * @param circleEntity 円情報
     * @param location     現在位置
     * @return 円と現在位置の位置関係
     */
    public static InclusionResult classifyCircle(GeometryCircleEntity circleEntity, Location location) {
        Intrinsics.checkNotNullParameter(circleEntity, "circleEntity");
        Intrinsics.checkNotNullParameter(location, "location");
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        double d = circleEntity.lat;
        double d2 = circleEntity.lon;
        int i = circleEntity.radius;
        float[] fArr = new float[1];
        Location.distanceBetween(latitude, longitude, d, d2, fArr);
        float f = fArr[0] - i;
        location.getAccuracy();
        Math.min(circleEntity.radius * 0.5d, 1000.0d);
        // A point on or inside the rim (f <= 0) is IN. Outside, OUT needs f to exceed the
        // location's accuracy plus half the radius (capped at 1000 m), and anything in between is
        // UNKNOWN. E.g. with radius 400 m and accuracy 30 m the margin is 230 m, so 550 m from the
        // centre (f = 150) is UNKNOWN and 700 m (f = 300) is OUT.
        return 0.0f >= f ? InclusionResult.IN :
                f > ((double) location.getAccuracy()) + Math.min(circleEntity.radius * 0.5d, 1000.0d) ? InclusionResult.OUT : InclusionResult.UNKNOWN;
    }

    /**
     * 位置とポリゴンの位置関係を判定する
     *
     * @param location        現在位置
     * @param polygonInfoList ポリゴンの頂点リスト
     * @return 位置関係
     */
    public static InclusionResult classifyPolygon(Location location, ArrayList polygonInfoList) {
        Intrinsics.checkNotNullParameter(polygonInfoList, "polygonInfoList");
        Intrinsics.checkNotNullParameter(location, "location");
        // Vertices go into a new list, so closing the ring leaves the caller's list unchanged.
        ArrayList pointList = new ArrayList();
        pointList.addAll(polygonInfoList);
        // An empty vertex list makes get(0) throw IndexOutOfBoundsException, so at least one
        // vertex is required.
        Object obj = polygonInfoList.get(0);
        Intrinsics.checkNotNullExpressionValue(obj, "get(...)");
        // 先頭の頂点を末尾に加えてポリゴンを閉じる
        pointList.add((GeometryPolygonPointEntity) obj);
        polygonInfoList.toString();
        pointList.toString();
        Intrinsics.checkNotNullParameter(pointList, "polygonPointDataList");
        Intrinsics.checkNotNullParameter(location, "location");
        Intrinsics.checkNotNullParameter(pointList, "pointList");
        Intrinsics.checkNotNullParameter(location, "location");
        int i = 0;
        // 巻き数が0でなければ内側
        int windingNumber = 0;
        // Winding-number test in plain degrees with latitude as the x axis and longitude as the y
        // axis; each edge pointList[i] to pointList[i+1] is examined once, and only edges crossing
        // the point's longitude count.
        while (i < pointList.size() - 1) {
            int i3 = i + 1;
            GeometryPolygonPointEntity startPoint = (GeometryPolygonPointEntity) pointList.get(i);
            GeometryPolygonPointEntity endPoint = (GeometryPolygonPointEntity) pointList.get(i3);
            // An edge rising in longitude (start.lon <= lon < end.lon) adds 1 when the cross
            // product of the edge and the vector from its start to the point is positive.
            if (startPoint.lon <= location.getLongitude()) {
                if (endPoint.lon > location.getLongitude()) {
                    double d = endPoint.lat;
                    double d2 = startPoint.lat;
                    double d3 = d - d2;
                    double longitude2 = location.getLongitude();
                    if ((d3 * (longitude2 - startPoint.lon)) - ((location.getLatitude() - d2) * (endPoint.lon - startPoint.lon)) > 0.0d) {
                        windingNumber++;
                    }
                }
            } else if (endPoint.lon <= location.getLongitude()) {
                double d4 = endPoint.lat;
                double d5 = startPoint.lat;
                double d6 = d4 - d5;
                double longitude3 = location.getLongitude();
                if ((d6 * (longitude3 - startPoint.lon)) - ((location.getLatitude() - d5) * (endPoint.lon - startPoint.lon)) < 0.0d) {
                    windingNumber--;
                }
            }
            i = i3;
        }
        // E.g. the square with (lat, lon) corners (0,0), (0,1), (1,1), (1,0) and the point (0.5,
        // 0.5): only the edge (1,1)->(1,0) changes the count, with cross product -0.5, so the
        // number ends at -1 and the result is IN.
        return windingNumber != 0 ? InclusionResult.IN : InclusionResult.OUT;
    }

    /**
     * Appends to result, without clearing it, each entity of newEntities whose geoId matches no
     * entity in currentEntities. Only geoId is compared, and two new entities with the same
     * unmatched geoId are both appended.
     */
    public static void collectNewEntries(ArrayList newEntities, ArrayList currentEntities, ArrayList result) {
        Iterator it = newEntities.iterator();
        Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
        while (true) {
            while (it.hasNext()) {
                Object next = it.next();
                Intrinsics.checkNotNullExpressionValue(next, "next(...)");
                GeoDetectDataEntity geoDetectDataEntity = (GeoDetectDataEntity) next;
                int i = geoDetectDataEntity.geoId;
                Iterator currentIt = currentEntities.iterator();
                Intrinsics.checkNotNullExpressionValue(currentIt, "iterator(...)");
                boolean z = true;
                while (true) {
                    if (currentIt.hasNext()) {
                        Object current = currentIt.next();
                        Intrinsics.checkNotNullExpressionValue(current, "next(...)");
                        if (i == ((GeoDetectDataEntity) current).geoId) {
                            z = false;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (z) {
                    result.add(geoDetectDataEntity);
                }
            }
            return;
        }
    }

    /**
     * Mirror of collectNewEntries: appends each entity of currentEntities whose geoId appears in
     * no entity of newEntities, that is, areas present before and absent now.
     */
    public static void collectAbsentEntries(ArrayList newEntities, ArrayList currentEntities, ArrayList result) {
        Iterator it = currentEntities.iterator();
        Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
        while (true) {
            while (it.hasNext()) {
                Object next = it.next();
                Intrinsics.checkNotNullExpressionValue(next, "next(...)");
                GeoDetectDataEntity geoDetectDataEntity = (GeoDetectDataEntity) next;
                int i = geoDetectDataEntity.geoId;
                Iterator newIt = newEntities.iterator();
                Intrinsics.checkNotNullExpressionValue(newIt, "iterator(...)");
                boolean z = true;
                while (true) {
                    if (newIt.hasNext()) {
                        Object current = newIt.next();
                        Intrinsics.checkNotNullExpressionValue(current, "next(...)");
                        if (i == ((GeoDetectDataEntity) current).geoId) {
                            z = false;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (z) {
                    result.add(geoDetectDataEntity);
                }
            }
            return;
        }
    }

    /**
     * Parses each record's JSON text into a GeoDetectDataEntity, keeping input order and only the
     * first record seen for each id.
     */
    public static ArrayList<GeoDetectDataEntity> parseGeoAreas(ArrayList geoDBDataList) {
        Intrinsics.checkNotNullParameter(geoDBDataList, "geoDBDataList");
        geoDBDataList.size();
        ArrayList geoDetectList = new ArrayList();
        ArrayList idList = new ArrayList();
        Iterator it = geoDBDataList.iterator();
        Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
        while (it.hasNext()) {
            Object obj = it.next();
            Intrinsics.checkNotNullExpressionValue(obj, "next(...)");
            PP3GGeoDataDBEntity geoDataDBEntity = (PP3GGeoDataDBEntity) obj;
            try {
                JSONObject jsonObject = new JSONObject(geoDataDBEntity.getGeoData());
                // Missing keys fall back to org.json defaults (id 0, empty name and type, null
                // tags), but a missing geometry object throws and skips the record.
                int id = jsonObject.optInt("id");
                String name = jsonObject.optString("name");
                String type = jsonObject.optString("type");
                JSONArray tags = jsonObject.optJSONArray("geoarea_tags");
                JSONObject geometry = jsonObject.getJSONObject("geometry");
                GeometryCircleEntity circleGeometry;
                ArrayList pointList;
                // The centre lat/lon become NaN when missing, while the radius is read from the
                // key "circle" with getInt, so a missing radius skips the record.
                if (Intrinsics.areEqual(type, "circle")) {
                    JSONObject geoCenter = geometry.getJSONObject("center");
                    double lat = geoCenter.optDouble("lat");
                    double lon = geoCenter.optDouble("lon");
                    int i = geometry.getInt("circle");
                    circleGeometry = new GeometryCircleEntity(lat, lon, i);
                    pointList = null;
                } else if (Intrinsics.areEqual(type, "polygon")) {
                    // Each point keeps its idx; lists of two or more points are reordered with
                    // PointIndexComparator, and a polygon with no points gives an empty list.
                    JSONArray pointParamList = geometry.getJSONArray("points");
                    pointList = new ArrayList();
                    int length = pointParamList.length();
                    for (int i2 = 0; i2 < length; i2++) {
                        JSONObject latlonParam = pointParamList.getJSONObject(i2);
                        int idx = latlonParam.optInt("idx");
                        double lat2 = latlonParam.optDouble("lat");
                        double lon2 = latlonParam.optDouble("lon");
                        pointList.add(new GeometryPolygonPointEntity(lat2, lon2, idx));
                    }
                    if (pointList.size() > 1) {
                        CollectionsKt.sortWith(pointList, new PointIndexComparator());
                    }
                    circleGeometry = null;
                } else {
                    circleGeometry = null;
                    pointList = null;
                }
                Intrinsics.checkNotNull(name);
                Intrinsics.checkNotNull(type);
                GeoDetectDataEntity geoDetectDataEntity = new GeoDetectDataEntity(id, name, type, tags, circleGeometry, pointList);
                // 同じIDのエリアは最初のものだけを使う
                if (!idList.contains(Integer.valueOf(id))) {
                    geoDetectList.add(geoDetectDataEntity);
                }
                // The id is recorded only after a successful parse, so a record that throws does
                // not block a later record with the same id.
                idList.add(Integer.valueOf(id));
            } catch (Exception e) {
                // Any exception from the JSON calls skips just this record, and the loop moves on
                // to the next one.
                e.getMessage();
            }
        }
        geoDetectList.size();
        return geoDetectList;
    }
}
