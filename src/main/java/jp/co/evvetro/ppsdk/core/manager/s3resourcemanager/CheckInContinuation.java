package jp.co.evvetro.ppsdk.core.manager.s3resourcemanager;

import callback.ResultListener;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CAppSettingAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF;
import jp.co.evvetro.ppsdk.core.manager.ControllerFactory;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * The S3 resource update of [S3ResourceManager]: reads the resource info, stores its update times
 * and remote config, and calls the callbacks of each resource whose update time changed.
 */
public final class CheckInContinuation {

    static final String STATIC_PREF_REMOTE_CONFIG_UPDATE_LAST_TIME = "remoteconfig_update_last_time";
    static final String STATIC_PREF_GEO_UPDATE_LAST_TIME = "geo_update_last_time";

    private CheckInContinuation() {
    }

    /**
     * S3リソース更新
     *
     * @param sdkContext SDKコンテキスト
     * @param time 更新日時(ミリ秒); the stored last update time is set by applyS3ResourceResponse
     * @return "0" on success, "1011" when the SDK is not started, "1012" when it is stopped
     *         remotely, "1002" when the resource info could not be read
     */
    public static final String updateResource(PP3CSDKContextIF sdkContext, long time) {
        Intrinsics.checkNotNullParameter(sdkContext, "sdkContext");
        // The callbacks run after the lock is released: the remote config callback updates the SDK
        // state and waits for the SDK thread, which may itself be about to update the resources.
        ArrayList<HashMap> changedCallbacks = new ArrayList<>();
        synchronized (S3ResourceManager.lock) {
            if (sdkContext.getPpsdkStateAccessor().getPPSdkState() == PP3CPPSdkState.STOP) {
                return "1011";
            }
            PP3CAppSettingAccessorIF appSetting = sdkContext.getAppSettingAccessor();
            long beaconUpdateTime = appSetting.getBeaconResourceUpdateTime();
            long noticeUpdateTime = appSetting.getNoticeResourceUpdateTime();
            JSONObject appConfig;
            try {
                String resourceInfo = sdkContext.getS3ResourceManager().getS3ResourceUpdateInfo();
                // Stores the update times and meshes (and app_auth_last_time); throws on a missing or
                // failed response.
                ControllerFactory.applyS3ResourceResponse(resourceInfo, sdkContext);
                appConfig = new JSONObject(resourceInfo).optJSONObject("app_config");
            } catch (Exception e) {
                e.getMessage();
                return "1002";
            }

            // The remote config comes with the resource info; a new update time replaces it and
            // ends the LOADING state of PPSdkStateAccessor.
            long remoteConfigUpdateTime = appSetting.getRemoteconfigUpdateTime();
            boolean remoteConfigUpdated = remoteConfigUpdateTime
                    != sdkContext.getSharePreferenceAccessor().getLong(STATIC_PREF_REMOTE_CONFIG_UPDATE_LAST_TIME, -1L);
            if (remoteConfigUpdated && appConfig != null) {
                sdkContext.getRemoteConfigAccessor().updateRemoteConfig(
                        "resource/info.json.gz", remoteConfigUpdateTime, appConfig.toString());
                sdkContext.getSharePreferenceAccessor().putLong(STATIC_PREF_REMOTE_CONFIG_UPDATE_LAST_TIME, remoteConfigUpdateTime);
            }
            if (remoteConfigUpdated) {
                changedCallbacks.add(S3ResourceManager.remoteConfigCallbacks);
            }
            // GeoResourceUpdater saves geo_update_last_time once the geo resource is stored.
            if (appSetting.getGeoResourceUpdateTime()
                    != sdkContext.getSharePreferenceAccessor().getLong(STATIC_PREF_GEO_UPDATE_LAST_TIME, 0L)) {
                changedCallbacks.add(S3ResourceManager.geoCallbacks);
            }
            if (appSetting.getBeaconResourceUpdateTime() != beaconUpdateTime) {
                changedCallbacks.add(S3ResourceManager.beaconCallbacks);
            }
            if (appSetting.getNoticeResourceUpdateTime() != noticeUpdateTime) {
                changedCallbacks.add(S3ResourceManager.noticeCallbacks);
            }
        }
        for (HashMap callbacks : changedCallbacks) {
            invokeCallbacks(callbacks);
        }
        if (sdkContext.getPpsdkStateAccessor().getPPSdkState() == PP3CPPSdkState.REMOTE_STOP) {
            return "1012";
        }
        return "0";
    }

    /**
     * Calls each stored callback; a failing callback does not keep the others from running.
     *
     * @param callbacks the callbacks by callback id
     */
    private static void invokeCallbacks(HashMap callbacks) {
        // Copied first, so a callback may add or remove callbacks while they run.
        ArrayList<Object> listeners;
        synchronized (S3ResourceManager.lock) {
            listeners = new ArrayList<>(callbacks.values());
        }
        for (Object listener : listeners) {
            try {
                ((ResultListener) listener).invoke();
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }
}
