package app.meta;

import android.location.Location;

/**
 * A location fix as LocationFinder weighs it: the OS Location, optionally with the provider name
 * replaced by its source (GoogleLocationHelper hands in Play services fixes as "gps").
 * The NEW copy of Player.common.LocationLike.
 */
public class GeoPosition {
	/**
	 * Every getter delegates here, so a null Location fails on first access.
	 */
	final Location location;
	String source;

	public GeoPosition(Location location) {
		this.location = location;
	}

	public GeoPosition(Location location, String source) {
		this.location = location;
		this.source = source;
	}

	public boolean isFromMockProvider() {
		return location.isFromMockProvider();
	}

	/**
	 * A non-null source replaces the wrapped Location's provider name; only the two-argument
	 * constructor sets it.
	 */
	public String provider() {
		return source == null ? location.getProvider() : source;
	}

	public long fixTime() {
		return location.getTime();
	}

	public boolean hasAccuracy() {
		return location.hasAccuracy();
	}

	public float accuracy() {
		return location.getAccuracy();
	}

	public double latitude() {
		return location.getLatitude();
	}

	public double longitude() {
		return location.getLongitude();
	}
}
