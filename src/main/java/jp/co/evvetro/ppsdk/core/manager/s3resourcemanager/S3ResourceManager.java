/*
 * Keeps shared registries of result listeners for four kinds of remote data and drives refreshes
 * of a remotely hosted resource bundle. The constructor creates one UpdateS3ResourceTask, makes it
 * wait for the task with id PP3AAdidManager_GetAdidTask, and hands it to the task manager.
 * updateState sets the static enabled flag from the SDK state, and that task checks the flag
 * before each run. When the flag turns from false to true, updateState also posts one immediate
 * update onto the SDK thread.
 */
package jp.co.evvetro.ppsdk.core.manager.s3resourcemanager;

import android.os.Handler;
import android.os.HandlerThread;

import callback.ResultListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CS3ResourceManagerIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF;

import kotlin.collections.ArraysKt;

import org.json.JSONException;

public final class S3ResourceManager implements PP3CS3ResourceManagerIF {
    /**
     * The callback maps are static, so every instance shares them. Adding an id that is already
     * present replaces its listener, and deleting an absent id does nothing.
     */
    public static final HashMap remoteConfigCallbacks = new HashMap();
    public static final HashMap geoCallbacks = new HashMap();
    public static final HashMap noticeCallbacks = new HashMap();
    public static final HashMap beaconCallbacks = new HashMap();
    /**
     * Becomes true only in updateState, for a non-STOP state. While it is false,
     * UpdateS3ResourceTask.doTask returns 1 without updating.
     */
    public static boolean enabled;
    public static final Object lock = new Object();
    public final PP3CSDKContextIF sdkContext;
    public final UpdateS3ResourceTask updateTask;

    public S3ResourceManager(PP3CSDKContextIF sdkContext) {
        this.sdkContext = sdkContext;
        UpdateS3ResourceTask updateS3ResourceTask = new UpdateS3ResourceTask(sdkContext);
        this.updateTask = updateS3ResourceTask;
        // TaskQueue.takeNextTask matches each finished task's id against this list to count down
        // the outstanding pre-tasks.
        updateS3ResourceTask.getMPreTasks().add("PP3AAdidManager_GetAdidTask");
        // True routes the task to TaskManager's foreground queue, where it replaces any earlier
        // task with the same id.
        sdkContext.getTaskManager().addTask(updateS3ResourceTask, true);
    }

    /**
     * Catches every Exception, so a failed update never escapes the runnable that updateState
     * posts onto the SDK thread's looper.
     */
    public static final void updateS3ResourceAsync(S3ResourceManager s3ResourceManager) {
        try {
            Thread.currentThread().getName();
            CheckInContinuation.updateResource(s3ResourceManager.sdkContext, new Date().getTime());
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public final void addBeaconCallback(String callBackId, ResultListener beaconConfigCallback) {
        beaconCallbacks.put(callBackId, beaconConfigCallback);
    }

    @Override
    public final void addGeoCallback(String callBackId, ResultListener geoCallback) {
        geoCallbacks.put(callBackId, geoCallback);
    }

    @Override
    public final void addNoticeCallback(String callBackId, ResultListener noticeConfigCallback) {
        noticeCallbacks.put(callBackId, noticeConfigCallback);
    }

    @Override
    public final void addRemoteConfigCallback(String callBackId, ResultListener remoteConfigCallback) {
        remoteConfigCallbacks.put(callBackId, remoteConfigCallback);
    }

    @Override
    public final void delBeaconCallback(String callBackId) {
        beaconCallbacks.remove(callBackId);
    }

    @Override
    public final void delGeoCallback(String callBackId) {
        geoCallbacks.remove(callBackId);
    }

    @Override
    public final void delNoticeCallback(String callBackId) {
        noticeCallbacks.remove(callBackId);
    }

    @Override
    public final void delRemoteConfigCallback(String callBackId) {
        remoteConfigCallbacks.remove(callBackId);
    }

    @Override
    public final String doUpdateS3Resource() {
        return CheckInContinuation.updateResource(this.sdkContext, new Date().getTime());
    }

    @Override
    public final String getS3ResourceUpdateInfo() throws IOException, NoSuchAlgorithmException, JSONException {
        StringBuilder sb = new StringBuilder();
        sb.append("android/");
        sb.append(this.sdkContext.getApplicationContext().getPackageName());
        String appPath = sb.toString();
        MessageDigest instance = MessageDigest.getInstance("SHA-256");
        byte[] bytes = appPath.getBytes(StandardCharsets.UTF_8);
        byte[] digest = instance.digest(bytes);
        String uuid = this.sdkContext.getUserDataAccessor().getUuid();
        // Resource path is keyed by the hex SHA-256 of "android/<package name>"
        StringBuilder url = new StringBuilder("ppsdk3-s3/");
        // An empty separator, prefix and postfix with limit -1 join two hex digits per byte, so
        // the 32-byte digest gives 64 characters; for example, bytes 0x0a and 0xff become "0aff".
        url.append(ArraysKt.joinToString(digest, "", "", "", -1, "...", S3ResourceManager::toHex));
        url.append("/resource/info.json.gz?uuid=");
        url.append(uuid);
        // The path takes the form ppsdk3-s3/<64 hex chars>/resource/info.json.gz?uuid=<uuid>, with
        // the uuid appended as stored and not URL-encoded.
        return this.sdkContext.getS3ResourceAccessor().getResourceInfo(url.toString());
    }

    @Override
    public final void updateState(HandlerThread sdkThread) {
        PP3CPPSdkState ppSdkState = this.sdkContext.getPpsdkStateAccessor().getPPSdkState();
        Objects.toString(ppSdkState);
        Thread.currentThread().getName();
        boolean z = true;
        switch (ppSdkState) {
            case STOP:
                // Setting the stored time to 0 makes doTask skip its interval check, so the first
                // run after re-enabling updates at once.
                this.updateTask.sdkContext.getSharePreferenceAccessor().putLong("app_auth_last_time", 0L);
                z = false;
                break;
            default:
                break;
        }
        boolean wasEnabled = enabled;
        enabled = z;
        // Run an update once when the SDK becomes enabled
        if (!wasEnabled && z) {
            // The update runs on the SDK thread, not the caller's thread. A STOP followed by any
            // other state posts a fresh update.
            new Handler(sdkThread.getLooper()).post(() -> updateS3ResourceAsync(this));
        }
    }

    /**
     * Uses %02x. Java's formatter adds 256 to a negative Byte, so -1 becomes "ff" and 5 becomes
     * "05".
     */
    public static final CharSequence toHex(byte b) {
        String format = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
        return format;
    }
}
