/*
 * Immutable value object for a circular area: a latitude and longitude centre plus an integer
 * radius, with value-based equality, hashing and a log-friendly toString.
 */
package jp.co.evvetro.ppsdk.geo.geodetect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 円形ジオ情報を示す値を格納します。
 */
public final class GeometryCircleEntity {
    public final double lat;
    public final double lon;
    public final int radius;

    public GeometryCircleEntity(double lat, double lon, int radius) {
        super();
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof GeometryCircleEntity)) {
            return false;
        }
        GeometryCircleEntity castOther = (GeometryCircleEntity)other;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // Double.hashCode below and keeps equals and hashCode consistent.
        if (Double.compare(this.lat, castOther.lat) != 0) {
            return false;
        } else if (Double.compare(this.lon, castOther.lon) != 0) {
            return false;
        } else {
            return this.radius == castOther.radius;
        }
    }

    @Override
    public int hashCode() {
        // Combines the three fields with the usual multiply-by-31 step, in the same order that
        // equals checks them.
        int result = Double.hashCode(this.lat);
        result = result * 31 + Double.hashCode(this.lon);
        result = result * 31 + Integer.hashCode(this.radius);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "PP3GGeometryCircleEntity(lat=" + this.lat + ", lon=" + this.lon + ", radius=" + this.radius + ')';
    }
}
