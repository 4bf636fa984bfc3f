/*
 * Holds one ad's tracking setup: ad id, duration, an optional companion banner and six URL lists
 * for impression, start, the three quartile points and end. Each list is created on its first add,
 * so its getter returns null until then and a non-null list is never empty, which the controller
 * relies on when it reads get(0). The controller compares duration against elapsed milliseconds.
 */
package jp.solvolor.LibService;

import java.util.ArrayList;
import java.util.List;

import jp.solvolor.LibBase.CompanionBannerData;

public class CMTrackingData {

	private CompanionBannerData companionBannerData;
	private String adId;
	private List<String> impressionUrls;
	private List<String> eventStartUrls;
	private List<String> eventFQUrls;
	private List<String> eventMPUrls;
	private List<String> eventTQUrls;
	private List<String> eventEndUrls;
	private int duration;

	public void setDuration( int duration ){
		this.duration = duration;
	}

	public int getDuration(){
		return duration;
	}

	public void setAdId( String adId ){
		this.adId = adId;
	}
	
	public String getAdId(){
		return adId;
	}
	
	public void setCompanionBannerData( CompanionBannerData companionBannerData ){
		this.companionBannerData = companionBannerData;
	}
	
	public CompanionBannerData getCompanionBannerData(){
		return companionBannerData;
	}
	
	/**
	 * Returns "" when no banner is set, whereas getImgTrackingUrls returns null in that case.
	 */
	public String getImgLinkUrl(){
		return companionBannerData == null ? "" : companionBannerData.imgLinkUrl;
	}
	
	/**
	 * Returns the banner's own list field, so the controller's in-place URL changes show here too.
	 */
	public List<String> getImgTrackingUrls(){
		return companionBannerData == null ? null : companionBannerData.imgTrackingUrls;
	}
	
	/**
	 * Duplicates are kept, and the controller requests each entry once per occurrence.
	 */
	public void addImpressionUrl( String url ){
		if( impressionUrls == null ){
			impressionUrls = new ArrayList<>();
		}
		impressionUrls.add( url );
	}

	public List<String> getImpressionUrls(){
		return impressionUrls;
	}

	public void addEventStartUrls( String url ){
		if( eventStartUrls == null ){
			eventStartUrls = new ArrayList<>();
		}
		eventStartUrls.add( url );
	}

	public List<String> getEventStartUrls(){
		return eventStartUrls;
	}

	public void addEventFQUrls( String url ){
		if( eventFQUrls == null ){
			eventFQUrls = new ArrayList<>();
		}
		eventFQUrls.add( url );
	}

	public List<String> getEventFQUrls(){
		return eventFQUrls;
	}

	public void addEventMPUrls( String url ){
		if( eventMPUrls == null ){
			eventMPUrls = new ArrayList<>();
		}
		eventMPUrls.add( url );
	}

	public List<String> getEventMPUrls(){
		return eventMPUrls;
	}

	public void addEventTQUrls( String url ){
		if( eventTQUrls == null ){
			eventTQUrls = new ArrayList<>();
		}
		eventTQUrls.add( url );
	}

	public List<String> getEventTQUrls(){
		return eventTQUrls;
	}

	public void addEventEndUrls( String url ){
		if( eventEndUrls == null ){
			eventEndUrls = new ArrayList<>();
		}
		eventEndUrls.add( url );
	}

	public List<String> getEventEndUrls(){
		return eventEndUrls;
	}
}
