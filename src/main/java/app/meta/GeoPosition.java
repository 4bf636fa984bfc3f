package app.meta;

import android.location.Location;

/**
 * 位置情報を追加で包む
 */
public class GeoPosition {
	/**
	 * Every getter delegates here, so a null Location fails on first access.
	 */
	final Location os_location;
	String provider_hack;
	
	public GeoPosition(Location os_location) {
		this.os_location = os_location;
	}
	public GeoPosition(Location os_location, String provider_hack) {
		this.os_location = os_location;
		this.provider_hack = provider_hack;
	}
	
	public boolean isFromMockProvider() {
		return os_location.isFromMockProvider();
	}
	
	public String provider() {
		// A non-null provider_hack replaces the wrapped Location's provider name; only the
		// two-argument constructor sets it, so otherwise the OS value is returned.
		return provider_hack==null?os_location.getProvider():provider_hack;
	}

	public long fixTime() {
		return os_location.getTime();
	}
	
	public boolean hasAccuracy() {
		return os_location.hasAccuracy();
	}
	public float accuracy() {
		return os_location.getAccuracy();
	}
	
	public double latitude(){
		return os_location.getLatitude();
	}
	public double longitude(){
		return os_location.getLongitude();
	}
}
