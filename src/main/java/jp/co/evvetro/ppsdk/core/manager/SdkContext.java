/*
 * Builds every accessor, manager and log generator that the SDK libraries share, and hands them
 * out through PP3CSDKContextIF getters. The constructor first creates the storage accessors, then
 * the components that take this context and reach the others through its getters. The four library
 * contexts (geo, beacon, notice, location Gx) are not created here. They stay null until their
 * setters are called, and each getter returns whatever was last set.
 */
package jp.co.evvetro.ppsdk.core.manager;

import android.content.Context;

import java.io.FileNotFoundException;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CAppSettingAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CCheckInControllerIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CDebugLogGeneratorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CDetectNotificeManagerIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryContextIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationLogGeneratorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSenderManagerIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkStateAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ResourceAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ResourceManagerIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataManagerIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserLogGeneratorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUtilAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CWifiLogGeneratorIF;
import jp.co.evvetro.ppsdk.core.checkin.CheckInController;
import jp.co.evvetro.ppsdk.core.debuglog.DebugLogGenerator;
import jp.co.evvetro.ppsdk.core.locationlog.LocationLogGenerator;
import jp.co.evvetro.ppsdk.core.logsendmanager.LogSenderManager;
import jp.co.evvetro.ppsdk.core.manager.s3resourcemanager.S3ResourceManager;
import jp.co.evvetro.ppsdk.core.manager.taskmanager.TaskManager;
import jp.co.evvetro.ppsdk.core.userlog.UserLogGenerator;
import jp.co.evvetro.ppsdk.core.storage.AppSettingAccessor;
import jp.co.evvetro.ppsdk.core.storage.NetworkAccessor;
import jp.co.evvetro.ppsdk.core.storage.PPSdkStateAccessor;
import jp.co.evvetro.ppsdk.core.storage.RemoteConfigAccessor;
import jp.co.evvetro.ppsdk.core.storage.SharePreferenceAccessor;
import jp.co.evvetro.ppsdk.core.storage.UserDataStore;
import jp.co.evvetro.ppsdk.core.storage.UtilAccessor;
import jp.co.evvetro.ppsdk.core.logdb.LocationDbAccessor;
import jp.co.evvetro.ppsdk.core.logdb.LogDBAccessor;
import jp.co.evvetro.ppsdk.core.storage.s3access.S3ResourceAccessor;

import kotlin.jvm.internal.Intrinsics;

/** SDK Context クラス ライブラリ間で共用する各アクセサ・マネージャおよびライブラリコンテキストを保持するクラス */
public final class SdkContext implements PP3CSDKContextIF {
  public Context applicationContext;
  /**
   * Created first and with no arguments; one callback table is shared by every caller of
   * getDetectNoticeManager().
   */
  public final DetectNoticeManager detectNoticeManager;
  public final RemoteConfigAccessor remoteConfigAccessor;
  public final UserDataStore userDataAccessor;
  public final SharePreferenceAccessor sharePreferenceAccessor;
  public final LogDBAccessor logDbAccessor;
  public final UtilAccessor utilAccessor;
  public final LocationDbAccessor locationDbAccessor;
  public final AppSettingAccessor appSettingAccessor;
  public final PPSdkStateAccessor ppsdkStateAccessor;
  public final S3ResourceAccessor s3ResourceAccessor;
  public final TaskManager taskManager;
  public final NetworkAccessor networkAccessor;
  public final LogSenderManager logSenderManager;
  public final S3ResourceManager s3ResourceManager;
  public final DebugLogGenerator debugLogGenerator;
  public final UserLogGenerator userLogGenerator;
  public final UserDataManager userDataManager;
  public final LocationLogGenerator locationLogGenerator;
  public final WifiLogGenerator wifiLogGenerator;
  public final CheckInController checkInController;
  /**
   * The library contexts start null and are filled only by the setters below. The setters do no
   * null check, so passing null clears one.
   */
  public PP3CLibraryContextIF geoContext;
  public PP3CLibraryContextIF beaconContext;
  public PP3CLibraryContextIF noticeContext;
  public PP3CLibraryContextIF locationGxContext;

  /**
   * A FileNotFoundException from a component constructor stops construction, so no SdkContext is
   * returned.
   */
  public SdkContext(Context applicationContext) throws FileNotFoundException {
    Intrinsics.checkNotNullParameter(applicationContext, "applicationContext");
    // Must be assigned before the accessors below, which all fetch it through
    // getApplicationContext().
    this.applicationContext = applicationContext;
    detectNoticeManager = new DetectNoticeManager();
    remoteConfigAccessor = new RemoteConfigAccessor(getApplicationContext());
    userDataAccessor = new UserDataStore(getApplicationContext());
    // The preference name is fixed here. AppSettingAccessor and PPSdkStateAccessor are given this
    // same accessor instance.
    sharePreferenceAccessor =
        new SharePreferenceAccessor(
            getApplicationContext(), "jp.evvetro.ppsdk3.pp3c_sharepreference");
    logDbAccessor = new LogDBAccessor(getApplicationContext());
    utilAccessor = new UtilAccessor();
    locationDbAccessor = new LocationDbAccessor(getApplicationContext());
    // Order matters: getSharePreferenceAccessor() returns the field, so it would pass null if this
    // line ran before the one above.
    appSettingAccessor = new AppSettingAccessor(getApplicationContext(), getSharePreferenceAccessor());
    // Needs the preference, app-setting and remote-config accessors to be assigned already, so it
    // must stay after them.
    ppsdkStateAccessor =
        new PPSdkStateAccessor(
            getSharePreferenceAccessor(), getAppSettingAccessor(), getRemoteConfigAccessor());
    // From here on each component receives this half-built context. A getter it calls in its own
    // constructor returns null for any field assigned on a later line. For example,
    // CheckInController is built last, so nothing built before it can see it during construction.
    s3ResourceAccessor = new S3ResourceAccessor(this);
    taskManager = new TaskManager(this);
    networkAccessor = new NetworkAccessor(this);
    logSenderManager = new LogSenderManager(this);
    s3ResourceManager = new S3ResourceManager(this);
    debugLogGenerator = new DebugLogGenerator(this);
    userLogGenerator = new UserLogGenerator(this);
    // UserDataManager starts with no scheduler, so its delayed syncs stay off until its
    // updateState creates one.
    userDataManager = new UserDataManager(this);
    locationLogGenerator = new LocationLogGenerator(this);
    wifiLogGenerator = new WifiLogGenerator(this);
    checkInController = new CheckInController(this);
  }

  /**
   * The getters return the concrete fields typed as their interfaces, so callers see only the
   * interface methods.
   */
  @Override
  public final PP3CAppSettingAccessorIF getAppSettingAccessor() {
    return appSettingAccessor;
  }

  @Override
  public final Context getApplicationContext() {
    return applicationContext;
  }

  /**
   * Returns null until setBeaconContext has been called.
   */
  @Override
  public final PP3CLibraryContextIF getBeaconContext() {
    return beaconContext;
  }

  @Override
  public final PP3CCheckInControllerIF getCheckInController() {
    return checkInController;
  }

  @Override
  public final PP3CDebugLogGeneratorIF getDebugLogGenerator() {
    return debugLogGenerator;
  }

  @Override
  public final PP3CDetectNotificeManagerIF getDetectNoticeManager() {
    return detectNoticeManager;
  }

  /**
   * Returns null until setGeoContext has been called.
   */
  @Override
  public final PP3CLibraryContextIF getGeoContext() {
    return geoContext;
  }

  @Override
  public final PP3CLocationDBAccessorIF getLocationDBAccessor() {
    return locationDbAccessor;
  }

  /**
   * Returns null until setLocationGxContext has been called.
   */
  @Override
  public final PP3CLibraryContextIF getLocationGxContext() {
    return locationGxContext;
  }

  @Override
  public final PP3CLocationLogGeneratorIF getLocationLogGenerator() {
    return locationLogGenerator;
  }

  @Override
  public final PP3CLogDBAccessorIF getLogDBAccessor() {
    return logDbAccessor;
  }

  @Override
  public final PP3CLogSenderManagerIF getLogSenderManager() {
    return logSenderManager;
  }

  @Override
  public final PP3CNetworkAccessorIF getNetworkAccessor() {
    return networkAccessor;
  }

  /**
   * Returns null until setNoticeContext has been called.
   */
  @Override
  public final PP3CLibraryContextIF getNoticeContext() {
    return noticeContext;
  }

  @Override
  public final PP3CPPSdkStateAccessorIF getPpsdkStateAccessor() {
    return ppsdkStateAccessor;
  }

  @Override
  public final PP3CRemoteConfigAccessorIF getRemoteConfigAccessor() {
    return remoteConfigAccessor;
  }

  @Override
  public final PP3CS3ResourceAccessorIF getS3ResourceAccessor() {
    return s3ResourceAccessor;
  }

  @Override
  public final PP3CS3ResourceManagerIF getS3ResourceManager() {
    return s3ResourceManager;
  }

  /**
   * The same instance given to AppSettingAccessor and PPSdkStateAccessor in the constructor.
   * ControllerFactory.applyS3ResourceResponse writes app_auth_last_time through it when it is
   * passed this context.
   */
  @Override
  public final PP3CSharePreferenceAccessorIF getSharePreferenceAccessor() {
    return sharePreferenceAccessor;
  }

  @Override
  public final PP3CTaskManagerIF getTaskManager() {
    return taskManager;
  }

  @Override
  public final PP3CUserDataAccessorIF getUserDataAccessor() {
    return userDataAccessor;
  }

  @Override
  public final PP3CUserDataManagerIF getUserDataManager() {
    return userDataManager;
  }

  @Override
  public final PP3CUserLogGeneratorIF getUserLogGenerator() {
    return userLogGenerator;
  }

  @Override
  public final PP3CUtilAccessorIF getUtilAccessor() {
    return utilAccessor;
  }

  @Override
  public final PP3CWifiLogGeneratorIF getWifiLogGenerator() {
    return wifiLogGenerator;
  }

  /**
   * Overwrites the previous beacon context; later getBeaconContext() calls see the new one.
   */
  @Override
  public final void setBeaconContext(PP3CLibraryContextIF beaconContext) {
    this.beaconContext = beaconContext;
  }

  /**
   * Overwrites the previous geo context; later getGeoContext() calls see the new one.
   */
  @Override
  public final void setGeoContext(PP3CLibraryContextIF geoContext) {
    this.geoContext = geoContext;
  }

  /**
   * Overwrites the previous location Gx context; later getLocationGxContext() calls see the new
   * one.
   */
  @Override
  public final void setLocationGxContext(PP3CLibraryContextIF locationGxContext) {
    this.locationGxContext = locationGxContext;
  }

  /**
   * Overwrites the previous notice context; later getNoticeContext() calls see the new one.
   */
  @Override
  public final void setNoticeContext(PP3CLibraryContextIF noticeContext) {
    this.noticeContext = noticeContext;
  }
}
