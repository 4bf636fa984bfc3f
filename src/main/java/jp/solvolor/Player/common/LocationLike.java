package jp.solvolor.Player.common;

import android.location.Location;

/**
 * 位置情報を追加で包む
 */
public class LocationLike {
	/**
	 * Every getter delegates here, so a null Location fails on first access.
	 */
	final Location os_location;
	String provider_hack;
	
	public LocationLike(Location os_location) {
		this.os_location = os_location;
	}
	public LocationLike(Location os_location, String provider_hack) {
		this.os_location = os_location;
		this.provider_hack = provider_hack;
	}
	
	public boolean isFromMockProvider() {
		return os_location.isFromMockProvider();
	}
	
	public String getProvider() {
		// A non-null provider_hack replaces the wrapped Location's provider name; only the
		// two-argument constructor sets it, so otherwise the OS value is returned.
		return provider_hack==null?os_location.getProvider():provider_hack;
	}

	public long getTime() {
		return os_location.getTime();
	}
	
	public boolean hasAccuracy() {
		return os_location.hasAccuracy();
	}
	public float getAccuracy() {
		return os_location.getAccuracy();
	}
	
	public double getLatitude(){
		return os_location.getLatitude();
	}
	public double getLongitude(){
		return os_location.getLongitude();
	}
}
