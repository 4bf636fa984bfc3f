/*
 * Mutable pair of integer latitude and longitude digits for one level of a MeshCode, edited in
 * place by step.
 */
package jp.co.evvetro.ppsdk.geo.l2.geodetect.meshcode;

public final class MeshCodeLatlon {
    public int lat;
    public int lon;

    public MeshCodeLatlon(int i, int i2) {
        this.lat = i;
        this.lon = i2;
    }

    /**
     * Returns a separate instance, so stepping the copy leaves the source's digits untouched.
     */
    public static MeshCodeLatlon copy(MeshCodeLatlon meshCodeLatlon) {
        return new MeshCodeLatlon(meshCodeLatlon.lat, meshCodeLatlon.lon);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MeshCodeLatlon)) {
            return false;
        }
        MeshCodeLatlon meshCodeLatlon = (MeshCodeLatlon) obj;
        // Equal when both digits match by value.
        if (this.lat == meshCodeLatlon.lat && this.lon == meshCodeLatlon.lon) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.lon) + (Integer.hashCode(this.lat) * 31);
    }

    @Override
    public final String toString() {
        return "PP3GMeshCodeLatlon(lat=" + this.lat + ", lon=" + this.lon + ")";
    }
}
