/*
 * Gives access to the one shared PP3CSDKController and copies server JSON responses into an SDK
 * context. getController creates the controller lazily under PP3CSDKController.syncObj. Each apply
 * method holds its own lock, so two calls of the same method run one at a time. Each apply method
 * parses the response, requires status_code 2000 and pushes the values into the context's
 * AppSettingAccessor. A parse or status failure comes out as a RuntimeException with a fixed
 * message.
 */
package jp.co.evvetro.ppsdk.core.manager;

import android.content.Context;

import java.io.FileNotFoundException;
import java.util.Date;
import java.util.Objects;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/** Controllerのアクセスメソッド定義クラス */
public final class ControllerFactory {

  /**
   * The context argument is used only by the call that finds no instance; later calls return the
   * existing controller and ignore it. If the constructor throws FileNotFoundException, instance
   * stays null and the next call tries again.
   */
  public static PP3CSDKController getController(Context context) throws FileNotFoundException {
    Intrinsics.checkNotNullParameter(context, "context");
    // Checking and assigning instance inside the lock keeps two threads from each building a
    // controller.
    synchronized (PP3CSDKController.syncObj) {
      if (PP3CSDKController.instance == null) {
        Objects.toString(Thread.currentThread());
        PP3CSDKController.instance = new PP3CSDKController(context);
      }
      PP3CSDKController controller = PP3CSDKController.instance;
      Intrinsics.checkNotNull(controller);
      return controller;
    }
  }

  /**
   * appauth処理結果反映用メソッド
   *
   * @param appAuthResponse : サーバーから応答されたappAuthレスポンスデータ.
   * @param sdkContext : 反映対象sdkContext
   */
  public static void applyAppAuthResponse(String appAuthResponse, PP3CSDKContextIF sdkContext) {
    Intrinsics.checkNotNullParameter(sdkContext, "sdkContext");
    Intrinsics.checkNotNullParameter(appAuthResponse, "appAuthResponse");
    synchronized (PP3CSDKController.syncAppAuthObj) {
      try {
        JSONObject response = new JSONObject(appAuthResponse);
        // A status other than 2000, or a missing status_code (getInt throws), ends in the catch
        // below as the same RuntimeException.
        if (2000 != response.getInt("status_code")) {
          throw new RuntimeException("App Auth response error.");
        } else {
          // A missing firebase object throws here before any setter runs. Missing fields inside it
          // fall back to empty strings and 0 through optString and optLong. If a later setter
          // throws, the values set before it stay applied.
          JSONObject firebase = response.getJSONObject("firebase");
          sdkContext
              .getAppSettingAccessor()
              .setFirebaseApplicationID(firebase.optString("application_id"));
          sdkContext.getAppSettingAccessor().setFirebaseProjectID(firebase.optString("project_id"));
          sdkContext.getAppSettingAccessor().setFirebaseSdkApiKey(firebase.optString("sdk_api_key"));
          sdkContext.getAppSettingAccessor().setFirebaseSenderID(firebase.optString("sender_id"));
          sdkContext.getAppSettingAccessor().setFirebaseUpdateTime(firebase.optLong("update_time"));
        }
      } catch (Exception ex) {
        throw new RuntimeException("App Auth response error.");
      }
      Unit unit = Unit.INSTANCE;
    }
  }

  /**
   * S3リソース情報取得レスポンス反映用
   *
   * @param s3ResourceResponse : サーバーから応答されたs3リソース情報レスポンスデータ.
   * @param sdkContext : 反映対象sdkContext
   * @return : firebase更新日時(long)
   */
  public static long applyS3ResourceResponse(String s3ResourceResponse, PP3CSDKContextIF sdkContext) {
    Intrinsics.checkNotNullParameter(sdkContext, "sdkContext");
    // Stays 0, and is returned as 0, when the firebase update time is absent.
    long firebaseUpdateTimeResult = 0L;
    synchronized (PP3CSDKController.syncResourceInfoObj) {
      try {
        // The timestamp is written before the response is checked, so it is recorded even when the
        // response is null or rejected.
        sdkContext
            .getSharePreferenceAccessor()
            .putLong("app_auth_last_time", (new Date()).getTime());
        if (s3ResourceResponse == null) {
          throw new RuntimeException("S3 Resource response error.");
        } else {
          JSONObject response = new JSONObject(s3ResourceResponse);
          if (2000 != response.getInt("status_code")) {
            throw new RuntimeException("S3 Resource response error.");
          } else {
            JSONObject appResourceUpdateTime = response.getJSONObject("app_resource_update_time");
            sdkContext
                .getAppSettingAccessor()
                .setRemoteconfigUpdateTime(appResourceUpdateTime.optLong("remoteconfig"));
            sdkContext
                .getAppSettingAccessor()
                .setGeoResourceUpdateTime(appResourceUpdateTime.optLong("geo"));
            sdkContext
                .getAppSettingAccessor()
                .setBeaconResourceUpdateTime(appResourceUpdateTime.optLong("beacon"));
            sdkContext.getAppSettingAccessor().setWifiUpdateTime(appResourceUpdateTime.optLong("wifi"));
            sdkContext
                .getAppSettingAccessor()
                .setNoticeResourceUpdateTime(appResourceUpdateTime.optLong("notice"));
            // app_config is optional; when it or either key is missing, that mesh defaults to 2.
            // For example, app_config {"geo_resource_mesh":3} gives geo 3 and beacon 2.
            JSONObject appConfig = response.optJSONObject("app_config");
            int mesh1 = 2;
            int mesh2 = 2;
            if (appConfig != null) {
              mesh1 = appConfig.optInt("geo_resource_mesh", 2);
              mesh2 = appConfig.optInt("beacon_resource_mesh", 2);
            }
            sdkContext.getAppSettingAccessor().setGeoResourceMesh(mesh1);
            sdkContext.getAppSettingAccessor().setBeaconResourceMesh(mesh2);
            firebaseUpdateTimeResult = appResourceUpdateTime.optLong("firebase");
          }
        }
      } catch (Exception ex) {
        // Every failure, including the RuntimeExceptions thrown above and any JSON error, becomes
        // one RuntimeException with no cause attached.
        throw new RuntimeException("S3 Resource response error.");
      }
      return firebaseUpdateTimeResult;
    }
  }
}
