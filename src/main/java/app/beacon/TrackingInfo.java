/*
 * Holds one ad's tracking data, which is filled through setters and add calls and read by
 * CompanionBeacon: URL lists for each playback stage, the ad id, the duration in milliseconds and
 * the companion banner. Each list is created on its first add, so its getter returns null until
 * then. A list filled only through the add methods is never empty.
 */
package app.beacon;

import java.util.ArrayList;
import java.util.List;

import app.obnotor.TetBannerInfo;

public class TrackingInfo {
    private String adId;
    private TetBannerInfo companionData;
    private List completeUrls;
    /**
     * Milliseconds: CompanionBeacon compares fractions of this value with elapsed
     * System.currentTimeMillis() time.
     */
    private int duration;
    private List firstQuartileUrls;
    private List midpointUrls;
    private List startUrls;
    private List thirdQuartileUrls;
    private List impressionUrls;

    /**
     * Creates the list on first use; duplicates are kept, and each copy is requested separately.
     */
    public void addCompleteUrl(String url) {
        if(completeUrls == null) {
            completeUrls = new ArrayList();
        }
        completeUrls.add(url);
    }

    public void addFirstQuartileUrl(String url) {
        if(firstQuartileUrls == null) {
            firstQuartileUrls = new ArrayList();
        }
        firstQuartileUrls.add(url);
    }

    public void addMidpointUrl(String url) {
        if(midpointUrls == null) {
            midpointUrls = new ArrayList();
        }
        midpointUrls.add(url);
    }
    public void addStartUrl(String w) {
        if(startUrls == null) {
            startUrls = new ArrayList();
        }
        startUrls.add(w);
    }
    public void addThirdQuartileUrl(String w) {
        if(thirdQuartileUrls == null) {
            thirdQuartileUrls = new ArrayList();
        }
        thirdQuartileUrls.add(w);
    }
    public void addImpressionUrl(String w) {
        if(impressionUrls == null) {
            impressionUrls = new ArrayList();
        }
        impressionUrls.add(w);
    }

    public String getAdId() {
        return adId;
    }

    public TetBannerInfo getCompanionData() {
        return companionData;
    }

    public int getDuration() {
        return duration;
    }

    public List getCompleteUrls() {
        return completeUrls;
    }

    public List getFirstQuartileUrls() {
        return firstQuartileUrls;
    }

    public List getMidpointUrls() {
        return midpointUrls;
    }

    public List getStartUrls() {
        return startUrls;
    }

    public List getThirdQuartileUrls() {
        return thirdQuartileUrls;
    }

    /**
     * Returns "" without companion data, otherwise the banner's link URL, which may itself be
     * null.
     */
    public String getBannerUrl() {
        return companionData == null ? "" : companionData.imageLinkUrl;
    }

    /**
     * Returns the banner's own imageTrackingUrls list rather than a copy, so edits made through
     * either reference are shared; returns null without companion data.
     */
    public List getBannerUrls() {
        return companionData == null ? null : companionData.imageTrackingUrls;
    }

    public List getImpressionUrls() {
        return impressionUrls;
    }
    public void setAdId(String w) {
        adId = w;
    }

    public void setCompanionData(TetBannerInfo item) {
        companionData = item;
    }

    public void setDuration(int charac) {
        duration = charac;
    }

}
