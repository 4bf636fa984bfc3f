/*
 * Keeps geo resources up to date by joining two triggers to GeoResourceUpdater.updateGeoResource.
 * setup registers the update and delete tasks, an S3 geo callback and a location callback.
 * updateState copies the current geo state into the static geoUpdating flag and posts a one-off
 * update when that flag turns on. Every callback first checks geoUpdating. The location callback
 * also compares the first neighbouring mesh code with the one from the previous call, so the
 * updater runs only after crossing a mesh boundary. The flag and the mesh cache are static, so all
 * instances share them.
 */
package jp.co.evvetro.ppsdk.geo.l2.georesource;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CDebugLogGeneratorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoContextIF;
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoResourceManagerIF;
import jp.co.evvetro.ppsdk.geo.l2.geodetect.meshcode.NeighborMeshCodes;

public final class GeoResourceManager implements PP3GGeoResourceManagerIF {

    private static final String updateCallbackKey = "UpdateGeoResourceCallback";

    private static final String updateGeoRangeMeshCallbackKey = "UpdateGeoRangeMeshCallback";

    public final PP3CSDKContextIF sdkContext;

    public final PP3GGeoContextIF geoContext;

    /**
     * Callbacks are stored by id, so adding the same id again replaces the earlier callback.
     */
    public static final HashMap completeCallbacks = new HashMap();

    public static final Object updateLock = new Object();

    public static boolean meshInitialized = false;

    /**
     * This holds the mesh codes from the last location that started an update. It stays null until
     * the first such location.
     */
    public static ArrayList lastMeshCodes = null;

    public final UpdateGeoResourceTask updateTask;

    public final DeleteGeoStateTask locationTask;

    /**
     * This flag is written only by updateState and read by both callbacks to decide whether they
     * may run.
     */
    public static boolean geoUpdating = false;

    @Override
    public final void addGeoResourceCompleteCallback(String callBackId, Function0<Unit> geoResourceCompleteCallback) {
        completeCallbacks.put(callBackId, geoResourceCompleteCallback);
    }

    public static final boolean runGeoResourceUpdate(GeoResourceManager manager) {
        try {
            PP3CSDKContextIF pPSDKContext = manager.sdkContext;
            pPSDKContext.getDebugLogGenerator().generateDebugLog("debug", "ジオリソース更新コールバック 開始", null);
            // When geo is off, the callback logs a debug message and returns false without calling
            // the updater.
            if (!geoUpdating) {
                pPSDKContext = manager.sdkContext;
                pPSDKContext.getDebugLogGenerator().generateDebugLog("debug", "ジオリソース更新コールバック 中断(ステータス)", null);
                return false;
            }
            boolean updateResult = GeoResourceUpdater.updateGeoResource(manager.sdkContext, manager.geoContext, true);
            pPSDKContext = manager.sdkContext;
            pPSDKContext.getDebugLogGenerator().generateDebugLog("debug", "ジオリソース更新コールバック 終了", null);
            return updateResult;
        } catch (Exception e) {
            e.getMessage();
            return false;
        }
    }

    public static final void runGeoResourceUpdateSafely(GeoResourceManager manager) {
        try {
            Thread.currentThread().getName();
            GeoResourceUpdater.updateGeoResource(manager.sdkContext, manager.geoContext, true);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public static final Boolean handleLocationUpdate(
       GeoResourceManager manager, Location newLocation) {
        PP3CDebugLogGeneratorIF debugLogGenerator;
        String str;
        newLocation.getLatitude();
        newLocation.getLongitude();
        manager.sdkContext.getDebugLogGenerator().generateDebugLog("debug", "位置情報更新コールバック 開始", null);
        // This path is taken only while geoUpdating is true; otherwise the method logs a debug
        // message and returns FALSE.
        if (geoUpdating) {
            int geoResourceMesh = manager.sdkContext
                .getAppSettingAccessor().getGeoResourceMesh();
            // The neighbouring codes depend on the mesh level from the app settings, and only the
            // first entry is compared below.
            ArrayList meshCodes = NeighborMeshCodes.neighborCodes(newLocation.getLatitude(), newLocation.getLongitude(), geoResourceMesh);
            // While meshInitialized is true, every location update refreshes the resources without
            // comparing mesh codes.
            if (meshInitialized) {
                lastMeshCodes = meshCodes;
                // A successful update returns TRUE; an update that reports false returns null
                // rather than FALSE.
                return GeoResourceUpdater.updateGeoResource(manager.sdkContext, manager.geoContext, false) ? Boolean.TRUE : null;
            }
            ArrayList arrayList = lastMeshCodes;
            // Only refresh when the first mesh code changed since the last update
            if (arrayList == null || !Intrinsics.areEqual(arrayList.get(0), meshCodes.get(0))) {
                lastMeshCodes = meshCodes;
                return GeoResourceUpdater.updateGeoResource(manager.sdkContext, manager.geoContext, false) ? Boolean.TRUE : null;
            }
            debugLogGenerator = manager.sdkContext.getDebugLogGenerator();
            str = "位置情報更新コールバック 中断(メッシュ跨ぎ無し)";
        } else {
            debugLogGenerator = manager.sdkContext.getDebugLogGenerator();
            str = "位置情報更新コールバック 中断(ステータス)";
        }
        debugLogGenerator.generateDebugLog("debug", str, null);

        // FALSE means the update was skipped, not that it failed.
        return Boolean.FALSE;
    }

    public GeoResourceManager(PP3CSDKContextIF sdkContext, PP3GGeoContextIF geoContext) {
        this.sdkContext = sdkContext;
        this.geoContext = geoContext;
        this.updateTask = new UpdateGeoResourceTask(this.sdkContext, this.geoContext);
        this.locationTask = new DeleteGeoStateTask(this.sdkContext, this.geoContext);
    }

    @Override
    public final void setup() {
        sdkContext.getTaskManager()
            .addTask(this.updateTask, true);
        sdkContext.getTaskManager()
            .addTask(this.locationTask, false);
        // The S3 callback forwards to runGeoResourceUpdate, which does nothing unless geoUpdating
        // is true.
        sdkContext.getS3ResourceManager().addGeoCallback(updateCallbackKey, () -> runGeoResourceUpdate(this));
        // The callback receives an untyped object, casts it to Location and ignores the handler's
        // result.
        geoContext.getGeoDetectManager().addLocationUpdateCallback(updateGeoRangeMeshCallbackKey, location -> { handleLocationUpdate(this, (Location) location); return Unit.INSTANCE; });
    }

    @Override
    public final void updateState(HandlerThread sdkThread) {
        boolean oldGeoUpdating = geoUpdating;
        boolean newGeoUpdating = geoContext.getGeoStateAccessor().getGeoState();
        geoUpdating = newGeoUpdating;

        // An update is posted only on a change from off to on. Repeated calls while geo stays on
        // post nothing, and the update runs on the SDK thread's looper.
        if (!oldGeoUpdating && newGeoUpdating) {
            new Handler(sdkThread.getLooper()).post(() -> runGeoResourceUpdateSafely(this));
        }
    }

}
