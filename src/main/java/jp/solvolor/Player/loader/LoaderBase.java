/*
 * Serves load requests one at a time on a background worker, with results kept in a shared cache.
 * addRequest puts a request at the queue head and openWorker starts a Loader1 for the head when no
 * worker is running; the worker calls the subclass's get, trims the cache and posts back to the
 * handler, where workerClosed delivers the callback and opens the next request. Cancelled requests
 * are purged before each start, and dispose blocks further starts.
 */
package jp.solvolor.Player.loader;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.solvolor.LibUtil.HTTPClient;
import jp.solvolor.LibUtil.HelperEnv;
import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.WorkerBase;

public abstract class LoaderBase{
	static final boolean DEBUG_LOADER = false;
	final static LogCategory log = new LogCategory("LoaderBase");

	public final HelperEnv env;
	public LoaderBase(HelperEnv env){
		this.env=env;
	}
	public void dispose(){
		bDisposed = true;
		if(worker != null){
			worker.joinLoop(log, "loader");
			worker = null;
		}
		request_queue.clear();
		cache_map.clear();
	}

	final LinkedList<LoadRequest> request_queue = new LinkedList<LoadRequest>();

	/**
	 * Newest requests are served first, since openWorker always takes the queue head.
	 */
	protected LoadRequest addRequest(Object params, LoadCallback result){
		LoadRequest request = new LoadRequest(this, params, result);
		request_queue.addFirst(request);
		openWorker();
		return request;
	}

	/**
	 * A request already running stays in its worker, but the flag makes workerClosed skip its
	 * callback.
	 */
	public void cancelRequest(LoadRequest request){
		request.is_cancelled_by_user=true;
		request_queue.remove(request);
	}

	//region loader1

	private void openWorker(){
		if(bDisposed){
			log.d("module disposed.");
			return;
		}
		// Only one worker runs at a time; one with its flag set has finished or been cancelled and
		// may be replaced.
		if(worker != null && !worker.bCancelled.get())
			return;
		for(Iterator<LoadRequest> it = request_queue.iterator(); it.hasNext(); ){
			LoadRequest request1 = it.next();
			if(request1.is_cancelled_by_user || request1.is_cancelled_by_thread)
				it.remove();
		}
		if(request_queue.isEmpty()) return;
		worker = new Loader1(request_queue.removeFirst());
		worker.start();
	}

	class Loader1 extends WorkerBase{
		final AtomicBoolean bCancelled = new AtomicBoolean(false);
		final HTTPClient client = new HTTPClient(60 * 1000, 20, "loader", bCancelled);
		final LoadRequest request;

		public Loader1(LoadRequest request){
			super();
			this.request = request;
		}

		@Override
		public void cancel(){
			bCancelled.set(true);
			client.cancel();
			notifyEx();
		}

		@Override
		public void run(){
			// get runs on the worker thread and may return a cached result.
			final LoadResult result = get(client, request);
			result.last_used = System.currentTimeMillis();
			// With a successful result and the cache at getCacheMax() entries or more, the entry
			// with the oldest last_used is evicted.
			if(result.data != null && cache_map.size() >= getCacheMax()){
				String oldest_url = null;
				long oldest_time = Long.MAX_VALUE;
				for(Map.Entry<String, LoadResult> e : cache_map.entrySet()){
					long last_used = e.getValue().last_used;
					if(oldest_time > last_used){
						oldest_url = e.getKey();
						oldest_time = last_used;
					}
				}
				if(oldest_url != null)
					cache_map.remove(oldest_url);
			}
			// A flag already set here means the worker was cancelled before delivery, so the
			// request becomes cancelled by thread; setting the flag then marks the worker
			// finished.
			env.handler.post(new Runnable(){@Override public void run(){
				if(bCancelled.get()) request.is_cancelled_by_thread =true;
				bCancelled.set(true);
				workerClosed(request, result);
			}});
		}

	}
	Loader1 worker;
	/**
	 * Delivers at most one callback per request, none after a user cancel, then starts the next
	 * queued request.
	 */
	void workerClosed(LoadRequest request, LoadResult result){
		worker = null;
		if(!request.is_cancelled_by_user){
			if(request.is_cancelled_by_thread)
				request.callback.onError(LoadCallback.ERROR_CANCELLED_BY_THREAD);
			else request.callback.onDataLoaded(result);
		}
		openWorker();
	}
	//endregion


	protected abstract LoadResult get(HTTPClient client, LoadRequest request);
	protected abstract int getCacheMax();


	/**
	 * Read and written from worker threads; keys are chosen by the subclass's get.
	 */
	final ConcurrentHashMap<String, LoadResult> cache_map = new ConcurrentHashMap<String, LoadResult>();

	/**
	 * An IOException with message "timeout" gives "IOException timeout".
	 */
	public static String formatError(Throwable ex){
		return String.format("%s %s", ex.getClass().getSimpleName(), ex.getMessage());
	}

	boolean bDisposed = false;
}
