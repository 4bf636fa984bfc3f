/*
 * Shows a companion banner ad in a dialog. create stores the URLs and callback, starts a
 * background download of the banner into the image view, sizes the dialog to the screen and
 * returns it unshown. On the first show it sends tracking and creative-view requests on a new
 * thread. A banner tap opens the link and sends the click request on another thread, and any
 * dismissal reaches the caller's callback. All instances share one static cancel flag: create
 * resets it, the image task checks it before setting the bitmap, and the HTTP clients receive it
 * as their cancel check.
 */
package jp.solvolor.Player;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.solvolor.LibUtil.HTTPClient;

/**
 * コンパニオンバナー広告のダイアログ
 */
public class V6DlgCompanionBanner
implements View.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener, DialogInterface.OnShowListener {

	/** 画像取得タスク */
	private static class ImageGetTask extends AsyncTask<String, Void, Bitmap> {

		/** 画像表示先 */
		private final ImageView image;

		/**
		 * 新しいインスタンスを生成します。
		 *
		 * @param image 画像表示先
		 */
		ImageGetTask(ImageView image) {
			// The task holds the view until it completes.
			this.image = image;
		}

		@Override
		protected final Bitmap doInBackground(String... urls) {
			// Runs on a background thread; an I/O failure yields null, and the null bitmap then
			// clears the image view.
			try {
				InputStream in = new URL(urls[0]).openStream();
				return BitmapFactory.decodeStream(in);
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		protected final void onPostExecute(Bitmap bitmap) {
			// Runs on the UI thread and is skipped when the shared flag is set.
			if ( !bCancelled.get() )
				image.setImageBitmap(bitmap);
		}
	}

	/** 実行キャンセルフラグ */
	private static final AtomicBoolean bCancelled = new AtomicBoolean(false);

	/** コンパニオンバナー広告クリック時のリンク先URL */
	private String linkUrl;

	/** 上位アクティビティ */
	ActCustomSchema act;

	/** コンパニオンバナー広告ダイアログ */
	Dialog dialog;

	/** コンパニオンバナー広告ダイアログ終了時のコールバック */
	private Callback callback;

	/** コンパニオンバナー広告表示済みフラグ */
	private boolean isShown;

	/** コンパニオンバナー広告表示イベントURL */
	private String tetCreativeViewUrl;

	/** コンパニオンバナー広告クリックイベントURL */
	private String tetClickUrl;

	/** コンパニオンバナー広告トラッキングイベントURL一覧 */
	private List<String> imgTrackingUrls;

	/**
	 * コンパニオンバナー広告ダイアログを生成します。
	 *
	 * @param act 上位アクティビティ
	 * @param imgUrl コンパニオンバナー広告画像URL
	 * @param imgTrackingUrls コンパニオンバナー広告トラッキングイベントURL一覧
	 * @param linkUrl コンパニオンバナー広告クリック時のリンク先URL
	 * @param tetCreativeViewUrl コンパニオンバナー広告表示イベントURL
	 * @param tetClickUrl コンパニオンバナー広告クリックイベントURL
	 * @param dismissCallback コンパニオンバナー広告ダイアログ終了時のコールバック
	 * @return コンパニオンバナー広告ダイアログ
	 */
	public Dialog create(ActCustomSchema act, String imgUrl, List<String> imgTrackingUrls, String linkUrl, String tetCreativeViewUrl, String tetClickUrl, Callback dismissCallback) {

		this.act = act;
		this.callback = dismissCallback;

		this.linkUrl = linkUrl;
		this.tetCreativeViewUrl = tetCreativeViewUrl;
		this.tetClickUrl = tetClickUrl;
		this.imgTrackingUrls = imgTrackingUrls;

		// Reset for each new dialog because the flag is static and shared.
		bCancelled.set(false);

		dialog = new Dialog(act, R.style.SynchroAdDialogTheme);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(this);
		dialog.setOnCancelListener(this);
		dialog.setOnShowListener(this);

		View vgContent = act.getLayoutInflater().inflate(R.layout.v6_dlg_companion_banner, null, false);
		dialog.addContentView(vgContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		ImageView imgSynchroAd = (ImageView) vgContent.findViewById(R.id.ivContents);
		ImageGetTask getTask = new ImageGetTask(imgSynchroAd);
		getTask.execute(imgUrl);
		imgSynchroAd.setOnClickListener(this);

		vgContent.findViewById(R.id.btnClose).setOnClickListener(this);

		int width = act.getResources().getDisplayMetrics().widthPixels - (act.env.dp2px_int(15) * 2);
		// Keeps a 320:285 aspect for the banner plus 48dp for the rest: width 990 gives 990 /
		// 1.1228 = 881.7, plus 0.5 truncates to 882, plus 144 at density 3 gives 1026.
		int height = (int)((width / (320.0f / 285.0f)) + 0.5f) + act.env.dp2px_int(48);

		// These params exist because addContentView assigned them above.
		ViewGroup.LayoutParams params = vgContent.getLayoutParams();
		params.width = width;
		params.height = height;
		vgContent.setLayoutParams(params);

		dialog.getWindow().setLayout(width, height);

		// Cleared so the impression is sent on the first show of this dialog.
		this.isShown = false;

		return dialog;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		if ( callback != null )
			callback.onDismiss();
	}

	/**
	 * A cancel is followed by a dismissal, so the callback still arrives through onDismiss.
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		// NOP
	}

	@Override
	public final void onClick(View v) {
		int id = v.getId();

		if ( id == R.id.btnClose ) {
			dialog.dismiss();
		} else if ( id == R.id.ivContents ) {
			act.open_browser(linkUrl);
			sendClickEvent();
		}
	}

	@Override
	public final void onShow(DialogInterface dialog) {

		// onShow runs again if the dialog is shown again; this flag limits the impression to once
		// per create.
		if ( isShown )
			return;

		isShown = true;

		sendImpressionEvent();
	}

	/**
	 * コンパニオンバナー広告 imp を送信します。
	 *
	 * @see HTTPClient
	 */
	private void sendImpressionEvent() {

		String user_agent = HTTPClient.user_agent;
		HTTPClient client = new HTTPClient(30000, 1, "companion-banner", () -> bCancelled.get());

		// With no tracking list, no requests are made, including the creative-view one.
		if ( imgTrackingUrls != null ) {
			Runnable trackingImgRunnable = new Runnable() {
				@Override
				public void run() {
					// トラッキングイベント通知
					for ( String trackingUrl : imgTrackingUrls )
						client.getHTTP(trackingUrl);

					// 表示イベント通知
					client.getHTTP(tetCreativeViewUrl);
				}
			};
			new Thread(trackingImgRunnable).start();
		}
	}

	/**
	 * コンパニオンバナー広告 click イベントを送信します。
	 *
	 * @see HTTPClient
	 */
	private void sendClickEvent() {

		String user_agent = HTTPClient.user_agent;
		HTTPClient client = new HTTPClient(30000, 1, "companion-banner", () -> bCancelled.get());

		// Nothing is sent when no click URL was given.
		if ( tetClickUrl != null ) {
			Runnable trackingClickRunnable = new Runnable() {
				@Override
				public void run() {
					client.getHTTP(tetClickUrl);
				}
			};
			new Thread(trackingClickRunnable).start();
		}
	}

	/**
	 * コンパニオンバナー広告ダイアログから上位アクティビティの制御を呼び出すためのコールバック
	 */
	public interface Callback {
		/**
		 * Called on every dismissal, whether by the close button, the back key or another path.
		 */
		void onDismiss();
	}
}
