package app.obnotor;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.solvolor.LibUtil.WorkerThread;

/**
 * Callback view of an area-auth run; getCancelled() is shared with the worker so either side can
 * observe cancellation.
 */
public interface ObnoTorListener {
    AtomicBoolean getCancelled();
    WorkerThread getObnoTor();
    long getStartTime();
    void setSessionId(String sessionId);
}
