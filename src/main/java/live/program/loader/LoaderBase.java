/*
 * Runs queued read requests one at a time on a worker thread, newest request first, and keeps a
 * cache of results shared with subclasses. enqueue puts a request at the head of pending and calls
 * startNext. The LoaderThread calls the subclass's loadData, evicts the oldest cache entry when
 * the map is full, and posts the result to the host handler. There finishLoad reports to the
 * listener and starts the next request.
 */
package live.program.loader;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.solvolor.LibUtil.AppContainer;
import jp.solvolor.LibUtil.HttpRequest;
import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.WorkerThread;

public abstract class LoaderBase
{
	public LoaderBase(AppContainer c)
	{
		host = c;
	}

	/** ハンドラーを持つコンテナ */
	public final AppContainer host;

	class LoaderThread extends WorkerThread
	{
		/**
		 * Set by onCancel or by the posted runnable. If it is already set when that runnable runs,
		 * the request is marked expired and reported with onError(1).
		 */
		final AtomicBoolean finished = new AtomicBoolean(false);
		final HttpRequest downloader
				= new HttpRequest(60000, 20,
				"loader", finished
		);

		final LoadRequest request;

		public LoaderThread(LoadRequest req)
		{
			this.request = req;
		}

		@Override
		public void onCancel()
		{
			finished.set(true);
			downloader.cancel();
			finish();
		}

		public void run()
		{
			LoadResult result = loadData(downloader, request);
			result.finishedAt = System.currentTimeMillis();
			if (result.data != null)
			{
				// キャッシュの最も古いものを追い出す
				if (cache.size() >= maxCacheSize())
				{
					long oldDate = Long.MAX_VALUE;
					String oldKey = null;
					for (Map.Entry<String, LoadResult> e : cache.entrySet())
					{
						long ncd = e.getValue().finishedAt;
						if (oldDate > ncd)
						{
							oldDate = ncd;
							oldKey = e.getKey();
						}
					}
					if (oldKey != null) cache.remove(oldKey);
				}
			}
			host.handler.post(new Runnable()
			{
				public void run()
				{
					if (finished.get()) request.expired = true;
					finished.set(true);
					finishLoad(request, result);
				}
			});
		}
	}

	protected abstract LoadResult loadData(HttpRequest loader, LoadRequest request);

	protected abstract int maxCacheSize();

	// シングルスレッドまとめ読み機構-------------------------------------------------

	LoaderThread worker;
	final LinkedList<LoadRequest> pending = new LinkedList<>();
	final ConcurrentHashMap<String, LoadResult> cache = new ConcurrentHashMap<>();
	boolean disposed = false;

	private void startNext()
	{
		if (disposed)
		{
			logger.info("module disposed.");
			return;
		}

		// Returns while a worker has not finished. finishLoad clears worker first so that the next
		// request can start.
		if (worker != null && !worker.finished.get()) return;

		// キャンセルまたは有効期限切れの読み出しを削除する
		Iterator<LoadRequest> ite = pending.iterator();
		while (ite.hasNext())
		{
			LoadRequest r = ite.next();
			if (r.cancelled || r.expired)
			{
				ite.remove();
			}
		}

		if (pending.isEmpty()) return;

		// The head is the most recent request, because enqueue uses addFirst.
		worker = new LoaderThread(pending.removeFirst());
		worker.start();
	}

	void finishLoad(LoadRequest request, LoadResult result)
	{
		worker = null;
		if (!request.cancelled)
		{
			if (request.expired)
			{
				// キャンセル
				request.listener.onError(1);
			}
			else
			{
				request.listener.onLoaded(result);
			}
		}
		startNext();
	}

	public static String describeError(Throwable e)
	{
		// Yields the simple class name and the message, e.g. "IOException null" when the message
		// is null.
		return String.format("%s %s", e.getClass().getSimpleName(), e.getMessage());
	}

	protected LoadRequest enqueue(Object params, LoadListener listener)
	{
		LoadRequest r = new LoadRequest(this, params, listener);

		// 新しい要求を先に処理する
		pending.addFirst(r);
		startNext();
		return r;
	}

	// ユーザー操作------------------------------------------------------------

	public void cancel(LoadRequest r)
	{
		// The flag also covers a request that is already running: finishLoad skips its listener.
		r.cancelled = true;
		pending.remove(r);
	}

	public void dispose()
	{
		disposed = true;
		if (worker != null)
		{
			worker.stopWorker(logger, "loader");
			worker = null;
		}
		pending.clear();
		cache.clear();
	}

	static final Logger logger = new Logger("LoaderBase");
}
