/*
 * Runs a background worker that repeatedly downloads feed URLs into a cache directory, parses each
 * file and posts the parsed result to the UI thread. Each pass of run loads at most one due task,
 * then rescans at once; when none is due it sleeps until the earliest reload time, capped at one
 * day. Success or failure only moves the task's next reload time, by wait_after_ok or
 * wait_after_ng. cancel sets the shared flag, aborts the HTTP client and wakes the wait so the
 * loop exits.
 */
package jp.solvolor.Player;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.solvolor.LibUtil.HTTPClient;
import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.WorkerBase;
import jp.solvolor.Player.common.SolvolorMeta1;

public class V6FeedLoader extends WorkerBase {

	final SolvolorFragmentEnv env;
	final LogCategory log;
	final FeedState feed_state;
	final File cache_dir;
	
	public V6FeedLoader(SolvolorFragmentEnv env,LogCategory log,FeedState feed_state){
		this.env = env;
		this.log = log;
		// Works on its own clones of the tasks, so reload times changed here do not touch the
		// caller's list.
		this.feed_state = feed_state.copy();
		this.cache_dir = SolvolorMeta1.getCacheDir(env.appContext,log.getCategory());
	}

	static class FeedLoadError extends Exception{
		public FeedLoadError(String message) {
			super(message);
		}
	}
	
	static class FeedParseError extends Exception{
		public FeedParseError() {
			super();
		}
	}
	
	static abstract class FeedTask{

		String url; // null:disabled
		long time_reload; // 次に処理を開始する時刻

		long wait_after_ng;
		long wait_after_ok;

		/**
		 * Copies only the URL and the reload time; the two wait intervals are not carried over.
		 */
		public void copyFrom(FeedTask src){
			this.url = src.url;
			this.time_reload = src.time_reload;
		}

		@Override
		public abstract FeedTask clone();
		
		/**
		 * Loader内のスレッドで呼ばれる。結果を返す
		 */
		public abstract Object parse(File file) throws Throwable;

		/**
		 * UIスレッドで呼ばれる
		 */
		public abstract void postBackground(FeedState feed_state,Object data);
	}
	
	static class FeedState extends ArrayList<FeedTask>{
		public FeedState copy(){
			FeedState new_state = new FeedState();
			for( FeedTask task: this ){
				new_state.add(task.clone());
			}
			return new_state;
		}
	}
	
	/**
	 * The HTTP client also holds this flag, so cancelling can stop a transfer that is in progress.
	 */
	final AtomicBoolean bCancelled = new AtomicBoolean(false);
	final HTTPClient client = new HTTPClient(30000,10,"feed_loader",bCancelled);

	@Override public void cancel(){
		bCancelled.set(true);
		client.cancel();
		notifyEx();
	}
	
	@Override public void run(){
		while(!bCancelled.get()){
			long now = System.currentTimeMillis();
			long next_delay = Long.MAX_VALUE;
			
			boolean loaded = false;
			
			for( final FeedTask task : feed_state ){
				if( task.url == null ) continue;
				long delay = task.time_reload-now;
				if( delay > 0 ){
					if( delay < next_delay ) next_delay = delay;
					continue;
				}
				try{
					loaded=true;

					// feed を読み込む
					File file = client.getFile(cache_dir,new String[]{task.url},null);
					if( file == null ){
						throw new FeedLoadError( client.last_error );
					}
					final Object feed= task.parse(file);
					if( feed  == null ) throw new FeedParseError();
					
					task.time_reload = System.currentTimeMillis() + task.wait_after_ok;
					this.env.handler.post(new Runnable(){
						@Override public void run() {
							// Checked again on the UI thread because cancel may come after
							// posting; the callback gets a fresh copy of the loader's tasks.
							if( bCancelled.get() ) return;
							task.postBackground(feed_state.copy(),feed);
						}
					});
				}catch(Throwable ex){
					task.time_reload = System.currentTimeMillis() + task.wait_after_ng;
					if( ex instanceof FeedLoadError ){
						// 読み込みエラーはログに出さない
					}else  if( ex instanceof FeedParseError) {
						log.d("parse error. %s",task.url);
					}else{
						log.d("exception. %s",task.url);
						ex.printStackTrace();
					}
					// On either outcome the scan stops after one due task, and the while loop
					// starts a new pass with a fresh time.
					break;
				}
				break;
			}
			// A task with no URL never lowers next_delay, so if every task is disabled the loop
			// sleeps a day per pass until cancelled.
			if( !loaded && next_delay>0){
				// 最長でも1日待つ
				if( next_delay > 86400000L ) next_delay = 86400000L ;
				waitEx(next_delay);
			}
		}
	}

}
