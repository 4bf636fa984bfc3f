/*
 * Implements the location database interface by wrapping each operation in its own RetryableDbTask
 * and running it with runWithRetry. Each task opens the database from this accessor's context
 * under LOCK, so calls from different threads or from different accessor instances run one at a
 * time. The untyped task results are narrowed here, with a fallback value when a result is null or
 * has the wrong type.
 */
package jp.co.evvetro.ppsdk.core.logdb;

import android.content.Context;

import java.util.ArrayList;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity;

import kotlin.jvm.internal.Intrinsics;

public final class LocationDbAccessor implements PP3CLocationDBAccessorIF {

    /**
     * Static, so all accessor instances share it rather than each object having its own.
     */
    public static final Object LOCK = new Object();

    /**
     * Kept for the task classes, which hand it to the helper factory each time they run.
     */
    public final Context context;

    public LocationDbAccessor(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    @Override
    public final boolean deleteLocationListByIDList(ArrayList idList) {
        Intrinsics.checkNotNullParameter(idList, "idList");
        Object result = new DeleteLocationsTask(this, idList).runWithRetry();
        // Example: a null from a retry that gave up is not a Boolean, so the method returns false.
        return result instanceof Boolean ? ((Boolean) result).booleanValue() : false;
    }

    @Override
    public final ArrayList getLocationList(int category) {
        return (ArrayList) new GetLocationListTask(this, category).runWithRetry();
    }

    @Override
    public final PP3CLocationDBEntity getLocation(long id) {
        Object result = new GetLocationTask(this, id).runWithRetry();
        return result instanceof PP3CLocationDBEntity ? (PP3CLocationDBEntity) result : null;
    }

    @Override
    public final Integer countLocationData() {
        Object result = new CountLocationsTask(this).runWithRetry();
        return result instanceof Integer ? (Integer) result : null;
    }

    @Override
    public final long registerLocation(PP3CLocationDBEntity locationData) {
        Intrinsics.checkNotNullParameter(locationData, "locationData");
        Object result = new RegisterLocationTask(this, locationData).runWithRetry();
        // RegisterLocationTask returns a boxed Integer -1 when no helper opens. That value is not
        // a Long, so it still maps to -1L here.
        return result instanceof Long ? (long) result : -1L;
    }

    @Override
    public final long updateLocation(long id, PP3CLocationDBEntity locationData) {
        Intrinsics.checkNotNullParameter(locationData, "locationData");
        Object result = new UpdateLocationTask(this, id, locationData).runWithRetry();
        return result instanceof Long ? (long) result : -1L;
    }
}
