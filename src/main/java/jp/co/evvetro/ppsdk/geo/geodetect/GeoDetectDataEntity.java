/*
 * Immutable value object for one geo entry: an id, a name, a type, optional JSON tags, and
 * optional circle and polygon shapes. Equality and hashing cover all six fields, so two entries
 * built from the same data are equal and can serve as map keys.
 */
package jp.co.evvetro.ppsdk.geo.geodetect;

import kotlin.jvm.internal.Intrinsics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * ジオタグ系エンティティクラスです。
 */
public final class GeoDetectDataEntity {
    public final int geoId;
    @NonNull
    public final String geoName;
    @NonNull
    public final String geoType;
    @Nullable
    public final JSONArray geoTags;
    @Nullable
    public final GeometryCircleEntity circleGeometry;
    @Nullable
    public final ArrayList<GeometryPolygonPointEntity> polygonGeometry;

    public GeoDetectDataEntity(
            int geoId,
            @NonNull String geoName,
            @NonNull String geoType,
            @Nullable JSONArray geoTags,
            @Nullable GeometryCircleEntity circleGeometry,
            @Nullable ArrayList<GeometryPolygonPointEntity> polygonGeometry) {
        super();
        // Only geoName and geoType are rejected when null; the tags, circle and polygon may be
        // null, and the list reference is stored as passed.
        Intrinsics.checkNotNullParameter(geoName, "geoName");
        Intrinsics.checkNotNullParameter(geoType, "geoType");
        this.geoId = geoId;
        this.geoName = geoName;
        this.geoType = geoType;
        this.geoTags = geoTags;
        this.circleGeometry = circleGeometry;
        this.polygonGeometry = polygonGeometry;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof GeoDetectDataEntity)) {
            return false;
        }
        GeoDetectDataEntity castOther = (GeoDetectDataEntity)other;
        if (this.geoId != castOther.geoId) {
            return false;
        } else if (!Intrinsics.areEqual(this.geoName, castOther.geoName)) {
            return false;
        } else if (!Intrinsics.areEqual(this.geoType, castOther.geoType)) {
            return false;
        } else if (!Intrinsics.areEqual(this.geoTags, castOther.geoTags)) {
            return false;
        } else if (!Intrinsics.areEqual(this.circleGeometry, castOther.circleGeometry)) {
            return false;
        } else {
            // ArrayList equality compares elements pairwise in order, so the same polygon points
            // listed in a different order make the entities unequal.
            return Intrinsics.areEqual(this.polygonGeometry, castOther.polygonGeometry);
        }
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(this.geoId);
        // Each field is folded in with the usual multiply-by-31 step, in the same field order that
        // equals checks, and a null field contributes 0, which keeps equal objects on equal
        // hashes.
        result = (result * 31 + this.geoName.hashCode()) * 31 + this.geoType.hashCode();
        result = result * 31 + (this.geoTags == null ? 0 : this.geoTags.hashCode());
        result = result * 31 + (this.circleGeometry == null ? 0 : this.circleGeometry.hashCode());
        result = result * 31 + (this.polygonGeometry == null ? 0 : this.polygonGeometry.hashCode());
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        // The text starts with "PP3GGeoDetectDataEntity(" and labels the id "geoID", not the class
        // or field name.
        return "PP3GGeoDetectDataEntity(geoID=" + this.geoId + ", geoName=" + this.geoName + ", geoType=" + this.geoType + ", geoTags=" + this.geoTags + ", circleGeometry=" + this.circleGeometry + ", polygonGeometry=" + this.polygonGeometry + ')';
    }
}
