/*
 * Loads images over HTTP on one background thread and keeps decoded bitmaps in memory, keyed by
 * URL. Callers ask through peek or bindImageView. A miss queues a request and wakes the worker,
 * which fetches, downsamples and caches the bitmap, then posts to the UI handler so that each
 * registered callback can redraw and peek again. A failed load is cached too, as an entry with no
 * bitmap, so the URL is not fetched again until a sweep drops it. start must run before requests
 * are served, and setHandler must run before the first load succeeds.
 */
package jp.solvolor.LibClient;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import jp.solvolor.LibUtil.CancelChecker;
import jp.solvolor.LibUtil.HTTPClient;
import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.WorkerBase;

public final class ImageDownloader {
	
	public interface Callback{
		void onUpdate();
	}
	
	static final LogCategory log = new LogCategory("ImageDownloader");

	/**
	 * Null and duplicate callbacks are ignored. Registering also empties the request queue, so any
	 * URL still missing must be peeked again to be queued.
	 */
	public void addCallback(Callback _cb){
		if( _cb != null && !callback_list.contains(_cb) ) callback_list.add(_cb);
		requests.clear();
	}
	public void removeCallback(Callback _cb){
		if( _cb != null ) callback_list.remove(_cb);
	}
	final ArrayList<Callback> callback_list=new ArrayList<>();
	
	public synchronized Bitmap peek(String url){
		return peek(url,Integer.MAX_VALUE,Integer.MAX_VALUE);
	}
	
	/**
	 * Returns null both while a load is pending and for a cached failure; only a URL absent from
	 * the cache is queued. The same URL can be queued several times, and the worker skips repeats
	 * that are already cached by then.
	 */
	public synchronized Bitmap peek(String url,int w_max,int h_max){
		if( TextUtils.isEmpty(url) ) return null;
		CacheItem item = image_cache.get(url);
		if( item != null ) return item.getBitmap();
		try{
			RequestItem req = new RequestItem();

			req.url=url;
			req.w_max=w_max;
			req.h_max=h_max;

			requests.put(req);
			Worker worker = this.worker;
			if( worker != null ) worker.notifyEx();
		}catch(Throwable e){
			e.printStackTrace();
		}
		return null;
	}
	final LinkedBlockingQueue<RequestItem> requests = new LinkedBlockingQueue<>();

	static class RequestItem{
		String url;
		int w_max;
		int h_max;
	}

	/**
	 * First drops entries that recycleIf reports as stale, then keeps only the SWEEP_MAX most
	 * recently used. Example: 100 entries sorted oldest first give i from 29 down to 0, removing
	 * 30 and leaving 70.
	 */
	public synchronized void sweepCache(long time_limit){
		int size_before = image_cache.size();
		long now = System.currentTimeMillis();
		Iterator<Map.Entry<String,CacheItem>> it = image_cache.entrySet().iterator();
		while( it.hasNext() ){
			Map.Entry<String,CacheItem> entry = it.next();
			CacheItem item = entry.getValue();
			if( item != null && item.recycleIf(now,time_limit) ) it.remove();
		}

		ArrayList<CacheItem> list = new ArrayList<>(image_cache.values());
		list.sort(comparator);
		for( int i=list.size()-SWEEP_MAX-1;i>=0;i--){
			CacheItem item = list.get(i);
			image_cache.remove(item.url);
		}
		list.clear();

		int size_after = image_cache.size();
		log.d("sweepCache: %s=>%s",size_before,size_after);
	}

	final static int SWEEP_MAX = 70;
	final ConcurrentHashMap<String,CacheItem> image_cache = new ConcurrentHashMap<>();
	final static long ERROR_CACHE_EXPIRE = 5*60000;

	final static Comparator<CacheItem> comparator = new Comparator<CacheItem>(){
		@Override
		public int compare(CacheItem o1,CacheItem o2){
			return Long.compare(o1.time_used,o2.time_used);
		}
	};

	static final int SWEEP_LIMIT = 100;

	/**
	 * A null bitmap marks a failed load; time_used advances on each hit and orders sweeps.
	 */
	static class CacheItem{
		volatile String url;
		volatile long time_used;
		volatile long time_create;
		synchronized Bitmap getBitmap(){
			if( bitmap!=null ) time_used = System.currentTimeMillis();
			return bitmap;
		}
		private volatile Bitmap bitmap;
		/**
		 * A failed entry expires ERROR_CACHE_EXPIRE after creation. A loaded bitmap is recycled
		 * only when time_limit is positive and the bitmap was last used before that time, so
		 * time_limit 0 keeps every loaded bitmap.
		 */
		synchronized boolean recycleIf(long now,long time_limit){
			if( bitmap == null ){
				return now - time_create > ERROR_CACHE_EXPIRE;
			}else if( time_limit > 0 && time_used < time_limit ){
				bitmap.recycle();
				bitmap=null;
				return true;
			}else{
				return false;
			}
		}
	}
	Handler ui_handler;
	Worker worker;
	
	public ImageDownloader() {
	}
	
	public void setHandler(Handler _handler){
		ui_handler = _handler;
	}
	public void dispose(LogCategory log_stop){
		stop(log_stop);
		requests.clear();
		image_cache.clear();
		ui_handler=null;
	}
	public void start() {
		worker = new Worker();
		worker.start();
	}
	public void stop(LogCategory log) {
		Worker worker = this.worker;
		if( worker != null ){
			worker.joinASync(log,"image_dl");
			this.worker = null;
		}
	}
	


	class Worker extends WorkerBase implements CancelChecker{
		volatile boolean bCancelled=false;
		HTTPClient client = new HTTPClient(10000,10,"image_dl",this);
		
		@Override
		public void cancel(){
			bCancelled=true;
			client.cancel();
			interrupt();
			notifyEx();
		}
		@Override
		public boolean isCancelled(){
			return bCancelled;
		}
		
		@Override
		public void run(){
			while(!bCancelled){
				RequestItem req;
				{
					req = requests.poll();
					if( req == null ){ // リクエストが残っていないときだけ
						// Sweeping only when idle keeps it off the fetch path; with time_limit 0
						// it removes only failures older than five minutes, plus the least
						// recently used entries beyond 70.
						if( image_cache.size() > SWEEP_LIMIT ) sweepCache(0);
						// Sleeps until peek or cancel calls notifyEx, or until one day passes.
						waitEx(86400000);
						continue;
					}
					CacheItem item=image_cache.get(req.url);
					// Already loaded for an earlier duplicate request, so it is only marked as
					// used.
					if( item != null ) item.time_used=System.currentTimeMillis();
					else{
						try{
							load(req);
						}catch(Throwable e){
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		private void load(RequestItem req){
			CacheItem item = new CacheItem();
			boolean updated=false;
			item.url = req.url;
			item.time_create = item.time_used = System.currentTimeMillis();
			
			try{
				String url = req.url;
				byte[] ba = client.getHTTP(url);
				// This return still reaches the finally block, so a failed download or an
				// unreadable header is cached as an error entry.
				if( ba == null ) return;

				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds=true;
				opt.inScaled=false;
				opt.inSampleSize=1;

				BitmapFactory.decodeByteArray(ba,0,ba.length,opt); //サイズを取得するだけ
				int w=opt.outWidth;
				int h=opt.outHeight;
				if( w <= 0 || h <= 0 ) return;

				//画像スケーリング
				//inSampleSizeは2の累乗だけ 2,4,8,16など
				int pow=0;
				// Halves both sides until each is below its limit. Example: 1000x500 with limits
				// 400x400 becomes 500x250, then 250x125, so pow is 2 and inSampleSize is 4.
				while( w >= req.w_max || h >= req.h_max ){
					w>>=1;
					h>>=1;
					pow++;
				}
				opt.inJustDecodeBounds=false;
				opt.inSampleSize=1<<pow;
				item.bitmap =  BitmapFactory.decodeByteArray(ba, 0, ba.length, opt);
				if( item.bitmap != null ) updated=true;
			}catch(Throwable e){
				e.printStackTrace();
			}finally{
				// Stores the entry even when the bitmap stayed null, which marks the URL as
				// failed.
				image_cache.put(item.url,item);
			}
			if( updated ){ //データをロードした
				ui_handler.post(new Runnable(){
					@Override
					public void run(){
						// cancel sets this flag, so callbacks are skipped once the worker has been
						// stopped.
						if( isCancelled() ) return; // dispose済み
						for( Callback cb : callback_list) {
							try{
								cb.onUpdate();
							}catch(Throwable e){
								e.printStackTrace();
							}
						}
					}
				});
			}
		}
	}
	
	
	
	public boolean bindImageView(ImageView iv, String url, Drawable error){
		return bindImageView(iv, url, Integer.MAX_VALUE, Integer.MAX_VALUE, error);
	}
	
	/**
	 * On a miss it shows the error drawable and stores the URL in the view tag, so updateImageView
	 * can retry later; a hit clears the tag.
	 */
	public boolean bindImageView(ImageView iv, String url, int w_max, int h_max, Drawable error){
		if( iv != null ){
			Bitmap bitmap = peek(url,w_max,h_max);
			if( bitmap != null ){
				iv.setImageBitmap(bitmap);
				iv.setTag(null);
				return true;
			}
			iv.setImageDrawable(error);
			iv.setTag(url);
		}
		return false;
	}

	/**
	 * Retries a view that bindImageView left with a pending URL in its tag. It peeks without size
	 * limits, so a URL not yet cached is queued for a full-size load.
	 */
	public boolean updateImageView(ImageView iv){
		if( iv != null ){
			Object obj = iv.getTag();
			if( obj instanceof String ){
				String url = (String)obj;
				if(!TextUtils.isEmpty(url) ){
					Bitmap bmp = peek(url);
					if (bmp != null) {
						iv.setImageDrawable(new BitmapDrawable(iv.getResources(), bmp));
						iv.setTag(null);
						return true;
					}
				}
			}
		}
		return false;
	}
}
