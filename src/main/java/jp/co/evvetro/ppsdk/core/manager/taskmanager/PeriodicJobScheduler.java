/*
 * Turns two job ids into WorkManager periodic work, and silently ignores any other id. Job 1000
 * needs a network connection; job 1001 does not. Each job repeats every 15 minutes with a
 * 15-minute flex window under the unique name TAG_<id>. With the KEEP policy, scheduling an id
 * again leaves any existing work with that name in place.
 */
package jp.co.evvetro.ppsdk.core.manager.taskmanager;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class PeriodicJobScheduler {
    public final Context context;
    /**
     * Maps each built request's UUID to its job id. Under KEEP, the UUID recorded here may belong
     * to a request WorkManager discarded in favour of earlier work.
     */
    public final LinkedHashMap jobIdByWorkId = new LinkedHashMap();

    public PeriodicJobScheduler(Context context) {
        this.context = context;
    }

    public final void scheduleJob(int i) {
        NetworkType networkType;
        if (i == 1000) {
            networkType = NetworkType.CONNECTED;
        } else if (i == 1001) {
            networkType = NetworkType.NOT_REQUIRED;
        } else {
            return;
        }
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(networkType).build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(PP3CJobWorkerJobWorker.class, 15L, TimeUnit.MINUTES, 15L, TimeUnit.MINUTES)
                .setInputData(new Data.Builder().putInt("JOB_ID", i).build())
                .setConstraints(constraints)
                .build();
        String str = "TAG_" + i;
        // The unique name must match the TAG_1000 and TAG_1001 names that TaskManager cancels on
        // STOP.
        WorkManager.getInstance(this.context).enqueueUniquePeriodicWork(str, ExistingPeriodicWorkPolicy.KEEP, request);
        Objects.toString(request.getId());
        this.jobIdByWorkId.put(request.getId(), Integer.valueOf(i));
        request.getId();
    }
}
