/*
 * Immutable value object for one vertex of a polygon area: a position index and a
 * latitude/longitude pair, with value-based equality and hashing.
 */
package jp.co.evvetro.ppsdk.geo.geodetect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 多角形ジオ情報を示す値を格納します。
 */
public final class GeometryPolygonPointEntity {
    public final int index;
    public final double lat;
    public final double lon;

    /**
     * The parameter order (lat, lon, idx) differs from the field order, so callers must pass the
     * index last; swapping it with a coordinate compiles only if a double is changed to an int.
     */
    public GeometryPolygonPointEntity(double lat, double lon, int idx) {
        super();
        this.index = idx;
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof GeometryPolygonPointEntity)) {
            return false;
        }
        GeometryPolygonPointEntity castOther = (GeometryPolygonPointEntity)other;
        // The index takes part in equality, so two points at the same coordinates but at different
        // positions in the polygon are not equal.
        if (this.index != castOther.index) {
            return false;
        } else if (Double.compare(this.lat, castOther.lat) != 0) {
            return false;
        } else {
            return Double.compare(this.lon, castOther.lon) == 0;
        }
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(this.index);
        // Double.hashCode agrees with the Double.compare test in equals, so equal points always
        // hash alike.
        result = result * 31 + Double.hashCode(this.lat);
        result = result * 31 + Double.hashCode(this.lon);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        // idx is the point's position in the polygon, and PointIndexComparator sorts points
        // by it.
        return "PP3GGeometryPolygonPointEntity(idx=" + this.index + ", lat=" + this.lat + ", lon=" + this.lon + ')';
    }
}
