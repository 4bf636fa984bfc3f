/*
 * Sends beacon URLs one at a time on a worker thread that the constructor starts. sendBeaconURL
 * and the view, click and site helpers build URLs, adding area and device values from collect and
 * from the endpoints object. Each URL goes into an unbounded queue that the worker polls. The
 * worker requests each URL through HttpRequest, skips the response body instead of keeping it, and
 * only logs failures. cancel shuts the worker down.
 */
package app.feed;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.obnotor.ApiEndpoints;
import jp.solvolor.LibUtil.CancelChecker;
import jp.solvolor.LibUtil.HttpRequest;
import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.StreamReader;
import jp.solvolor.LibUtil.WorkerThread;

/**
 * BEACON送信用
 * (the beacon sender of the background layer: the OLD BeaconManager)
 */
public class CollectGeoContinuation
{
	static final Logger log = new Logger("BeaconManager");

	//----------------------------------
	// インターフェース
	//----------------------------------
	public interface Listener
	{
	}

	//----------------------------------
	// 公開メソッド
	//----------------------------------
	final Handler handler;
	final ApiEndpoints app_meta;
	final Listener callback;
	final Context context;

	String station_id;
	String area_id;
	String app_type;

	public CollectGeoContinuation(
		Context context
		, Handler handler
		, ApiEndpoints app_meta
		, Listener callback
	)
	{
		this.context = context;
		this.handler = handler;
		this.callback = callback;
		this.app_meta = app_meta;

		// スレッド起動
		worker = new BeaconWorker();
		// The queue and lock field initializers run before this constructor body, so the worker
		// can poll at once.
		worker.start();
	}

	public void cancel()
	{
		// The null check and the reset let cancel be called more than once.
		if (worker != null) {
			worker.shutdown(log, "BeaconManager");
			worker = null;
		}
	}

	/**
	 * Guards area_id and app_type so _send reads a matching pair.
	 */
	final Object param_lock = new Object();

	public void collect(String area_id, String app_type)
	{
		synchronized (param_lock) {
			// Null values fall back to "OUT" and "nazo".
			if (area_id == null) area_id = "OUT";
			this.area_id = area_id;
			if (app_type == null) app_type = "nazo";
			this.app_type = app_type;
		}
	}

	public void sendBeaconURL(boolean add_params, String url)
	{
		if (url == null) return;

		StringBuilder sb = new StringBuilder(url);

		if (add_params) {
			// The separator depends on an existing query: "a/b" gets "?device=…", while "a/b?x=1"
			// gets "&device=…".
			if (url.indexOf('?') == -1) {
				sb.append('?');
			} else {
				sb.append('&');
			}
			sb.append("device=").append(app_type);
			sb.append("&device_name=").append(app_meta.getDeviceModel());
			sb.append("&uid=").append(app_meta.getOsVersion());
			sb.append("&area_id=").append(area_id);
			sb.append("&station_id=").append(station_id);
		}

		url = sb.toString();

		// put does not block on an unbounded queue. An interrupt is swallowed, and that URL is not
		// queued.
		try {
			queue.put(url);
		} catch (InterruptedException ignore) {
		}
	}

	public void sendBeaconURL(String url)
	{
		// This overload queues the URL unchanged and also rejects empty strings.
		if (TextUtils.isEmpty(url)) return;

		try {
			queue.put(url);
		} catch (InterruptedException ignore) {
		}
	}

	/**
	 * Type codes that pick the endpoint number and the parameter name in _send.
	 */
	static final int BEACON_LOG_VIEW = 400;
	static final int BEACON_LOG_CLICK = 401;
	static final int BEACON_LOG_SITE = 402;

	public void sendBeaconView(String id, String url)
	{
		_send(BEACON_LOG_VIEW, id, url);
	}

	public void sendBeaconClick(String id, String url)
	{
		_send(BEACON_LOG_CLICK, id, url);
	}

	public void sendBeaconSite(String id, String url)
	{
		_send(BEACON_LOG_SITE, id, url);
	}

	/**
	 * Builds endpoint?param=encoded-url followed by station, area and device fields. Example: a
	 * view for url "a b/c" gives "ad_id=a+b%2Fc&station_id=…".
	 */
	private void _send(int type, String id, String url)
	{
		if (id == null || id.length() == 0
			|| url == null || url.length() == 0) {
			log.d("incorrect param st=%s,ev=%s", id, url);
			return;
		}

		StringBuilder sb = new StringBuilder();
		String param_name;
		switch (type) {
			case BEACON_LOG_VIEW:
				sb.append(app_meta.getUrl(115));
				param_name = "ad_id";
				break;
			case BEACON_LOG_CLICK:
				sb.append(app_meta.getUrl(116));
				param_name = "ad_id";
				break;
			case BEACON_LOG_SITE:
				sb.append(app_meta.getUrl(117));
				param_name = "uri";
				break;
			default:
				log.d("unsupported beacon type %d", type);
				return;
		}
		sb.append("?");
		sb.append(param_name).append("=");
		try {
			// UTF-8 is always supported, so this catch does not fire.
			sb.append(URLEncoder.encode(url, "UTF-8"));
		} catch (UnsupportedEncodingException ignore) { }

		synchronized (param_lock) {
			sb.append("&station_id=").append(id);
			sb.append("&area_id=").append(area_id);
			sb.append("&device=").append(app_type);
			sb.append("&device_name=").append(app_meta.getDeviceModel());
			sb.append("&uid=").append(app_meta.getOsVersion());
		}

		try {
			queue.put(sb.toString());
		} catch (InterruptedException ignore) {
		}
	}

	//-----------------------------------------------
	public void start()
	{
	}

	public void stop()
	{
	}


	//----------------------------------
	// Worker用辺
	//----------------------------------
	final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

	//----------------------------------
	// Worker
	//----------------------------------
	BeaconWorker worker;

	/**
	 * Also serves as the StreamReader for each response, so bodies are skipped rather than stored.
	 */
	class BeaconWorker extends WorkerThread implements StreamReader
	{
		final AtomicBoolean bCancelled = new AtomicBoolean(false);
		final HttpRequest client = new HttpRequest(10000, 1, "beacon", bCancelled);

		public BeaconWorker()
		{
		}

		/**
		 * The flag is set first so run and read see it, then the request is aborted and the
		 * blocked poll is interrupted and woken.
		 */
		@Override
		public void cancel()
		{
			bCancelled.set(true);
			client.cancel();
			interrupt();
			wakeUp();
		}

		/**
		 * A non-null one-byte result that marks success. Its contents are never read.
		 */
		byte[] dummy = new byte[1];

		@Override
		public void run()
		{
			while (!bCancelled.get()) {
				try {
					// A one-day timeout returns null, and the loop then re-checks the flag.
					String url = queue.poll(86400, TimeUnit.SECONDS);

					// A URL taken during shutdown is not sent.
					if (bCancelled.get()) break;
					if (url == null) continue;

					// A non-null result counts as sent. On failure the URL is logged and dropped
					// with no retry.
					if (client.download(url, this) != null) continue;
					log.d("beacon error: %s %s", client.lastError, url);
				} catch (InterruptedException ignore) {

				}
			}
		}

		@Override
		public byte[] read(CancelChecker cancelChecker, InputStream in, int content_length)
		{
			try {
				int skipped = 0;
				// Skips up to content_length bytes, stopping early on cancel. With content_length
				// 0 nothing is skipped, null is returned, and run logs an error.
				while (skipped < content_length && !bCancelled.get()) {
					int cnt = (int) in.skip(content_length - skipped);
					// skip can return 0 at end of stream, and breaking avoids spinning.
					if (cnt <= 0) break;
					skipped += cnt;
				}
				if (skipped == 0) return null;

				return dummy;

			} catch (Throwable tr) {
				log.e("read error. " + tr.getClass().getSimpleName() + ":" + tr.getMessage());
			}
			return null;
		}
	}

}
