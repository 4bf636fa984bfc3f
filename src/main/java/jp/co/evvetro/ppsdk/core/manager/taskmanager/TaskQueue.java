/*
 * Holds tasks that may depend on other tasks finishing first. enqueue keeps one task per id in
 * allTasks. takeNextTask either releases waiting tasks whose pre-tasks have all finished into
 * readyTasks, or hands out the head of readyTasks. isDone reports when the queue is paused or
 * enough tasks have been handed out. takeNextTask and isDone lock on the queue object, and a
 * paused queue hands out nothing.
 */
package jp.co.evvetro.ppsdk.core.manager.taskmanager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask;

import kotlin.Unit;
import kotlinx.coroutines.Deferred;

public final class TaskQueue {
    public int count;
    public boolean paused;
    /**
     * Counts tasks handed out by takeNextTask, not tasks that finished running.
     */
    public int completedCount;
    /**
     * isDone compares this against completedCount, so the default of 0 makes isDone true from the
     * start.
     */
    public int limit;
    public final ArrayList<PP3CBaseTask> allTasks = new ArrayList<>();
    public List<Deferred<Unit>> tasks;
    public final ArrayList<PP3CBaseTask> readyTasks = new ArrayList<>();
    public final ArrayList<PP3CBaseTask> waitingTasks = new ArrayList<>();

    /**
     * With a finished task id, releases the waiting tasks whose pre-tasks are all done;
     * without one, takes the next ready task.
     */
    public static final PP3CBaseTask takeNextTask(TaskQueue queue, String finishedTaskId) {
        PP3CBaseTask task;
        synchronized (queue) {
            boolean paused = queue.paused;
            task = null;
            if (!paused) {
                if (finishedTaskId != null) {
                    queue.readyTasks.size();
                    // The break lowers a task's count by at most one per call, even if the
                    // finished id appears twice in its list. For example, a task with count 2 and
                    // pre-tasks A and B drops to 1 when A finishes and reaches 0 when B finishes.
                    if (queue.waitingTasks.size() > 0) {
                        Iterator it = queue.waitingTasks.iterator();
                        while (it.hasNext()) {
                            PP3CBaseTask waitingTask = (PP3CBaseTask) it.next();
                            Iterator<String> preTasks = waitingTask.getMPreTasks().iterator();
                            while (preTasks.hasNext()) {
                                if (Objects.equals(preTasks.next(), finishedTaskId)) {
                                    waitingTask.setMPreTaskNum(waitingTask.getMPreTaskNum() - 1);
                                    break;
                                }
                            }
                            // Only a count of exactly 0 moves the task to readyTasks. Removing
                            // through the iterator avoids a ConcurrentModificationException on
                            // waitingTasks.
                            if (waitingTask.getMPreTaskNum() == 0) {
                                queue.readyTasks.add(waitingTask);
                                it.remove();
                            }
                        }
                        queue.readyTasks.size();
                    }
                } else {
                    // Hands out tasks first in, first out from the head of readyTasks. An empty
                    // list yields null.
                    if (queue.readyTasks.size() > 0) {
                        task = (PP3CBaseTask) queue.readyTasks.get(0);
                        queue.readyTasks.remove(0);
                        queue.completedCount++;
                    }
                    if (task != null) {
                        task.getMTaskId();
                    }
                }
            }
        }
        return task;
    }

    public static final boolean isDone(TaskQueue queue) {
        boolean done;
        synchronized (queue) {
            done = queue.paused || queue.limit <= queue.completedCount;
            queue.waitingTasks.size();
        }
        return done;
    }

    /**
     * Adds the task to allTasks only and does not place it in readyTasks or waitingTasks. Ids are
     * compared with Objects.equals, so two null ids count as the same, and the new task always
     * ends up last.
     */
    public final void enqueue(PP3CBaseTask task) {
        // Replace any task with the same id
        if (allTasks.size() > 0) {
            Iterator it = allTasks.iterator();
            while (it.hasNext()) {
                if (Objects.equals(((PP3CBaseTask) it.next()).getMTaskId(), task.getMTaskId())) {
                    it.remove();
                }
            }
        }
        allTasks.add(task);
        allTasks.size();
        task.getMTaskId();
    }
}
