/*
 * Decides whether geo features are active by combining three checks: the SDK state, the app
 * setting geoStart, and the remote config flag "geoarea.geoarea_stop". The SDK-state part is
 * cached, so it can carry over while the SDK is loading.
 */
package jp.co.evvetro.ppsdk.geo.geostate;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateAccessorIF;

public final class GeoStateAccessor implements PP3GGeoStateAccessorIF {
    public final PP3CSDKContextIF sdkContext;
    /**
     * This field holds the result of the last computeGeoState call, which the LOADING case reads
     * back.
     */
    public boolean cachedGeoState = false;

    @Override
    public final boolean getGeoState() {
        // The cache is refreshed on every call, before the other two checks, so it reflects only
        // the SDK state.
        this.cachedGeoState = computeGeoState();
        if (!this.cachedGeoState) {
            return false;
        }
        if (!sdkContext.getAppSettingAccessor().getGeoStart()) {
            return false;
        }
        final Boolean stop = sdkContext.getRemoteConfigAccessor()
            .getValue("geoarea.geoarea_stop", boolean.class, false);
        // A null config value counts as not stopped, so only an explicit true disables geo.
        return stop == null || !stop;
    }

    public GeoStateAccessor(PP3CSDKContextIF sdkContext) {
        this.sdkContext = sdkContext;
        this.cachedGeoState = computeGeoState();
    }

    public final boolean computeGeoState() {
        final PP3CPPSdkState ppSdkState = sdkContext.getPpsdkStateAccessor().getPPSdkState();
        switch (ppSdkState) {
            case WORK:
                return true;
            case LOADING:
                // While loading, keep the previously computed state
                return this.cachedGeoState;
            default:
                return false;
        }
    }
}
