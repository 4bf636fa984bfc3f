/*
 * Keeps the SDK's app-level settings in fields and mirrors most of them to the injected preference
 * accessor. Each persisting setter writes through at once, and the constructor restores the last
 * saved values. Three values come from the app manifest's meta-data instead and are read lazily on
 * first use: the auth key, the notification icon and the notification label. Their setters only
 * change memory. Build type, server environment and the SDK version string are fixed constants,
 * and the other getters just return fields, so reads never touch storage after construction.
 */
package jp.co.evvetro.ppsdk.core.storage;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CAppSettingAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * アプリの設定データアクセッサクラスです.
 */
public final class AppSettingAccessor implements PP3CAppSettingAccessorIF {

    /**
     * Used only to reach the package manager for the manifest meta-data lookups of the auth key,
     * notice icon and notice label.
     */
    @NotNull
    public final Context context;
    @NotNull
    public final PP3CSharePreferenceAccessorIF sharePreferenceAccessor;

    /**
     * Zero means not loaded yet. getNoticeIcon reads the manifest while this is 0 and caches any
     * non-zero id, and the value is never persisted.
     */
    public int noticeIcon;
    /**
     * Empty means not loaded yet. getAppAuthKey fills it from manifest meta-data, and it lives
     * only in memory.
     */
    @NotNull
    public String appAuthKey;
    /**
     * Empty means not loaded yet. getNoticeLabel fills it from manifest meta-data, and it lives
     * only in memory.
     */
    @NotNull
    public String noticeLabel;
    @Nullable
    public String geoVer;
    public boolean geoStart;
    @Nullable
    public String noticeVer;
    public boolean noticeStart;
    @Nullable
    public String adidVer;
    @Nullable
    public String debugVer;
    @Nullable
    public String beaconVer;
    public boolean beaconStart;
    public boolean ppsdkStart;
    /**
     * The update times are stored and returned exactly as given, with no unit conversion in this
     * class. A value of 0 means none was ever saved.
     */
    public long remoteconfigUpdateTime;
    public long geoResourceUpdateTime;
    /**
     * This field is saved under the preference key beaconUpdateTime, not a key matching its name,
     * so both the constructor and the setter must use that key or saved values are lost.
     */
    public long beaconResourceUpdateTime;
    public long wifiUpdateTime;
    public long noticeResourceUpdateTime;

    /**
     * The initial 2 matches the default the constructor passes when reading the preference, so a
     * fresh install ends with the same mesh either way.
     */
    public int geoResourceMesh = 2;
    public int beaconResourceMesh = 2;

    /**
     * The Firebase values are persisted strings that stay null until something stores them.
     */
    public String firebaseApplicationID;
    public String firebaseProjectID;
    public String firebaseSdkApiKey;
    public String firebaseSenderID;
    public long firebaseUpdateTime;

    /**
     * Persisted under the key isSdkAuth and defaults to false when that key is absent.
     */
    public boolean ppsdkAuth;

    @Nullable
    public String locationGxVer;
    public boolean locationGxStart;

    public AppSettingAccessor(
            @NotNull Context context,
            @NotNull PP3CSharePreferenceAccessorIF sharePreferenceAccessor
    ) {
        // The two manifest-backed strings start empty so that their getters load them on the first
        // call.
        this.context = context;
        this.sharePreferenceAccessor = sharePreferenceAccessor;
        this.appAuthKey = "";
        this.noticeLabel = "";
        // Every value is loaded through its setter, which writes it straight back. After
        // construction the store therefore holds each boolean, int and long key, with the default
        // filled in where it was missing. For example, a fresh install ends with isGeoStart stored
        // as true and geoResourceMesh stored as 2.
        setPpsdkStart(sharePreferenceAccessor.getBoolean("isSdkStart",false));
        setGeoVer(sharePreferenceAccessor.getString("geoVer",null));
        // The feature start flags for geo, notice, beacon and location Gx default to true, whereas
        // isSdkStart and isSdkAuth default to false.
        setGeoStart(sharePreferenceAccessor.getBoolean("isGeoStart",true));
        setNoticeVer(sharePreferenceAccessor.getString("noticeVer",null));
        setNoticeStart(sharePreferenceAccessor.getBoolean("isNoticeStart",true));
        setAdidVer(sharePreferenceAccessor.getString("adidVer",null));
        setDebugVer(sharePreferenceAccessor.getString("debugVer",null));
        setBeaconVer(sharePreferenceAccessor.getString("beaconVer",null));
        setBeaconStart(sharePreferenceAccessor.getBoolean("isBeaconStart",true));
        setRemoteconfigUpdateTime(sharePreferenceAccessor.getLong("remoteconfigUpdateTime",0));
        setGeoResourceUpdateTime(sharePreferenceAccessor.getLong("geoResourceUpdateTime",0));
        setBeaconResourceUpdateTime(sharePreferenceAccessor.getLong("beaconUpdateTime", 0));
        setWifiUpdateTime(sharePreferenceAccessor.getLong("wifiUpdateTime", 0));
        setNoticeResourceUpdateTime(sharePreferenceAccessor.getLong("noticeResourceUpdateTime",0));
        setGeoResourceMesh(sharePreferenceAccessor.getInt("geoResourceMesh", 2));
        setBeaconResourceMesh(sharePreferenceAccessor.getInt("beaconResourceMesh", 2));
        setFirebaseApplicationID(sharePreferenceAccessor.getString("firebaseApplicationID",null));
        setFirebaseProjectID(sharePreferenceAccessor.getString("firebaseProjectID",null));
        setFirebaseSdkApiKey(sharePreferenceAccessor.getString("firebaseSdkApiKey",null));
        setFirebaseSenderID(sharePreferenceAccessor.getString("firebaseSenderID",null));
        setFirebaseUpdateTime(sharePreferenceAccessor.getLong("firebaseUpdateTime",0));
        setPpsdkAuth(sharePreferenceAccessor.getBoolean("isSdkAuth",false));
        setLocationGxVer(sharePreferenceAccessor.getString("locationGxVer",null));
        setLocationGxStart(sharePreferenceAccessor.getBoolean("isLocationGxStart",true));
    }
    @Nullable
    @Override
    public String getAdidVer() {
        return adidVer;
    }

    @NotNull
    @Override
    public String getAppAuthKey() {
        // The manifest is read only while the cached key is empty. A manifest without the entry
        // therefore yields "" and repeats the lookup on every call.
        try {
            if (TextUtils.isEmpty(appAuthKey)) {
                ApplicationInfo applicationInfo;
                // From API 33 (TIRAMISU) the lookup uses the flags-object overload, and older
                // devices use the int-flag overload. Both request the meta-data bundle.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
                } else {
                    applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                }
                String value = applicationInfo.metaData.getString("ppsdk3_app_auth_key");
                appAuthKey = (value == null)? "" : value;
            }
        } catch (Exception e) {
            // 検査例外も宣言せずにそのまま呼び出し元へ送出する
            throw sneakyThrow(e);
        }
        return appAuthKey;
    }

    @Override
    public int getBeaconResourceMesh() {
        return beaconResourceMesh;
    }

    @Override
    public long getBeaconResourceUpdateTime() {
        return beaconResourceUpdateTime;
    }

    @Override
    public boolean getBeaconStart() {
        return beaconStart;
    }

    @Nullable
    @Override
    public String getBeaconVer() {
        return beaconVer;
    }

    @NotNull
    @Override
    public String getBuildType() {
        // getBuildType, getServerEnv and getPpmVer return fixed strings and never read storage.
        return "release";
    }

    @Nullable
    @Override
    public String getDebugVer() {
        return debugVer;
    }

    @Nullable
    @Override
    public String getFirebaseApplicationID() {
        return firebaseApplicationID;
    }

    @Nullable
    @Override
    public String getFirebaseProjectID() {
        return firebaseProjectID;
    }

    @Nullable
    @Override
    public String getFirebaseSdkApiKey() {
        return firebaseSdkApiKey;
    }

    @Nullable
    @Override
    public String getFirebaseSenderID() {
        return firebaseSenderID;
    }

    @Override
    public long getFirebaseUpdateTime() {
        return firebaseUpdateTime;
    }

    @Override
    public int getGeoResourceMesh() {
        return geoResourceMesh;
    }

    @Override
    public long getGeoResourceUpdateTime() {
        return geoResourceUpdateTime;
    }

    @Override
    public boolean getGeoStart() {
        return geoStart;
    }

    @Nullable
    @Override
    public String getGeoVer() {
        return geoVer;
    }

    @Override
    public boolean getLocationGxStart() {
        return locationGxStart;
    }

    @Nullable
    @Override
    public String getLocationGxVer() {
        return locationGxVer;
    }

    @Override
    public int getNoticeIcon() throws PackageManager.NameNotFoundException {
        // Bundle.getInt gives 0 for an absent key, so a missing manifest entry leaves the cache at
        // 0 and every call repeats the lookup. NameNotFoundException from the package manager
        // reaches the caller as declared.
        if (noticeIcon == 0) {
            ApplicationInfo info;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                info = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
            } else {
                info = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
            }

            int iconId = info.metaData.getInt("ppsdk3_notice_icon");
            setNoticeIcon(iconId);
        }
        return noticeIcon;
    }

    @NotNull
    @Override
    public String getNoticeLabel() throws PackageManager.NameNotFoundException {
        // Unlike the icon, an absent label is an error: the RuntimeException below reaches the
        // caller. A label that is present is cached, so later calls skip the lookup.
        if (TextUtils.isEmpty(noticeLabel)) {
            ApplicationInfo info;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                info = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
            } else {
                info = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
            }

            String label = info.metaData.getString("ppsdk3_notice_label");
            if (label == null) {
                throw new RuntimeException("PPSDK3.0 通知ラベルがAndroidManifestに定義されてません.");
            }
            setNoticeLabel(label);
        }
        return noticeLabel;
    }

    @Override
    public long getNoticeResourceUpdateTime() {
        return noticeResourceUpdateTime;
    }

    @Override
    public boolean getNoticeStart() {
        return noticeStart;
    }

    @Nullable
    @Override
    public String getNoticeVer() {
        return noticeVer;
    }

    @NotNull
    @Override
    public String getPpmVer() {
        return "3.10.1";
    }

    @Override
    public boolean getPpsdkAuth() {
        return ppsdkAuth;
    }

    @Override
    public boolean getPpsdkStart() {
        return ppsdkStart;
    }

    @Override
    public long getRemoteconfigUpdateTime() {
        return remoteconfigUpdateTime;
    }

    @NotNull
    @Override
    public String getServerEnv() {
        return "PRO";
    }

    @Override
    public long getWifiUpdateTime() {
        return wifiUpdateTime;
    }

    @Override
    public void setAdidVer(@Nullable String adidVer) {
        this.adidVer = adidVer;
        // Persisting setters update the field first, then the store. With Android
        // SharedPreferences, putString with null removes the key, so a new instance also reads
        // null for it.
        sharePreferenceAccessor.putString("adidVer", adidVer);
    }

    @Override
    public void setAppAuthKey(@NotNull String appAuthKey) {
        // Memory only. getAppAuthKey skips the manifest while this value is non-empty, and setting
        // "" makes the next get reload it from the manifest.
        this.appAuthKey = appAuthKey;
    }

    @Override
    public void setBeaconResourceMesh(int mesh) {
        this.beaconResourceMesh = mesh;
        sharePreferenceAccessor.putInt("beaconResourceMesh",mesh);
    }

    @Override
    public void setBeaconResourceUpdateTime(long updateTime) {
        this.beaconResourceUpdateTime = updateTime;
        // Key beaconUpdateTime, as read in the constructor.
        sharePreferenceAccessor.putLong("beaconUpdateTime",updateTime);
    }

    @Override
    public void setBeaconStart(boolean beaconStart) {
        this.beaconStart = beaconStart;
        sharePreferenceAccessor.putBoolean("isBeaconStart",beaconStart);
    }

    @Override
    public void setBeaconVer(@Nullable String beaconVer) {
        this.beaconVer = beaconVer;
        sharePreferenceAccessor.putString("beaconVer",beaconVer);
    }

    @Override
    public void setDebugVer(@Nullable String debugVer) {
        this.debugVer = debugVer;
        sharePreferenceAccessor.putString("debugVer",debugVer);
    }

    @Override
    public void setFirebaseApplicationID(@Nullable String applicationID) {
        this.firebaseApplicationID = applicationID;
        sharePreferenceAccessor.putString("firebaseApplicationID", applicationID);
    }

    @Override
    public void setFirebaseProjectID(@Nullable String projectID) {
        this.firebaseProjectID = projectID;
        sharePreferenceAccessor.putString("firebaseProjectID", projectID);
    }

    @Override
    public void setFirebaseSdkApiKey(@Nullable String sdkApiKey) {
        this.firebaseSdkApiKey = sdkApiKey;
        sharePreferenceAccessor.putString("firebaseSdkApiKey", sdkApiKey);
    }

    @Override
    public void setFirebaseSenderID(@Nullable String senderID) {
        this.firebaseSenderID = senderID;
        sharePreferenceAccessor.putString("firebaseSenderID", senderID);
    }

    @Override
    public void setFirebaseUpdateTime(long updateTime) {
        this.firebaseUpdateTime = updateTime;
        sharePreferenceAccessor.putLong("firebaseUpdateTime",updateTime);
    }

    @Override
    public void setGeoResourceMesh(int mesh) {
        this.geoResourceMesh = mesh;
        sharePreferenceAccessor.putInt("geoResourceMesh",mesh);
    }

    @Override
    public void setGeoResourceUpdateTime(long updateTime) {
        this.geoResourceUpdateTime = updateTime;
        sharePreferenceAccessor.putLong("geoResourceUpdateTime",updateTime);
    }

    @Override
    public void setGeoStart(boolean geoStart) {
        this.geoStart = geoStart;
        sharePreferenceAccessor.putBoolean("isGeoStart",geoStart);
    }

    @Override
    public void setGeoVer(@Nullable String geoVer) {
        this.geoVer = geoVer;
        sharePreferenceAccessor.putString("geoVer",geoVer);
    }

    @Override
    public void setLocationGxStart(boolean locationGxStart) {
        this.locationGxStart = locationGxStart;
        sharePreferenceAccessor.putBoolean("isLocationGxStart", locationGxStart);
    }

    @Override
    public void setLocationGxVer(@Nullable String locationGxVer) {
        this.locationGxVer = locationGxVer;
        sharePreferenceAccessor.putString("locationGxVer", locationGxVer);
    }

    @Override
    public void setNoticeIcon(int icon) {
        // Memory only. Setting 0 makes the next getNoticeIcon read the manifest again.
        this.noticeIcon = icon;
    }

    @Override
    public void setNoticeLabel(@NotNull String label) {
        // Memory only. Setting "" makes the next getNoticeLabel read the manifest again, including
        // its check for a missing label.
        this.noticeLabel = label;
    }

    @Override
    public void setNoticeResourceUpdateTime(long updateTime) {
        this.noticeResourceUpdateTime = updateTime;
        sharePreferenceAccessor.putLong("noticeResourceUpdateTime",updateTime);
    }

    @Override
    public void setNoticeStart(boolean noticeStart) {
        this.noticeStart = noticeStart;
        sharePreferenceAccessor.putBoolean("isNoticeStart",noticeStart);
    }

    @Override
    public void setNoticeVer(@Nullable String noticeVer) {
        this.noticeVer = noticeVer;
        sharePreferenceAccessor.putString("noticeVer",noticeVer);
    }

    @Override
    public void setPpsdkAuth(boolean ppsdkAuth) {
        this.ppsdkAuth = ppsdkAuth;
        sharePreferenceAccessor.putBoolean("isSdkAuth",ppsdkAuth);
    }

    @Override
    public void setPpsdkStart(boolean ppsdkStart) {
        this.ppsdkStart = ppsdkStart;
        // Persisted as isSdkStart. When this class serves as appSetting for PPSdkStateAccessor, a
        // false value makes getPPSdkState report STOP.
        sharePreferenceAccessor.putBoolean("isSdkStart",ppsdkStart);
    }

    @Override
    public void setRemoteconfigUpdateTime(long updateTime) {
        this.remoteconfigUpdateTime = updateTime;
        sharePreferenceAccessor.putLong("remoteconfigUpdateTime",updateTime);
    }

    @Override
    public void setWifiUpdateTime(long updateTime) {
        this.wifiUpdateTime = updateTime;
        sharePreferenceAccessor.putLong("wifiUpdateTime",updateTime);
    }

    /**
     * 検査例外を宣言せずに送出します.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure turns the cast into a no-op at runtime, so the original Throwable,
        // checked or not, is thrown unchanged. At the call site T is inferred as RuntimeException,
        // which the compiler accepts without a throws clause. The RuntimeException return type
        // lets callers write throw sneakyThrow(e) so the compiler sees the path end.
        throw (T) thrown;
    }
}
