package jp.co.evvetro.ppsdk.core.manager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CWifiLogGeneratorIF;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Wifiログ生成クラス スキャン結果をRSSIの強い順に10件まで"wifi"ログとして登録する */
public final class WifiLogGenerator implements PP3CWifiLogGeneratorIF {
  /** 1ログに格納するWiFiの最大数 (the legacy batches are split the same way) */
  static final int MAX_WIFI_COUNT = 10;

  public final PP3CSDKContextIF sdkContext;
  /** Set by updateState: true while the SDK works and the app may read the Wi-Fi state. */
  public boolean scanEnabled;

  /**
   * Wifiログ生成クラス
   *
   * @param sdkContext : SDKコンテキスト
   */
  public WifiLogGenerator(PP3CSDKContextIF sdkContext) {
    Intrinsics.checkNotNullParameter(sdkContext, "sdkContext");
    this.sdkContext = sdkContext;
    // A scan needs no network, so the task runs with the background jobs.
    sdkContext.getTaskManager().addTask(new WifiLogGenerateTask(this), false);
  }

  @Override
  public final void updateState(HandlerThread sdkThread) throws PackageManager.NameNotFoundException {
    Intrinsics.checkNotNullParameter(sdkThread, "sdkThread");
    PP3CPPSdkState ppSdkState = sdkContext.getPpsdkStateAccessor().getPPSdkState();
    scanEnabled = ppSdkState == PP3CPPSdkState.WORK && isWifiStatePermitted();
  }

  /**
   * Wifiログを生成する
   *
   * @return the id of the registered log, or null when there was no scan result
   */
  @Override
  public final Long generateWifiLog() throws IOException, JSONException {
    Context context = sdkContext.getApplicationContext();
    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wifiManager == null) {
      return null;
    }
    List<ScanResult> scanResults;
    try {
      scanResults = wifiManager.getScanResults();
    } catch (SecurityException e) {
      return null;
    }
    if (scanResults == null || scanResults.isEmpty()) {
      return null;
    }
    ArrayList<ScanResult> sorted = new ArrayList<>(scanResults);
    Collections.sort(sorted, new ScanResultComparator());
    // ScanResult.timestamp is microseconds since boot; the log time is the wall-clock millisecond.
    long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    JSONArray wifiArray = new JSONArray();
    for (ScanResult scanResult : sorted) {
      if (wifiArray.length() >= MAX_WIFI_COUNT) {
        break;
      }
      JSONObject wifi = new JSONObject();
      wifi.put("bssid", scanResult.BSSID);
      wifi.put("ssid", scanResult.SSID);
      wifi.put("level", scanResult.level);
      wifi.put("frequency", scanResult.frequency);
      wifi.put("time", bootTime + scanResult.timestamp / 1000L);
      wifiArray.put(wifi);
    }
    return registerWifiLog(wifiArray);
  }

  /**
   * 引継ぎWiFiデータのログを生成する
   *
   * @param wifiDataSplitList the legacy Wi-Fi data in batches of up to ten
   */
  @Override
  public final void generateInheritWiFiLog(ArrayList<JSONArray> wifiDataSplitList) throws IOException, JSONException {
    Intrinsics.checkNotNullParameter(wifiDataSplitList, "wifiDataSplitList");
    for (JSONArray wifiArray : wifiDataSplitList) {
      registerWifiLog(wifiArray);
    }
  }

  /**
   * "wifi"ログを登録する
   *
   * @param wifiArray the Wi-Fi entries of the log
   * @return the id of the registered log (-1 on failure)
   */
  private Long registerWifiLog(JSONArray wifiArray) throws JSONException {
    JSONObject log = new JSONObject();
    log.put("type", "wifi");
    log.put("time", System.currentTimeMillis());
    log.put("log_idx", sdkContext.getSharePreferenceAccessor().getLogIdx());
    log.put("wifi", wifiArray);
    return sdkContext.getLogDBAccessor().registerLog("wifi", log.toString(), false);
  }

  /**
   * アプリがWiFi状態取得権限を宣言しているか
   *
   * @return true when the app's manifest requests ACCESS_WIFI_STATE
   */
  private boolean isWifiStatePermitted() throws PackageManager.NameNotFoundException {
    Context context = sdkContext.getApplicationContext();
    PackageInfo packageInfo = context.getPackageManager()
        .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
    if (packageInfo.requestedPermissions == null) {
      return false;
    }
    for (String permission : packageInfo.requestedPermissions) {
      if (Manifest.permission.ACCESS_WIFI_STATE.equals(permission)) {
        return true;
      }
    }
    return false;
  }
}
