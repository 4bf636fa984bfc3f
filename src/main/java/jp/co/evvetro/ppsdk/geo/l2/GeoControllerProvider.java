/*
 * Returns the shared PP3GGeoController, filling its static instance field from the companion's
 * getInstance on first use; checkNotNull throws if that field is still null.
 */
package jp.co.evvetro.ppsdk.geo.l2;

import kotlin.jvm.internal.Intrinsics;

import androidx.annotation.NonNull;

/**
 * {@link PP3GGeoController} のインスタンス取得用Providerです。
 */
public final class GeoControllerProvider {
    // Simple Singleton
    @NonNull
    public static PP3GGeoController getInstance() {
        if(null == PP3GGeoController.instance) {
            PP3GGeoController.instance = PP3GGeoController.Companion.getInstance();
        }
        PP3GGeoController controller = PP3GGeoController.instance;
        Intrinsics.checkNotNull(controller);
        return controller;
    }
}
