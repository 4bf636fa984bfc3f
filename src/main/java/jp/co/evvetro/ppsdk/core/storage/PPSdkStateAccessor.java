/*
 * Derives the SDK's run state from three injected sources: the app setting's start flag and
 * remote-config update time, a stored last-update time, and the remote config's stop flag. It
 * holds no state of its own, so each call reflects the current values.
 */
package jp.co.evvetro.ppsdk.core.storage;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CAppSettingAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkStateAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF;

import org.jetbrains.annotations.NotNull;

/**
 * SDKの状態管理アクセッサクラスです.
 */
public final class PPSdkStateAccessor implements PP3CPPSdkStateAccessorIF {

    @NotNull
    public final PP3CSharePreferenceAccessorIF sharePreferenceAccessor;
    @NotNull
    public final PP3CAppSettingAccessorIF appSetting;
    @NotNull
    public final PP3CRemoteConfigAccessorIF remoteConfig;

    public PPSdkStateAccessor(
            @NotNull PP3CSharePreferenceAccessorIF sharePreferenceAccessor,
            @NotNull PP3CAppSettingAccessorIF appSetting,
            @NotNull PP3CRemoteConfigAccessorIF remoteConfig
    ) {
        this.sharePreferenceAccessor = sharePreferenceAccessor;
        this.appSetting = appSetting;
        this.remoteConfig = remoteConfig;
    }
    @NotNull
    @Override
    public PP3CPPSdkState getPPSdkState() {
        // A missing key gives -1, which never equals a stored update time of 0 or more, so that
        // case reports LOADING.
        long remoteConfigUpdTime = sharePreferenceAccessor.getLong("remoteconfig_update_last_time", -1L);
        if (!appSetting.getPpsdkStart()) {
            return PP3CPPSdkState.STOP;
        } else {
            // For example, a setting time of 1000 with a stored time of 900 gives LOADING. With
            // both at 1000, the stop flag decides, and an absent stop value defaults to false,
            // giving WORK.
            if (appSetting.getRemoteconfigUpdateTime() != remoteConfigUpdTime) {
                return PP3CPPSdkState.LOADING;
            } else {
                Boolean value = remoteConfig.getValue("stop",boolean.class,Boolean.FALSE);
                return (value != null && value) ? PP3CPPSdkState.REMOTE_STOP : PP3CPPSdkState.WORK;
            }
        }
    }
}
