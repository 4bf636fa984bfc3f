/*
 * Keeps a live view of which program is on air on each station, refetching the schedule and
 * redrawing listeners through the handler. Work runs only while the module is active: the activity
 * is resumed, at least one listener is registered and the app reports itself active. Two
 * self-rescheduling timers share the handler: the loader timer starts a background worker that
 * downloads and parses the schedule and posts load_complete or load_failed back, which set
 * next_load and data_state; the show timer calls showNoa, which computes the on-air programs
 * against the pseudo time and the next moment the display changes.
 */
package jp.solvolor.Player.loader;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.solvolor.LibBase.SolvolorProgram;
import jp.solvolor.LibBase.SolvolorTime;
import jp.solvolor.LibUtil.HTTPClient;
import jp.solvolor.LibUtil.HelperEnv;
import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.LibUtil.WorkerBase;
import jp.solvolor.Player.common.SolvolorMeta1;

public class LiveProgramTracker{
	static final boolean DEBUG = true;
	final static LogCategory log = new LogCategory("LiveProgramTracker");
	static final long LOAD_INTERVAL_MAX = 5 * 60 * 1000; // 必ず定期的にロードする
	static final long HANDLER_WAIT_MAX = 2 * 60 * 1000; // UIハンドラのスリープ最大値

	HelperEnv env;

	/**
	 * Supplies the app-wide active flag, the pseudo time that program times are compared against,
	 * and the schedule URL, which the loader worker reads.
	 */
	public interface Callback1{
		boolean isAppActive();
		long getPseudoTime();

		String getProgramNowURL();
	}
	Callback1 callback1;

	public LiveProgramTracker(HelperEnv env, Callback1 callback1){
		this.env=env;
		this.callback1=callback1;
	}




	/**
	 * Listeners receive the on-air map plus data_state on every showNoa pass.
	 */
	public interface Callback2{
		void showCurrentProgram(CurrentProgramInfo program_list, int data_state);
	}
	final ArrayList<Callback2> callback2_list = new ArrayList<>();

	/**
	 * Timers are removed first so neither fires again; load_complete checks for the nulled
	 * callback1, so a result posted by a still-running worker is dropped.
	 */
	public void dispose(){
		env.handler.removeCallbacks(loader_timer);
		env.handler.removeCallbacks(show_timer);

		setActivityResumed(false);

		callback2_list.clear();

		callback1 = null;
		env=null;
	}

	boolean isActivityResumed = false;

	/**
	 * show_now follows the flag, so resuming redraws at once, while pausing just stops at the
	 * inactive check in updateBoth.
	 */
	public void setActivityResumed(boolean b){
		log.d("setActivityResumed %s", b);
		isActivityResumed = b;
		updateBoth(isActivityResumed);
	}
	/**
	 * An immediate redraw gives the new listener the current state; null is ignored.
	 */
	public void addCallback(Callback2 cb){
		if(cb==null) return;
		log.d("addCallback");
		callback2_list.add(cb);
		updateBoth(true);
	}
	/**
	 * Passes show_now false; if this was the last listener, the pass stops at the active check.
	 */
	public void removeCallback(Callback2 cb){
		if(cb==null) return;
		log.d("removeCallback");
		callback2_list.remove(cb);
		updateBoth(false);
	}
	/**
	 * Zeroing next_load makes the next load due immediately, and show_now true also redraws at
	 * once.
	 */
	public void reload(){
		if(worker!=null)
			worker.joinLoop(log, "program_noa_tracker");
		next_load=0;
		updateBoth(true);
	}



	/**
	 * All three must hold; callback1 is asked only when the activity is resumed and a listener
	 * exists.
	 */
	boolean isModuleActive(){
		return isActivityResumed && !callback2_list.isEmpty() && callback1.isAppActive();
	}
	/**
	 * The loader check runs first; when it reports a loader running or just started and show_now
	 * is false, display is skipped. With show_now true, checkShowTimer calls showNoa at once.
	 */
	private void updateBoth(boolean show_now){
		if(!isModuleActive()){
			if(DEBUG) log.d("updateBoth: module not active.");
			return;
		}
		if(DEBUG) log.d("updateBoth: module active !");

		if(checkLoaderTimer()){
			if(!show_now){
				if(DEBUG) log.d("updateBoth: skip display because loader running.");
				return;
			}
		}
		if(show_now) next_show = 0; // 最短
		checkShowTimer();
	}


	/**
	 * The same Runnable instance is posted and removed, so removeCallbacks cancels the pending
	 * tick before each reschedule.
	 */
	private final Runnable loader_timer = this::checkLoaderTimer;
	/**
	 * Wall-clock time of the next allowed load; 0 means due now.
	 */
	long next_load = 0;
	LoadWorker worker;

	/**
	 * bCancelled doubles as a finished flag: the posted result handler sets it, so
	 * checkLoaderTimer treats a worker with the flag set as not running.
	 */
	class LoadWorker extends WorkerBase{
		final AtomicBoolean bCancelled=new AtomicBoolean(false);
		final HTTPClient client = new HTTPClient(30 * 1000, 10, log.getCategory(), bCancelled);

		@Override
		public void cancel(){
			// Setting the flag first means a result already posted to the handler is dropped.
			bCancelled.set(true);
			client.cancel();
			notifyEx();
		}

		@Override
		public void run(){
			try{
				File meta_file = client.getFile(
						SolvolorMeta1.getCacheDir(env.context(), log.getCategory()),
						new String[]{callback1.getProgramNowURL()},
						null
				);
				// The parsed list is handed to the handler thread; the flag test there drops it if
				// the worker was cancelled meanwhile, and setting the flag marks this worker done.
				if(meta_file != null){
					SolvolorProgram.StationList list = SolvolorProgram.parseRoot(TextUtil.xml_document(meta_file), log);
					env.handler.post(new Runnable(){@Override public void run(){
						if(bCancelled.get()) return;
						bCancelled.set(true);
						load_complete(list);
					}});
					// Returning here keeps the failure post below from also running.
					return;
				}else log.e("http getFile failed.");
			}catch(Throwable ex){
				ex.printStackTrace();
			}
			// Reached on a null file or any thrown error, so a failed fetch or parse still reports
			// back through load_failed.
			try{
				env.handler.post(new Runnable(){@Override public void run(){
					if(bCancelled.get()) return;
					bCancelled.set(true);
					load_failed();
				}});
			}catch(Throwable ex2){
				ex2.printStackTrace();
			}
		}
	}

	/**
	 * Returns true when a loader is running or was just started, false when the module is inactive
	 * or the next load is still ahead. Long waits are sliced into ticks of at most
	 * HANDLER_WAIT_MAX that re-run this check; next_load 5 minutes away posts a 2-minute tick.
	 */
	boolean checkLoaderTimer(){
		env.handler.removeCallbacks(loader_timer);
		if(!isModuleActive()){
			if(DEBUG) log.d("checkLoaderTimer: module not active.");
			return false;
		}
		// Before any load result, load immediately rather than waiting out the interval.
		if(data_state == NO_DATA) next_load=0;
		long now = System.currentTimeMillis();
		long wait = next_load - now;
		if(wait>0){
			if(DEBUG) log.d("checkLoaderTimer: waiting %s", SolvolorTime.formatTimeDuration(wait));
			env.handler.postDelayed(loader_timer, Math.min(wait, HANDLER_WAIT_MAX));
			return false;
		}else if(worker!=null && !worker.bCancelled.get()){
			if(DEBUG) log.d("checkLoaderTimer: loader already running.");
		}else{
			if(DEBUG) log.d("checkLoaderTimer: create loader..");
			worker = new LoadWorker();
			worker.start();
			// Provisional: load_complete or load_failed replace next_load, and this timer
			// re-checks if neither arrives.
			next_load = now + LOAD_INTERVAL_MAX;
			env.handler.postDelayed(loader_timer, LOAD_INTERVAL_MAX);
		}
		return true;
	}


	private final Runnable show_timer = this::checkShowTimer;
	long next_show=0;

	final Random random=new Random();

	/**
	 * Calls showNoa once next_show has passed, recomputes the wait from the next_show it set and
	 * reposts itself at most HANDLER_WAIT_MAX ahead; with next_show at Long.MAX_VALUE the tick is
	 * 2 minutes.
	 */
	void checkShowTimer(){
		env.handler.removeCallbacks(show_timer);

		if(!isModuleActive()) {
			if(DEBUG) log.d("checkShowTimer: module is not active.");
			return;
		}
		long now = System.currentTimeMillis();
		long wait = next_show - now;
		if(wait <= 0) {
			showNoa();
			now = System.currentTimeMillis();
			wait = next_show - now;
		}
		if(DEBUG) log.d("checkShowTimer: waiting %s", SolvolorTime.formatTimeDuration(wait));
		env.handler.postDelayed(show_timer, Math.min(wait, HANDLER_WAIT_MAX));
	}

	/**
	 * Per station, scans items in order up to the first one not yet ended: an on-air item goes
	 * into the map and its end is a candidate, an upcoming item offers its start. next_program_end
	 * keeps the smallest candidate over all stations; errors on one station are swallowed.
	 */
	void showNoa(){
		long pseudo_now = callback1.getPseudoTime();
		long next_program_end = Long.MAX_VALUE;
		CurrentProgramInfo program_list = new CurrentProgramInfo();
		// the program that last shortened next_program_end
		SolvolorProgram.Item i2=null;
		if(loaded_stream_list != null){
			for(Map.Entry<String, SolvolorProgram.Station> e : loaded_stream_list.entrySet()){
				SolvolorProgram.Station stream_meta = e.getValue();
				try{
					int len = stream_meta.size();
					for(int i = 0; i < len; i++){
						SolvolorProgram.Item i1 = stream_meta.get(i);
						if(i1.time_end > pseudo_now){
							if(pseudo_now < i1.time_start){
								if(next_program_end <= i1.time_start) break;
								next_program_end = i1.time_start;
							}else if(pseudo_now < i1.time_end){
								program_list.put(stream_meta.station_id, i1);
								if(next_program_end <= i1.time_end) break;
								next_program_end = i1.time_end;
							}else{
								if(i != len - 1) continue;// not last
								log.d("擬似現在=%s,番組=%s-%s %s リストの最後",
										SolvolorTime.formatTime24(pseudo_now),
										SolvolorTime.formatTime24(i1.time_start), SolvolorTime.formatTime24(i1.time_end),
										stream_meta.station_id);

								if(next_program_end <= i1.time_end) break;
								next_program_end = i1.time_end;
							}
							i2 = i1;
							break;
						}
					}
				}catch(Throwable ex){
				}
			}
		}
		long next_display;
		if(next_program_end == Long.MAX_VALUE)
			next_display = Long.MAX_VALUE;
		else{
			// Program times use the pseudo clock but the wait is added to the wall clock; station
			// A on air 9:30–10:30 and station B next starting 10:15 at pseudo 10:00 give a
			// 15-minute wait.
			long wait = next_program_end - pseudo_now;
			log.d("次回表示は%s,影響した番組は%s～%s",
					SolvolorTime.formatTime24(System.currentTimeMillis() + wait),
					SolvolorTime.formatTime24(i2.time_start), SolvolorTime.formatTime24(i2.time_end));
			// A wait of 20 s, for instance, is raised to 60 s.
			if(wait <= 60 * 1000){
				log.d("次回表示時刻の計算で問題がありました。1分後に再表示します。擬似現在時刻=%s", SolvolorTime.formatTime24(pseudo_now));
				wait = 60 * 1000;
			}
			next_display = System.currentTimeMillis() + wait;
		}
		next_show = next_display;
		// Listeners are called on every pass, even with an empty map, so they can render NO_DATA
		// or LOAD_ERROR.
		for(Callback2 cb : callback2_list)
			cb.showCurrentProgram(program_list, data_state);
	}




	/** 状態 **/
	public static final int NO_DATA = 0;
	public static final int LOAD_OK = 2;
	public static final int LOAD_ERROR = 1;
	/**
	 * Once LOAD_OK it stays, since load_failed sets LOAD_ERROR only while no list has been loaded.
	 */
	public int data_state = NO_DATA;

	/**
	 * Kept across failed reloads; showNoa reads it and load_complete replaces it.
	 */
	SolvolorProgram.StationList loaded_stream_list = null;


	/**
	 * Retries after HANDLER_WAIT_MAX. Without earlier data the error state is shown at once;
	 * otherwise the old schedule stays and display keeps its own timing.
	 */
	void load_failed(){
		log.d("load_failed");
		next_load = System.currentTimeMillis() + HANDLER_WAIT_MAX;
		if(loaded_stream_list == null){
			data_state = LOAD_ERROR;
			updateBoth(true);
		}else
			updateBoth(false);
	}

	/**
	 * Scans for programs whose end is before the pseudo time to derive the next reload delay, then
	 * stores the list, sets LOAD_OK and redraws immediately.
	 */
	void load_complete(SolvolorProgram.StationList list){
		log.d("load_complete");
		if(callback1 == null){
			log.d("load_complete: skip by disposed.");
			return;
		}
		long pseudo_now = callback1.getPseudoTime();
		long next_program_end = Long.MAX_VALUE;
		long last_program_end = Long.MAX_VALUE;
		for(Map.Entry<String, SolvolorProgram.Station> e : list.entrySet()){
			SolvolorProgram.Station stream_meta = e.getValue();
			try{
				int len = stream_meta.size();
				for(int i = 0; i < len; i++){
					SolvolorProgram.Item meta1 = stream_meta.get(i);
					if(meta1.time_end < pseudo_now){
						if(meta1.time_end < last_program_end){
							last_program_end = meta1.time_end;
						}
						if(i + 1 < len){
							SolvolorProgram.Item meta2 = stream_meta.get(i + 1);
							if(meta2.time_end < next_program_end){
								next_program_end = meta2.time_end;
							}
						}else{
							if(meta1.time_end < next_program_end){
								next_program_end = meta1.time_end;
							}
						}
					}
				}
			}catch(Throwable ex){
			}
		}
		data_state = LOAD_OK;
		loaded_stream_list = list;

		long next_load_duration;
		// When no ended program was found, the delay falls back to 210 s.
		if(last_program_end == Long.MAX_VALUE || next_program_end == Long.MAX_VALUE){
			next_load_duration = 210 * 1000;
		}else{
			if(next_program_end < last_program_end){
				next_load_duration = 210 * 1000 + (next_program_end - pseudo_now);
			}else{
				// A random offset lands between 210 s after the earliest ended program and 30 s
				// before next_program_end; the span is floored at 5 so nextInt gets a positive
				// bound and capped at 24 h so the int cast fits.
				long wait_period = next_program_end - 30 * 1000 - (last_program_end + 210 * 1000);
				wait_period = wait_period < 5 ? 5 : wait_period;
				try{
					wait_period = wait_period > 24 * 60 * 60 * 1000 ? 24 * 60 * 60 * 1000 : wait_period;
					next_load_duration = 210 * 1000 + random.nextInt((int) wait_period) + (last_program_end - pseudo_now);
				}catch(Throwable t){
					t.printStackTrace();
					next_load_duration = 210 * 1000;
				}
			}
		}
		// Clamped to 210–300 s before becoming a wall-clock time: a computed 500 s becomes 300 s,
		// 100 s becomes 210 s.
		next_load = next_load_duration;
		if(next_load_duration < 210 * 1000){
			log.d("次回ロード時刻の計算で問題がありました: 擬似現在時刻=%s", SolvolorTime.formatTime24(pseudo_now));
			next_load = 210 * 1000;
		}else if(next_load_duration > LOAD_INTERVAL_MAX){
			next_load = LOAD_INTERVAL_MAX;
			log.d("次回ロード待機の上限が%s秒にクリップされました", LOAD_INTERVAL_MAX / 1000);
		}
		next_load += System.currentTimeMillis();

		log.d("次回ロードは%s", SolvolorTime.formatTime24(next_load));

		updateBoth(true);
	}

}
