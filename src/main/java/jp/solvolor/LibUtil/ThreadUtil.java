/*
 * Helpers for running work on the Android main thread, showing toasts, and loading width-limited
 * bitmaps into an ImageView. Both toast methods run their body through runOnMainThread, so the
 * shared toast fields and toastHandler are used only on the main thread. Each toast kind keeps one
 * reused Toast. toastCanceller is posted with a delay after each show, and it cancels and forgets
 * both toasts. The short-named methods at the end only delegate to the older ones.
 */
package jp.solvolor.LibUtil;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

@SuppressWarnings("unused")
public class ThreadUtil {

	/**
	 * スレッドがメインスレッドかどうか
	 */
	public static boolean isUIThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	/**
	 * スレッドがメインスレッドかどうか
	 */
	public static boolean isMainThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	public static Handler getMainHandler() {
		return new Handler(Looper.getMainLooper());
	}

	static public void runOnMainThread(Runnable run) {
		// On the main thread the task runs before this method returns. On any other thread it is
		// posted and this method returns at once, before the task has run.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			run.run();
		}
		else {
			getMainHandler().post(run);
		}
	}

	/**
	 * 画面の下の方に文字列だけのトースト表示を行う。
	 *
	 * @param baseContext コンテキスト
	 * @param bLong 表示期間が長い場合は true
	 * @param msg 表示内容のテキスト
	 */
	public static void showTextToast(final Context baseContext, final boolean bLong, final String msg) {
		// The queued task and the cached toast capture only the application context, never the
		// caller's activity.
		final Context context = baseContext.getApplicationContext();
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					// An empty or null message returns early and leaves any earlier toast and its
					// pending canceller as they were.
					if (TextUtils.isEmpty(msg) == true) return;
					if (toastHandler == null) toastHandler = new Handler(Looper.getMainLooper());
					// Removes the canceller posted by the previous call so it cannot hide this
					// toast early; a fresh one is posted after show().
					toastHandler.removeCallbacks(toastCanceller);
					int duration = bLong
							? Toast.LENGTH_LONG
							: Toast.LENGTH_SHORT;
					long timeout = bLong ? 4000 : 2000;
					// Reuses the cached toast by cancelling it and swapping its text and duration,
					// so a new message replaces the shown one rather than queueing. Once the
					// canceller has cleared the field, a new toast is made.
					Toast toast = lastToastText;
					if (toast != null) {
						toast.cancel();
						toast.setText(msg);
						toast.setDuration(duration);
					}
					else {
						toast = Toast.makeText(context, msg, duration);
						lastToastText = toast;
					}
					toast.show();
					toastHandler.postDelayed(toastCanceller, timeout);
				}
				catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Works like showTextToast, but keeps its own cached toast and shows it at the top with an
	 * icon before the text. Icon and gravity are set only when the toast is created, so a reused
	 * toast keeps its first icon even if iconid changes.
	 */
	public static void showIconToast(final Context baseContext, final String msg, final boolean bLong, final int iconid, final int iconsize_dp) {
		final Context context = baseContext.getApplicationContext();
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (TextUtils.isEmpty(msg) == true) return;
					if (toastHandler == null) toastHandler = new Handler(Looper.getMainLooper());
					toastHandler.removeCallbacks(toastCanceller);
					int duration = bLong
							? Toast.LENGTH_LONG
							: Toast.LENGTH_SHORT;
					long timeout = bLong ? 4000 : 2000;
					Toast toast = lastToastImage;
					if (toast != null) {
						toast.cancel();
						toast.setText(msg);
						toast.setDuration(duration);
					}
					else {
						toast = Toast.makeText(context, msg, duration);
						lastToastImage = toast;
						// The icon is added only when the default toast view is a LinearLayout. If
						// adding it fails, the text-only toast is still shown.
						View v = toast.getView();
						if (v instanceof LinearLayout) {
							try {
								final float density = context.getResources().getDisplayMetrics().density;
								ImageView iv = new ImageView(context);
								// For example, 24 dp at density 2.0 gives 48.5, which is truncated
								// to 48 px.
								int sz = (int)( (float)iconsize_dp * density + 0.5f );
								LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(sz, sz);
								layout.gravity = Gravity.CENTER_VERTICAL;
								layout.setMargins(4, 4, 4, 4);
								iv.setLayoutParams(layout);

								iv.setScaleType(ImageView.ScaleType.FIT_XY);
								iv.setImageResource(iconid);

								LinearLayout ll = (LinearLayout) v;
								ll.setOrientation(LinearLayout.HORIZONTAL);
								// Index 0 puts the icon left of the text; the loop from 1 then
								// centres the original children vertically beside it.
								ll.addView(iv, 0);
								int cnt = ll.getChildCount();
								for (int i = 1; i < cnt; i++) {
									View v2 = ll.getChildAt(i);
									LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)v2.getLayoutParams();
									lp.gravity = Gravity.CENTER_VERTICAL;
									v2.setLayoutParams(lp);
								}
							}
							catch (Throwable e) {
								e.printStackTrace();
							}
						}
						toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
					}
					toast.show();
					toastHandler.postDelayed(toastCanceller, timeout);
				}
				catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}

	static public void setBackground(View v, Drawable d) {
		v.setBackground(d);
	}
	private static Toast lastToastText;
	private static Toast lastToastImage;
	private static Handler toastHandler;
	/**
	 * Cancels both cached toasts, whichever was shown, and clears the fields so the next call
	 * builds new ones. Separate catches let the second block run even if the first fails.
	 */
	private static final Runnable toastCanceller = new Runnable() {
		@Override
		public void run() {
			try {
				Toast toast = lastToastText;
				if (toast != null) {
					toast.cancel();
				}
				lastToastText = null;
			}
			catch (Throwable ignored) {
			}
			try {
				Toast toast = lastToastImage;
				if (toast != null) {
					toast.cancel();
				}
				lastToastImage = null;
			}
			catch (Throwable ignored) {
			}
		}
	};

	/**
	 * 幅が max_width 以下になるよう縮小して画像リソースを読み込み、ImageView に設定する。
	 */
	public static Bitmap loadMaxWidth(Resources rs, ImageView imageview, int resid, int max_width) {
		// Reads only the bounds first, then halves the width until it fits max_width and decodes
		// with 2 to the power of that count as sample size. For example, 1000 px with max_width
		// 300 goes to 500 then 250, so inSampleSize is 4. The view is then sized max_width wide,
		// with height taken from the bitmap's aspect: a 250 by 125 bitmap gives 150. Returns null
		// when the bounds are not positive or decoding fails.
		Bitmap bmp = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			o.inScaled = false;
			o.inSampleSize = 1;
			BitmapFactory.decodeResource(rs, resid, o);
			int width = o.outWidth;
			int height = o.outHeight;
			if (width > 0 && height > 0) {
				int mul = 0;
				while (width > max_width) {
					width >>= 1;
					mul ++;
				}
				o.inJustDecodeBounds = false;
				o.inSampleSize = 1 << mul;
				bmp = BitmapFactory.decodeResource(rs, resid, o);
				if (bmp != null) {
					width = bmp.getWidth();
					height = bmp.getHeight();
					float aspect = (float)width / height;
					ViewGroup.LayoutParams lp = imageview.getLayoutParams();
					lp.width = max_width;
					lp.height = (int)(max_width / aspect + 0.5f);
					imageview.setLayoutParams(lp);
					imageview.setImageBitmap(bmp);
					imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		return bmp;
	}

	// The names the newer code calls these by.

	public static Handler mainHandler() { return getMainHandler(); }

	public static void runOnUiThread(Runnable run) { runOnMainThread(run); }

	/**
	 * Runs on a new background thread and returns at once.
	 */
	public static void runOnWorker(Runnable run) { new Thread(run).start(); }

	/**
	 * Argument order matches showIconToast, with the message before the long flag, unlike
	 * showTextToast.
	 */
	public static void showText(Context context, String msg, boolean bLong, int iconid, int iconsize_dp) {
		showIconToast(context, msg, bLong, iconid, iconsize_dp);
	}

	public static void setBackgroundCompat(View v, Drawable d) { setBackground(v, d); }

	public static Bitmap loadBitmap(Resources rs, ImageView imageview, int resid, int max_width) {
		return loadMaxWidth(rs, imageview, resid, max_width);
	}

	public static Bitmap loadScaledBitmap(Resources rs, ImageView imageview, int resid, int max_width) {
		return loadMaxWidth(rs, imageview, resid, max_width);
	}
}
