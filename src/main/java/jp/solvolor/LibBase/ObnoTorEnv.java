/*
 * Context given to work code: a worker thread, an HTTP client, the last success time, progress
 * reporting and a shared cancel flag.
 */
package jp.solvolor.LibBase;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.solvolor.LibUtil.HttpRequest;
import jp.solvolor.LibUtil.WorkerThread;

public interface ObnoTorEnv {

	public WorkerThread getWorkerThread();
	public HttpRequest getHTTPClient();
	
	public long getLastSuccess();
	
	
	public void setProgress(String message);

	public AtomicBoolean getCancelChecker();
}
