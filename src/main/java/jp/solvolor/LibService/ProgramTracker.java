/*
 * Tracks which programme is airing at the playing stream's position. A Worker thread repeatedly
 * asks the callback for the play spec and stream time, and getProgram downloads and parses the
 * programme XML, with a small static cache shared by all instances. The matching item is posted to
 * the handler thread, which stores it in program and calls changeProgram only when it differs from
 * the last one reported. start creates the worker and stop cancels it; between polls the worker
 * waits 20 seconds, 5 minutes, or until the current programme ends.
 */
package jp.solvolor.LibService;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jp.solvolor.LibBase.SolvolorArea;
import jp.solvolor.LibBase.SolvolorMeta;
import jp.solvolor.LibBase.SolvolorPlaySpec;
import jp.solvolor.LibBase.SolvolorProgram;
import jp.solvolor.LibBase.SolvolorTime;
import jp.solvolor.LibUtil.HTTPClient;
import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.LibUtil.WorkerBase;

/**
 * 番組情報の更新管理
 */
public class ProgramTracker {
	static final LogCategory log = new LogCategory("ProgramTracker");
	private static final boolean DEBUG = true;

	/**
	 * Normal refresh period of 5 minutes (300000 ms); it is also the upper bound on the wait when
	 * a programme was found.
	 */
	private static final long INTERVAL = 5 * 60 * 1000L;
	/**
	 * Wait of 20 seconds used when nothing is playing or no play spec is available yet.
	 */
	private static final long INTERVAL_ERROR = 20 * 1000L;
	private Worker worker;
	/**
	 * Last item reported to the callback; it is written on the handler thread and read from any
	 * thread. Clearing it makes the next item found count as a change.
	 */
	private final AtomicReference<SolvolorProgram.Item> program = new AtomicReference<>(null);
	private final File cache_dir;
	private final SolvolorMeta app_meta;
	/**
	 * Held weakly; once the callback is gone, getProgram returns null and the worker loop exits.
	 */
	private final WeakReference<Callback> refCallback;
	private final Handler handler;

	public interface Callback {
		SolvolorPlaySpec getLastPlaySpec();

		long getStreamTime();

		boolean isPlaying();

		void changeProgram(SolvolorProgram.Item item);
	}

	/**
	 * One fetch result: data is set on success, otherwise error holds a message; time_create is
	 * when the fetch began.
	 */
	static class CacheItem {
		long time_create;
		String url;
		String error;
		SolvolorProgram.Station data;
	}
	/**
	 * Static, so it is shared by every tracker; the newest entry comes first, it holds at most
	 * three entries, and access synchronizes on the list itself.
	 */
	private static final ArrayList<CacheItem> cache_map = new ArrayList<>();

	/**
	 * コンストラクタ
	 * @param context Context
	 * @param handler Handler
	 * @param app_meta SolvolorMeta
	 * @param callback 呼び出し元へのコールバック
	 */
	ProgramTracker(Context context, Handler handler, SolvolorMeta app_meta, Callback callback){
		this.app_meta = app_meta;
		this.handler = handler;
		this.refCallback = new WeakReference<>(callback);
		this.cache_dir = new File(context.getFileStreamPath("_cache"),"aos_program_list");
	}

	/**
	 * Linear search by exact URL; because addCache inserts at the front, the newest entry for a
	 * URL is the one found.
	 */
	private CacheItem getCache(String url){
		synchronized(cache_map){
			for(CacheItem item : cache_map){
				if(item.url.equals(url)) return item;
			}
			return null;
		}
	}

	/**
	 * Inserts at the front, then trims from the tail until at most three remain; adding a fourth
	 * entry drops the oldest.
	 */
	private void addCache(CacheItem item){
		synchronized(cache_map){
			cache_map.add(0,item);
			for(;;){
				int count = cache_map.size();
				if(count<=3) break;
				cache_map.remove(count-1);
			}
		}
	}

	// ラジコのURLから取得した番組情報から、指定時刻に該当する番組を返す
	// 第3引数(streamTime)は各ストリームの現時点
	SolvolorProgram.Item getProgram(HTTPClient client, String station_id, long streamTime){
		// Any exception in the lookup is caught below and yields null.
		try{
			// 時間から日付だけ取り出す
			String datestr = SolvolorTime.formatDateSpec(streamTime);

			// 再生中のストリームの情報を取得
			Callback callback = refCallback.get();
			if(callback==null) return null;
			SolvolorPlaySpec spec = callback.getLastPlaySpec();

			String url;
			// Time-shift playback uses a list keyed by station and date, a known area uses that
			// area's list, and anything else uses the list of what is on now for all stations.
			if(spec.isTimeShift()){
				url = app_meta.getURL(123,station_id,datestr);
			}else if(SolvolorArea.findArea(spec.area_or_region_id)!=null){
				url = app_meta.getURL(120,spec.area_or_region_id);
			}else{
				url = app_meta.getURL(51)+"/v3/program/now/ALL.xml";
			}
			long ts = System.currentTimeMillis();
			CacheItem cache = getCache(url);
			// Only time-shift lookups reuse the cache, and only for 5 minutes; a cached failure
			// (data null) is reused as well, so it keeps yielding null until it expires. Live
			// lookups always fetch again.
			if(spec.isTimeShift() && cache!=null && ts-cache.time_create<INTERVAL){
				log.d("use cached program data. error=%s,url=%s", cache.error,url);
			}else{
				cache = new CacheItem();
				cache.url = url;
				cache.time_create = ts;
				try{
					if(DEBUG) log.d("get program data. url=%s", url);
					client.no_cache = false;
					// A null file means the download failed; the client's last_error is kept as
					// the cache error.
					File file = client.getFile(cache_dir,new String[]{url},null);
					if(file==null){
						log.d("get error. %s",client.last_error);
						cache.error = client.last_error;
					}else{
						SolvolorProgram.StationList stationList = SolvolorProgram.parseRoot(TextUtil.xml_document(file),log);
						if(stationList==null){
							cache.error="station list parse error";
						}else{
							// Only the requested station is kept from the parsed list; any other
							// station in the XML is dropped.
							SolvolorProgram.Station station = stationList.get(station_id);
							if(station==null){
								log.d("missing station in xml");
								cache.error="missing station in xml";
							}else{
								cache.data = station;
							}
						}
					}
				}catch(Throwable ex){
					ex.printStackTrace();
					cache.error = String.format("%s:%s",ex.getClass().getSimpleName(),ex.getMessage());
				}finally{
					// Runs even after a failure or exception, so errors are cached too.
					addCache(cache);
				}
			}

			if(cache.data!=null){
				// タイムフリーの場合、番組終了後かつ、map内に無ければ諦める
				if(spec.isTimeShift()){
					// The slot is half-open [start, end), so a stream time exactly at a boundary
					// belongs to the next programme; the first slot that matches but has an empty
					// title ends the search with null.
					for(SolvolorProgram.Item item : cache.data){
						if(item.time_start <=streamTime && streamTime<item.time_end){
							if(!TextUtils.isEmpty(item.title)) return item;
							break;
						}
					}
				}else{
					// Matches on the play spec's station id rather than the station_id argument;
					// the slot is closed [start, end], so at a boundary the earlier programme
					// wins.
					String key_station_id =spec.station.id;
					for(SolvolorProgram.Item item : cache.data){
						// 局ID検索。プロデューサーなどほかのリストは無視する
						if(!item.station_id.equals(key_station_id))continue;
						if(item.time_start <=streamTime && streamTime<=item.time_end){
							if(!TextUtils.isEmpty(item.title)) return item;
							break;
						}
					}
				}
				log.d("program not found in list  %s",cache.data.size());
			}
		}catch(Throwable ex){
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns "?" when no programme is found.
	 */
	String getProgramName(HTTPClient client,String station_id, long streamTime){
		SolvolorProgram.Item item = getProgram(client, station_id,streamTime);
		return item==null? "?" : item.title;
	}

	/**
	 * 追跡開始
	 */
	public void start(){
		// Calling it again while a worker exists does nothing.
		if(worker==null){
			worker = new Worker();
			worker.start();
		}
	}

	/**
	 * 追跡終了
	 */
	public void stop(){
		if(worker!=null){
			// The reference is cleared at once, so a later start builds a fresh Worker.
			worker.joinASync(log,"program_tracker");
			worker = null;
		}
	}

	/**
	 * Radiokoサーバーから得た番組情報をクリアする
	 */
	void clearProgram(){
		program.set(null);
	}

	/**
	 * Radikoサーバーから得た番組情報の取得
	 */
	SolvolorProgram.Item getTrackedProgram(){
		return program.get();
	}

	class Worker extends WorkerBase {
		final AtomicBoolean bFirst = new AtomicBoolean(true);
		final AtomicBoolean bCancelled = new AtomicBoolean(false);
		/**
		 * The client gets bCancelled::get, so it can check the worker's cancel flag.
		 */
		final HTTPClient client = new HTTPClient(30000,1,"program_tracker", bCancelled::get);

		@Override
		public void cancel() {
			// The flag is set first, then the wait is woken and the thread interrupted, so the
			// loop sees cancellation whether it is waiting or downloading.
			bCancelled.set(true);
			notifyEx();
			interrupt();
		}

		@Override
		public void run(){
			if(DEBUG) log.d("thread start");
			long interval;

			bFirst.set(true);
			while(!bCancelled.get()) {
				// Stays at 20 seconds unless a programme lookup runs.
				interval = INTERVAL_ERROR;

				Callback callback = refCallback.get();
				if(callback==null){
					if(DEBUG) log.d("callback is null");
					break;
				}
				if(!callback.isPlaying()){
					if(DEBUG) log.d("not playing");
				}else {
					SolvolorPlaySpec spec = callback.getLastPlaySpec();
					if (spec == null) {
						if (DEBUG) log.d("missing spec");
					} else {
						// 再生位置の放送時刻
						long streamTime = callback.getStreamTime();

						// 現在の放送時間に該当する番組情報を検索
						SolvolorProgram.Item item = getProgram(client, spec.station.id, streamTime);
						if(item==null){
							if (DEBUG) log.d("missing program");
							interval = INTERVAL;
						}else{

							// 次回更新は5分後か、それより早ければ番組終了時刻
							interval = INTERVAL;
							// The wait is shortened to the time left in the programme when that is
							// positive and under 5 minutes; an end 90000 ms after streamTime gives
							// a 90-second wait, and an end already passed keeps 5 minutes.
							if (0<item.time_end - streamTime && interval > item.time_end - streamTime) {
								interval = item.time_end - streamTime;
							}
							// Runs on the handler thread and checks bCancelled again, because stop
							// may come before the post runs.
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (bCancelled.get()) return;
									SolvolorProgram.Item current = program.get();
									// A change is detected by a different start or end time, or by
									// different station ids when both are non-null; the same slot
									// is not reported twice.
									if (current == null
											|| current.time_start != item.time_start
											|| current.time_end != item.time_end
											|| current.station_id != null && item.station_id != null && !current.station_id.equals(item.station_id)
									) {
										program.set(item);
										callback.changeProgram(item);
									}
								}
							});
						}
					}
				}
				waitEx(interval);
			}
			if(DEBUG) log.d("thread end");
		}
	}

}
