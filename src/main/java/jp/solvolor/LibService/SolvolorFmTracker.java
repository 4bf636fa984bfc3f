/*
 * Bridges playback state with an external FM radio app. Status arrives either by broadcast or as
 * the reply to a content-provider request (/status, /stop, /start), and fireStatus parses it into
 * SolvolorFmStatus. The new status is then applied on the handler thread, where on/off and
 * frequency transitions become Callback events. The constructor registers the receiver and queries
 * the first status; dispose unregisters and stops FM. Requests run on new threads, while status
 * replacement and callbacks run on the handler.
 */
package jp.solvolor.LibService;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;

import jp.solvolor.LibBase.PlayStopReason;
import jp.solvolor.LibBase.SolvolorFmApi;
import jp.solvolor.LibBase.SolvolorFmStatus;
import jp.solvolor.LibUtil.LogCategory;

import org.json.JSONObject;

/**
 * Radikoコントローラーアプリ連携
 */
public class SolvolorFmTracker {
	static final LogCategory log = new LogCategory("RkFmTracker");

	/**
	 * 最後にFmを停止したときの理由
	 */
	public static PlayStopReason lastStopReason =null;
	/**
	 * 最後にFmを停止したときの時間
	 */
	public static long lastStopTime =0;

	/**
	 * 　RadioFMの状態
	 */
	public SolvolorFmStatus status =new SolvolorFmStatus();

	/**
	 * コンストラクタ
	 * @param base 呼び出し元のServiceBase
	 * @param handler Handler
	 * @param callback 呼び出し元へのコールバック
	 */
	SolvolorFmTracker(SolvolorServiceBase base,Handler handler, Callback callback){
		this.appContext = base.getApplicationContext();
		this.handler = handler;
		this.callback = callback;
		this.contentResolver = base.getApplicationContext().getContentResolver();
		this.hasFmProvider =  SolvolorFmApi.hasFmProvider(base);
		this.appContext.registerReceiver(broadcastReceiver,new IntentFilter("jp.solvolor.hybridradio.ACTION_RADIO_STATUS"));
		getStatus();
		initializeBusy = false;
	}

	final boolean hasFmProvider;
	private final Context appContext;
	private final Handler handler;
	/**
	 * Built from this and the method name "onReceive", the public method below.
	 */
	private final BroadcastReceiver broadcastReceiver =new WeakReceiver(this,"onReceive");
	/**
	 * While true, fireStatus records the status but fires no on/off or frequency callbacks; the
	 * constructor clears it after getStatus.
	 */
	private boolean initializeBusy = true;

	private final ContentResolver contentResolver;
	private final Callback callback;
	/**
	 * Wraps onFmStart so that a callback exception is logged and does not escape into the handler.
	 */
	private final Runnable procFmStart =new Runnable(){
		@Override
		public void run(){
			try {
				callback.onFmStart();
			}catch(Throwable ex){
				log.e(ex);
			}
		}
	};

	public interface Callback {
		void onFmStart();

		void onFmStop(PlayStopReason stopReason);

		void onFmStartError(SolvolorFmStatus status);

		void onFmFrequencyChanged();
	}

	public void dispose(){
		try {
			appContext.unregisterReceiver(broadcastReceiver);
		}catch(Throwable ex){
			log.e(ex);
		}
		// An unregister failure is only logged, so stopFm(AppExit) still runs.
		stopFm(PlayStopReason.AppExit);
	}

	/**
	 * BroadcastReceiver
	 *   solvolorFMの状態通知を受け取ったときに呼ばれる
	 */
	public void onReceive (Context context, Intent intent){
		if(context==null||intent==null)return;
		if (!"jp.solvolor.hybridradio.ACTION_RADIO_STATUS".equals(intent.getAction())) {
			return;
		}

		try{
			// jsonの解析
			// {"status":{"isFmOn":true,"frequency":82.5,"sequence":1,"event":{"type":"OffTimerSet","value":3600000},"error":null}}
			String json_string = intent.getStringExtra("status");
			if(json_string==null){
				log.e("radio status json is null.");
			}else{
				JSONObject json = new JSONObject(json_string);
				// Broadcast statuses are not start responses and carry no stop reason.
				fireStatus(json,false,null);
			}
		}catch(Throwable t){
			log.e(t,"radio status error.");
		}
	}

	/**
	 * solvolorFMの状態が変化したときに呼ばれる
	 * @param json Solvolor FMの現在ステータスを示すJSONObject
	 */
	private void fireStatus(JSONObject json,boolean bStartFmResponse,PlayStopReason finalStopReason){
		// Parsing happens on the caller's thread; the comparison and update happen later on the
		// handler.
		final SolvolorFmStatus newStatus = new SolvolorFmStatus(json);
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// A status with an error is not applied, but the start-error check below still
					// runs.
					if (newStatus.error != null) {
						log.e("fireStatus: detect error: %s", newStatus.error);
					} else {
						// These logs show the previous status, since it is only replaced below.
						if (!TextUtils.isEmpty(status.eventType)) {
							log.d("fireStatus: isFmOn=%s,event=%s",status.isFmOn,status.eventType);
						}else if(bStartFmResponse) {
							log.d("fireStatus: isFmOn=%s,event=StartFmResponse",status.isFmOn);
						}else if(finalStopReason!=null){
							log.d("fireStatus: isFmOn=%s,event=%s",status.isFmOn,finalStopReason);
						}

						// Both changes are computed before status is overwritten.
						boolean fm_changed = status.isFmOn != newStatus.isFmOn;
						boolean freq_changed = status.frequency!=newStatus.frequency;
						status = newStatus;

						if(!initializeBusy){
							if (fm_changed) {
								if (newStatus.isFmOn) {
									// onFmStart is posted as a separate task rather than run
									// inline.
									handler.post(procFmStart);
								}else{
									// An explicit reason from stopFm wins. Otherwise the
									// lowercased offReason is checked: text containing "headset"
									// maps to Headset_Unplug, text containing "off_timer" maps to
									// Offtimer_Elapsed, and anything else maps to UserControl. For
									// example, "Off_Timer" lowercases to "off_timer" and gives
									// Offtimer_Elapsed.
									PlayStopReason stopReason = finalStopReason;
									if(stopReason ==null) {
										String offReason = newStatus.offReason.toLowerCase();
										log.d("offReason=%s", offReason);
										if (offReason.contains("headset")) {
											stopReason = PlayStopReason.Headset_Unplug;
										} else if (offReason.contains("off_timer")) {
											stopReason = PlayStopReason.Offtimer_Elapsed;
										} else {
											stopReason = PlayStopReason.UserControl;
										}
									}
									try {
										callback.onFmStop(stopReason);
									}catch(Throwable ex){
										log.e(ex);
									}
								}
							}

							if(freq_changed){
								try {
									callback.onFmFrequencyChanged();
								}catch(Throwable ex){
									log.e(ex);
								}
							}
						}
					}
					// A start reply with FM off is reported as a start error even when an error or
					// initializeBusy suppressed the other events.
					if(bStartFmResponse) {
						if (!newStatus.isFmOn) {
							try {
								callback.onFmStartError(newStatus);
							} catch (Throwable ex) {
								log.e(ex);
							}
						}
					}
				}catch(Throwable ex){
					log.e("fireStatus failed.");
				}
			}
		});
	}

	/**
	 * solvolorFMの状態の取得
	 */
	private void getStatus(){
		try {
			// Without the FM provider, no request is made and status keeps its default.
			if (!hasFmProvider) {
				return;
			}
			JSONObject json = SolvolorFmApi.request(contentResolver,"/status",null);
			fireStatus(json,false,null);
		}catch(Throwable ex){
			log.e(ex,"getStatus failed.");
		}
	}

	/**
	 * solvolorFMを停止する
	 */
	void stopFm(PlayStopReason stopReason){
		log.d("stopFm");
		SolvolorFmTracker.lastStopReason = stopReason;
		SolvolorFmTracker.lastStopTime = SystemClock.elapsedRealtime();
		// The request runs on a new thread so the caller does not wait for the provider.
		new Thread(() -> {try {
			if (!hasFmProvider) {
				return;
			}
			JSONObject json = SolvolorFmApi.request(contentResolver, "/stop", null);
			fireStatus(json, false,stopReason);
		}catch(Throwable ex){
			log.e(ex,"stopFm failed.");
		}}).start();
	}

	/**
	 * solvolorFMを開始する
	 */
	void startFm(int freq, long offtimer_end){
		new Thread(() -> {try {
			if (!hasFmProvider) {
				return;
			}
			ArrayList<String> urlParam = new ArrayList<>(3);
			urlParam.add("actionNotificationTap=jp.solvolor.player.ACTION_FM_NOTIFICATION_TAP");
			urlParam.add("freq=" + freq);
			// Long.MAX_VALUE means no off timer; otherwise the remaining time in ms is sent, so an
			// end 10 minutes away gives offTimer=600000.
			if(offtimer_end!=Long.MAX_VALUE){
				urlParam.add("offTimer=" + (offtimer_end - System.currentTimeMillis()));
			}
			JSONObject json = SolvolorFmApi.request(contentResolver, "/start", urlParam.toArray(new String[0]));
			fireStatus(json,true,null);
		}catch(Throwable ex){
			log.e(ex,"startFm failed.");
		}}).start();
	}

	/**
	 * Reflects the last applied status, which updates asynchronously.
	 */
	public boolean isPlaying(){
		return status.isFmOn;
	}
}
