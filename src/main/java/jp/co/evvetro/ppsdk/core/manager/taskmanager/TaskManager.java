/*
 * Owns a foreground and a background TaskQueue plus the periodic job scheduler, and reacts to SDK
 * state changes. addTask registers a task in one of the two queues. On the first WORK, REMOTE_STOP
 * or LOADING state, updateState schedules both periodic jobs. On STOP, it pauses both queues,
 * flags every registered task, and cancels the two jobs. The started flag makes each transition
 * act only once until the opposite state arrives.
 */
package jp.co.evvetro.ppsdk.core.manager.taskmanager;

import android.os.HandlerThread;

import androidx.work.WorkManager;

import java.util.Iterator;
import java.util.Objects;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF;

public final class TaskManager implements PP3CTaskManagerIF {
    /**
     * Static reference to the most recently constructed TaskManager; each new instance overwrites
     * it.
     */
    public static TaskManager instance;
    public final PeriodicJobScheduler jobScheduler;
    public final TaskQueue foregroundQueue;
    public final TaskQueue backgroundQueue;
    /**
     * True between a start state and the next STOP; it guards against re-scheduling or re-stopping
     * on repeated states.
     */
    public boolean started;
    public final PP3CSDKContextIF sdkContext;

    public TaskManager(PP3CSDKContextIF sdkContext) {
        this.sdkContext = sdkContext;
        instance = this;
        this.jobScheduler = new PeriodicJobScheduler(sdkContext.getApplicationContext());
        this.foregroundQueue = new TaskQueue();
        this.backgroundQueue = new TaskQueue();
    }

    @Override
    public final void addTask(PP3CBaseTask task, boolean z) {
        task.getMTaskId();
        Objects.toString(task.getMPreTasks());
        // True selects the foreground queue; S3ResourceManager passes true for its update task.
        TaskQueue taskQueue = z ? this.foregroundQueue : this.backgroundQueue;
        taskQueue.enqueue(task);
    }

    @Override
    public final synchronized void updateState(HandlerThread sdkThread) {
        PP3CPPSdkState ppSdkState = this.sdkContext.getPpsdkStateAccessor().getPPSdkState();
        Objects.toString(ppSdkState);
        switch (ppSdkState) {
            case WORK:
            case REMOTE_STOP:
            case LOADING:
                if (this.started) {
                    break;
                }
                this.started = true;
                this.jobScheduler.scheduleJob(1000);
                this.jobScheduler.scheduleJob(1001);
                break;
            case STOP:
                {
                    if (!this.started) {
                        break;
                    }
                    this.started = false;
                    TaskQueue foreground = this.foregroundQueue;
                    // A paused queue makes takeNextTask return null and isDone return true.
                    // Nothing in this method clears paused again.
                    foreground.paused = true;
                    Iterator it = foreground.allTasks.iterator();
                    // Every task in allTasks is flagged, whether it is waiting, ready or already
                    // taken.
                    while (it.hasNext()) {
                        ((PP3CBaseTask) it.next()).setMGetWorkState(true);
                    }
                    TaskQueue background = this.backgroundQueue;
                    background.paused = true;
                    Iterator it1 = background.allTasks.iterator();
                    while (it1.hasNext()) {
                        ((PP3CBaseTask) it1.next()).setMGetWorkState(true);
                    }
                    // Cancels the two periodic jobs scheduled above; the host app's own jobs stay.
                    WorkManager.getInstance(this.jobScheduler.context).cancelUniqueWork("TAG_1000");
                    WorkManager.getInstance(this.jobScheduler.context).cancelUniqueWork("TAG_1001");
                    break;
                }
            default:
                break;
        }
    }
}
