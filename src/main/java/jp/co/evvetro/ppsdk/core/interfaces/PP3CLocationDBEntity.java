package jp.co.evvetro.ppsdk.core.interfaces;

/**
 * One row of the location table. Written in Java because its Kotlin callers use the setters by
 * name. The boxed fields map to columns that may hold NULL.
 */
public class PP3CLocationDBEntity {
    private Long id;
    private String created;
    private String source;
    private double lat;
    private double lon;
    private float horAc;
    private float course;
    private double alt;
    private float spd;
    private long locationTime;
    private boolean coarse;
    private boolean fine;
    private boolean mock;
    private Float courseAc;
    private Float altAc;
    private Float spdAc;
    private String bssid;
    private Integer level;
    private String ssid;
    private Long wifiTime;
    private Integer frequency;
    private String supplicantState;
    private Integer bpAve;
    private Double bpVar;
    private Integer bpCnt;
    private Integer bpMin;
    private Integer bpMax;
    private Long bpTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public float getHorAc() {
        return horAc;
    }

    public void setHorAc(float horAc) {
        this.horAc = horAc;
    }

    public float getCourse() {
        return course;
    }

    public void setCourse(float course) {
        this.course = course;
    }

    public double getAlt() {
        return alt;
    }

    public void setAlt(double alt) {
        this.alt = alt;
    }

    public float getSpd() {
        return spd;
    }

    public void setSpd(float spd) {
        this.spd = spd;
    }

    public long getLocationTime() {
        return locationTime;
    }

    public void setLocationTime(long locationTime) {
        this.locationTime = locationTime;
    }

    public boolean getCoarse() {
        return coarse;
    }

    public void setCoarse(boolean coarse) {
        this.coarse = coarse;
    }

    public boolean getFine() {
        return fine;
    }

    public void setFine(boolean fine) {
        this.fine = fine;
    }

    public boolean getMock() {
        return mock;
    }

    public void setMock(boolean mock) {
        this.mock = mock;
    }

    public Float getCourseAc() {
        return courseAc;
    }

    public void setCourseAc(Float courseAc) {
        this.courseAc = courseAc;
    }

    public Float getAltAc() {
        return altAc;
    }

    public void setAltAc(Float altAc) {
        this.altAc = altAc;
    }

    public Float getSpdAc() {
        return spdAc;
    }

    public void setSpdAc(Float spdAc) {
        this.spdAc = spdAc;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public Long getWifiTime() {
        return wifiTime;
    }

    public void setWifiTime(Long wifiTime) {
        this.wifiTime = wifiTime;
    }

    public Integer getFrequency() {
        return frequency;
    }

    public void setFrequency(Integer frequency) {
        this.frequency = frequency;
    }

    public String getSupplicantState() {
        return supplicantState;
    }

    public void setSupplicantState(String supplicantState) {
        this.supplicantState = supplicantState;
    }

    public Integer getBpAve() {
        return bpAve;
    }

    public void setBpAve(Integer bpAve) {
        this.bpAve = bpAve;
    }

    public Double getBpVar() {
        return bpVar;
    }

    public void setBpVar(Double bpVar) {
        this.bpVar = bpVar;
    }

    public Integer getBpCnt() {
        return bpCnt;
    }

    public void setBpCnt(Integer bpCnt) {
        this.bpCnt = bpCnt;
    }

    public Integer getBpMin() {
        return bpMin;
    }

    public void setBpMin(Integer bpMin) {
        this.bpMin = bpMin;
    }

    public Integer getBpMax() {
        return bpMax;
    }

    public void setBpMax(Integer bpMax) {
        this.bpMax = bpMax;
    }

    public Long getBpTime() {
        return bpTime;
    }

    public void setBpTime(Long bpTime) {
        this.bpTime = bpTime;
    }
}
