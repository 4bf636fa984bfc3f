/*
 * Keeps one guide for all stations and tells registered callbacks which program is on air at each
 * station. Two self-rescheduling tasks run on the host handler. The load task starts a
 * ProgramListDownloader thread, whose parsed result or failure is posted back to onLoadComplete or
 * onLoadFailed to set the next download deadline. The show task calls notifyCallbacks, which picks
 * the current programs and sets the next display deadline. Both tasks do nothing unless isActive
 * holds, and updateBoth re-arms them whenever the callbacks, the resume state or a load result
 * changes.
 */
package live.program.loader;

import app.obnotor.GuideParser;
import app.obnotor.ProgramTime;
import app.meta.SolvolorMeta;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.solvolor.LibUtil.AppContainer;
import jp.solvolor.LibUtil.HttpRequest;
import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.LibUtil.WorkerThread;

/**
 *　アプリケーション内で共通に使う番組表情報を管理するクラスです。
 *  番組表読み込みとタイミングを量って番組変更イベントを発行し
 *  重複を抑止し画面遷移による影響を避けます。
 */
public class ProgramTracker
{
	/**
	 * Parsed guide from the last successful download. A later failure leaves it in place, so
	 * notifyCallbacks keeps serving it.
	 */
	GuideParser.StationMap programData = null;

	/**
	 * 番組データの取得状態 (0:未取得 1:失敗 2:取得済み)
	 */
	public int loadState = 0;

	// 番組表のダウンローダーの操作関係--------------------

	final Random random = new Random();

	// インスタンスを変化させるデータ---------------------------------

	DataSource dataSource;
	AppContainer host;
	ProgramListDownloader loader;
	boolean resumed = false;
	/**
	 * Both are wall-clock deadlines measured with System.currentTimeMillis, while program times
	 * are compared with dataSource.getServerTime.
	 */
	long nextLoadTime = 0, nextShowTime = 0;

	/** 表示要求のコールバック一覧 */
	ArrayList<Callback> callbacks = new ArrayList<>();

	/**
	 * コンストラクタです
	 * @param c この機能を使用するコンテナ
	 * @param ds 放送局のデータを持つモジュール
	 */
	public ProgramTracker(AppContainer c, DataSource ds)
	{
		host = c;
		dataSource = ds;
	}

	private void updateBoth(boolean newLoad)
	{
		if (!isActive())
		{
			logger.info("updateBoth: module not active.");
			return;
		}
		logger.info("updateBoth: module active !");
		boolean loaderRunning = checkLoaderTimer();

		if (loaderRunning && !newLoad)
		{
			logger.info("updateBoth: skip display because loader running.");
			return;
		}
		// Zeroing the deadline makes checkShowTimer notify at once instead of waiting for the next
		// program boundary.
		if (newLoad) nextShowTime = 0;
		checkShowTimer();
	}

	// コールバック登録------------------------------------

	/**
	 * コールバックをセットします。
	 * @param cb
	 */
	public void addCallback(Callback cb)
	{
		if (cb == null) return;
		logger.info("addCallback");
		// コールバック
		callbacks.add(cb);
		// 再開
		updateBoth(true);
	}

	// タイマー設定によるコールバック実行--------------------------------------------
	private final Runnable loadTask = this::checkLoaderTimer;

	// ローダーが実行中または開始した場合は true を返す
	boolean checkLoaderTimer()
	{
		// Removing it first keeps at most one loadTask queued, since this method is both called
		// directly and run as that task.
		host.handler.removeCallbacks(loadTask);

		if (!isActive())
		{
			logger.info("checkLoaderTimer: module not active.");
			return false;
		}

		// Before any load has completed or failed, the wait is ignored and a download starts
		// right away.
		if (loadState == 0)
		{
			nextLoadTime = 0;
		}

		long now = System.currentTimeMillis();

		long delay = nextLoadTime - now;
		if (delay > 0)
		{
			logger.info("checkLoaderTimer: waiting %s",
					ProgramTime.formatDurationJapanese(delay)
			);
			// Waits are capped at two minutes so the check recurs. A remaining wait of 250000 ms
			// wakes after 120000 ms and reschedules the rest.
			host.handler.postDelayed(loadTask,
					Math.min(delay, 120000)
			);
			return false;
		}

		// A new thread starts only when none exists or the previous one has set its finished flag.
		if (loader == null || loader.finished.get())
		{
			logger.info("checkLoaderTimer: create loader..");
			loader = new ProgramListDownloader();
			loader.start();
			// 5分後に再取得
			nextLoadTime = now + 300000;
			host.handler.postDelayed(loadTask, 300000);
			return true;
		}
		else
			logger.info("checkLoaderTimer: loader already running.");

		return true;
	}

	// 番組表示のタイマー--------------------------------------------------

	private final Runnable showTask = this::checkShowTimer;

	void checkShowTimer()
	{
		host.handler.removeCallbacks(showTask);

		if (!isActive())
		{
			logger.info("checkShowTimer: module is not active.");
			return;
		}

		long now = System.currentTimeMillis();
		long delay = nextShowTime - now;

		if (delay <= 0)
		{
			// notifyCallbacks内で nextShowTime が更新される
			notifyCallbacks();
			// Recomputing from the new deadline keeps the re-posted task from firing again at
			// once.
			now = System.currentTimeMillis();
			delay = nextShowTime - now;
		}

		logger.info("checkShowTimer: waiting %s",
				ProgramTime.formatDurationJapanese(delay)
		);
		// With nextShowTime at Long.MAX_VALUE, the cap still re-posts the task every two minutes.
		host.handler.postDelayed(showTask,
				Math.min(delay, 120000)
		);
	}

	/** 放送局のデータを提供します。*/
	public interface DataSource
	{
		/** 番組表の取得先を返します */
		String getStationId();

		/** サーバー情報が使用可能かどうかを取得 */
		boolean isReady();

		/** 現時刻を放送局のローカルタイムで取得。60000で1分 */
		long getServerTime();
	}

// 内部型----------------------------------------------

	/**
	 * 番組表の取得でダウンロード処理のあるクラスです。
	 */
	class ProgramListDownloader extends WorkerThread
	{
		/**
		 * Shared with the HttpRequest and with both posted runnables. The first runnable that
		 * finds it false sets it and runs; if onCancel sets it first, both runnables return.
		 */
		final AtomicBoolean finished = new AtomicBoolean(false);
		final HttpRequest downloader = new HttpRequest(30000,
				10, logger.getTag(), finished
		);

		@Override
		public void onCancel()
		{
			finished.set(true);
			downloader.cancel();
			finish();
		}

		public void run()
		{
			try
			{
				// The data source's station id is the single source passed to download. A null
				// file falls through to the failure post below.
				File f = downloader.download(
						SolvolorMeta.cacheDirectory(host.getContext(), logger.getTag()),
						new String[]{dataSource.getStationId()}, null
				);
				if (f != null)
				{
					GuideParser.StationMap result = GuideParser
							.parseRoot(TextUtil.parseXmlFile(f), logger);
					host.handler.post(new Runnable()
					{
						public void run()
						{
							if (finished.get()) return;
							finished.set(true);
							onLoadComplete(result);
						}
					});
					return;
				}
				else
				{
					logger.warn("http getFile failed.");
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}

			try
			{
				host.handler.post(new Runnable()
				{
					public void run()
					{
						if (finished.get()) return;
						finished.set(true);
						onLoadFailed();
					}
				});
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}

		}

	}

// イベント発行関係--------------------------------------------------

	/**
	 * イベントのリスナーです
	 */
	public interface Callback
	{
		void onProgramUpdated(StationMap all, int state);
	}

	/** UIライフサイクルと連結します */
	public void setActivityResumed(boolean value)
	{
		logger.info("setActivityResumed %s", value);
		resumed = value;
		updateBoth(value);
	}

	// 後始末-------------------------------------------------

	/** モジュールの機能を殺します */
	public void dispose()
	{
		host.handler.removeCallbacks(loadTask);
		host.handler.removeCallbacks(showTask);
		// Runs before the fields are cleared, while callbacks and dataSource are still set. With
		// resumed false, updateBoth stops at the isActive check.
		setActivityResumed(false);
		callbacks.clear();
		callbacks = null;
		dataSource = null;
		host = null;
	}

	boolean isActive()
	{
		return (resumed && !callbacks.isEmpty() && dataSource.isReady());
	}

	void onLoadComplete(GuideParser.StationMap result)
	{
		logger.info("load_complete");

		if (dataSource == null)
		{
			logger.info("load_complete: skip by disposed.");
			return; // disposed.
		}

		long now = dataSource.getServerTime();
		long nearestNext = Long.MAX_VALUE;
		long nearestPast = Long.MAX_VALUE;

		// For each station, every program that ended before now lowers nearestPast to its end. It
		// also lowers nearestNext to the end of the following program, or to its own end when it
		// is the last. With ends 10:00, 10:30 and 11:00 and now 10:45, nearestPast is 10:00 and
		// nearestNext is 10:30.
		for (Map.Entry<String, GuideParser.StationPrograms> l : result.entrySet())
		{
			GuideParser.StationPrograms data = l.getValue();
			try
			{
				int size = data.size();
				int check = 0;
				while (check < size)
				{
					long et = data.get(check).endMillis;
					// 局番組を通じて最も遠い過去
					if (et < now)
					{
						if (et < nearestPast) nearestPast = et;
						if (check + 1 >= size)
						{
							if (et < nearestNext) nearestNext = et;
						}
						else
						{
							long next = data.get(check + 1).endMillis;
							if (next < nearestNext) nearestNext = next;
						}
					}
					++check;
				}
			}
			catch (Throwable e)
			{
			}
		}

		loadState = 2;
		programData = result;

		// If no station has an ended program, the next load waits the 210000 ms minimum.
		if (nearestNext == Long.MAX_VALUE || nearestPast == Long.MAX_VALUE)
		{
			nextLoadTime = 210000;
		}
		else
		{
			if (nearestNext < nearestPast)
			{
				//未来にデータがない
				nextLoadTime = 210000 + (nearestNext - now);
			}
			else
			{
				// 再読み込み時刻を範囲内で分散させる
				long range = (nearestNext - 1000 * 30)/*次番組から30秒前*/ - (nearestPast + 210000);
				// Continuing the 10:00/10:30 example, range is 1800000 - 30000 - 210000 = 1560000
				// ms. The floor of 5 keeps nextInt's bound positive, and the 24-hour cap keeps the
				// int cast in range.
				if (range < 5) range = 5;
				try
				{
					// 最大24時間の間で散らす
					if (range > 1000 * 60 * 60 * 24) range = (1000 * 60 * 60 * 24);
					// Adding nearestPast - now (here -2700000) shifts the randomized wait. In the
					// example the sum stays negative, and the clamp below raises it to 210000.
					nextLoadTime = 210000 + random.nextInt((int) range) + (nearestPast - now);
				}
				catch (Throwable e)
				{
					e.printStackTrace();
					nextLoadTime = 210000;
				}
			}
		}

		// The wait is clamped to 210000–300000 ms before the current wall-clock time is added.
		if (nextLoadTime < 210000)
		{
			logger.info("次回ロード時刻の計算で問題がありました: 擬似現在時刻=%s",
					ProgramTime.formatTimeOfDay(now)
			);
			nextLoadTime = 210000;
		}
		else if (nextLoadTime > 300000)
		{
			nextLoadTime = 300000;
			logger.info("次回ロード待機の上限が%s秒にクリップされました",
					300L
			);
		}

		nextLoadTime += System.currentTimeMillis();
		logger.info("次回ロードは%s", ProgramTime.formatTimeOfDay(nextLoadTime));

		updateBoth(true);
	}

	void onLoadFailed()
	{
		logger.info("load_failed");
		nextLoadTime = System.currentTimeMillis() + 60 * 1000 * 2;
		// Only a failure before any data exists sets state 1 and forces a display, so callbacks
		// learn of it. Otherwise the state stays as it is and the display follows its normal
		// timer.
		if (programData == null)
		{
			loadState = 1;
			updateBoth(true);
		}
		else
		{
			updateBoth(false);
		}

	}

	/**
	 * コールバックを削除します。
	 * 削除を実行してもイベント発行自体は動作します。
	 * タイマーの停止と再開だけを行います。
	 * @param cb
	 */
	public void removeCallback(Callback cb)
	{
		if (cb == null) return;
		logger.info("removeCallback");
		// 停止
		callbacks.remove(cb);
		// 再開
		updateBoth(false);
	}

	// 番組情報のイベント発行方法の設定-----------------------------------

	/** 現在の番組を集めてコールバックに通知し、次回表示時刻を決めます。*/
	void notifyCallbacks()
	{
		long now = dataSource.getServerTime();
		StationMap result = new StationMap();

		long range = Long.MAX_VALUE;
		GuideParser.ProgramItem effected = null;

		if (this.programData != null)
			for (Map.Entry<String, GuideParser.StationPrograms> l : this.programData.entrySet())
			{
				GuideParser.StationPrograms data = l.getValue();
				//変化がなくても作り直しておきます。
				try
				{
					int size = data.size();
					int check = 0;
					// The scan reaches the first program that ends after now. If that program has
					// not started, its start is the boundary; if it is on air, it is stored in
					// result and its end is the boundary.
					while (check < size)
					{
						GuideParser.ProgramItem r = data.get(check);
						if (r.endMillis > now)
						{
							if (now < r.startMillis)
							{
								//まだ次の番組始まってません
								long cRange = r.startMillis;
								if (range <= cRange) break;/*他で小さいのあるよ*/
								range = cRange;
								effected = r;
							}
							else if (now < r.endMillis)
							{
								//カレント番組
								result.put(data.stationId, r);
								// 次回変化時刻
								long cRange = r.endMillis;
								// The on-air program is stored before this break, so an earlier
								// boundary at another station never drops it from result. Example:
								// if A's current program ends at 11:00 and B's next program starts
								// at 10:50, range becomes 10:50.
								if (range <= cRange) break;/*他で小さいのあるよ*/
								range = cRange;
								effected = r;
							}
							else if (check == size - 1)
							{
								//番組リストの最後まで到達
								logger.info("擬似現在=%s,番組=%s-%s %s リストの最後",
										ProgramTime.formatTimeOfDay(now),
										ProgramTime.formatTimeOfDay(r.startMillis),
										ProgramTime.formatTimeOfDay(r.endMillis),
										data.stationId
								);
								long cRange = r.endMillis;
								if (range <= cRange) break;/*他で小さいのあるよ*/
								range = cRange;
								effected = r;
							}
							else
							{
								//もっと後待ち
								++check;
								continue;
							}
							break;
						}
						++check;
					}
				}
				catch (Throwable e)
				{
				}
			}

		if (range == Long.MAX_VALUE)
		{
			nextShowTime = Long.MAX_VALUE;
		}
		else
		{
			long delay = range - now;
			logger.info("次回表示は%s,影響した番組は%s～%s",
					ProgramTime.formatTimeOfDay(System.currentTimeMillis() + delay),
					ProgramTime.formatTimeOfDay(effected.startMillis),
					ProgramTime.formatTimeOfDay(effected.endMillis)
			);
			if (delay <= 60000)
			{
				// 1分以内の再表示が続くとループになるため1分後にする
				logger.info("次回表示時刻の計算で問題がありました。1分後に再表示します。擬似現在時刻=%s",
						ProgramTime.formatTimeOfDay(now)
				);
				delay = 60000;
			}
			nextShowTime = System.currentTimeMillis() + delay;
		}

		// Each callback gets the same map of on-air programs by station id, plus loadState 0, 1 or
		// 2.
		for (Callback e : callbacks)
			e.onProgramUpdated(result, loadState);
	}

	static final Logger logger = new Logger("LiveProgramTracker");

}
// END;
