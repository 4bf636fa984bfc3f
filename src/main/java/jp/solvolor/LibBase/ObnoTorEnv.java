package jp.solvolor.LibBase;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.solvolor.LibUtil.HTTPClient;
import jp.solvolor.LibUtil.WorkerBase;

public interface ObnoTorEnv {

	public WorkerBase getWorkerThread();
	public HTTPClient getHTTPClient();
	
	/**
	 * Time of the last successful area auth.
	 */
	public long getLastSuccess();
	
	
	public void setProgress(String message);

	/**
	 * Polled by long work to stop when set.
	 */
	public AtomicBoolean getCancelChecker();
}
