/*
 * Shows a pre-roll video in a modal dialog, then swaps the video for a still image when playback
 * ends or fails. The static show builds the PreRollDialog, wires it as the dialog's click,
 * dismiss, cancel and MediaPlayer listener, pauses the activity's playback if it was running, and
 * starts the image load and the video stream. The image listener and finishPlayback both call
 * resizeLayout, which sizes whichever of the video or image view is visible and the window.
 * Dismiss and cancel both end in release, which resumes the paused playback unless the more-info
 * button cleared userControlLocked first.
 */
package jp.solvolor.Player;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import app.obnotor.PlayStopReason;
import app.feed.ImageDownloader;
import app.feed.SolvolorPreRoll;
import jp.solvolor.LibUtil.Logger;

/**
 * プリロールのダイアログ
 */
public class PreRollDialog implements View.OnClickListener, DialogInterface.OnDismissListener,
		DialogInterface.OnCancelListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener {
	final static Logger log = new Logger("DlgPreRoll");

	ActCustomSchema activity;

	Dialog dialog;
	View contentView;
	VideoView videoView;
	ImageView imageView;
	SolvolorPreRoll.StreamInfo media;
	View spinner;

	SolvolorPreRoll preRoll;
	String source;

	/**
	 * Builds and wires the whole dialog and starts playback, but does not show it; the caller must
	 * call show() on the returned Dialog. Listeners are set before the video URI so no prepare,
	 * error or completion event is missed.
	 */
	public static Dialog show(ActCustomSchema activity, SolvolorPreRoll preRoll, String source) {
		PreRollDialog dlg = new PreRollDialog();
		dlg.activity = activity;
		dlg.preRoll = preRoll;
		dlg.source = source;
		dlg.dialog = new Dialog(activity, DialogStyles.preRollDialog);
		dlg.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.dialog.setCancelable(true);
		// The back key still cancels (which reaches onCancel), but taps outside the window do not
		// close it.
		dlg.dialog.setCanceledOnTouchOutside(false);
		dlg.dialog.setOnDismissListener(dlg);
		dlg.dialog.setOnCancelListener(dlg);

		//レイアウト
		View contentView = activity.getLayoutInflater().inflate(LayoutIds.promo_dialog, null, false);
		dlg.contentView = contentView;
		dlg.dialog.addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		dlg.videoView = (VideoView) contentView.findViewById(R.id.promo_video);
		dlg.imageView = (ImageView) contentView.findViewById(R.id.promo_image);
		dlg.spinner = contentView.findViewById(R.id.promo_spinner);
		View btnClose = contentView.findViewById(R.id.btn_close_promotion);
		btnClose.setOnClickListener(dlg);
		contentView.findViewById(R.id.btn_more_info).setOnClickListener(dlg);
		contentView.findViewById(R.id.btn_stop_promotion).setOnClickListener(dlg);

		//再生ロック
		if (activity.solvolorManager.getRecorder().isPlaying()) {
			// Recorded so that release knows to restart playback afterwards; it stays false when
			// nothing was playing, so closing the dialog then starts nothing.
			dlg.userControlLocked = true;
			activity.solvolorManager.scheduleState(PlayStopReason.UserControl);
		}

		//画像
		ImageDownloader lifecycle = ActCustomSchema.lifecycle;
		lifecycle.addListener(dlg.cacheListener);
		lifecycle.display(dlg.imageView, preRoll.cmImage, null);

		//タイトルテキスト
		((TextView) contentView.findViewById(R.id.txt_promo_title)).setText(preRoll.title);

		//再生開始
		activity.solvolorManager.putPreference(source, preRoll.evid);
		Animation animation = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);
		animation.setDuration(1000);
		dlg.spinner.startAnimation(animation);
		dlg.media = preRoll.selectStream();
		// VideoView draws on its own surface; putting it on top keeps the video visible over the
		// dialog window.
		dlg.videoView.setZOrderOnTop(true);
		dlg.videoView.setOnCompletionListener(dlg);
		dlg.videoView.setOnPreparedListener(dlg);
		dlg.videoView.setOnErrorListener(dlg);
		dlg.videoView.setVideoURI(Uri.parse(dlg.media.url));
		dlg.videoView.start();

		//ダイアログサイズ調整
		dlg.resizeLayout(false);

		return dlg.dialog;
	}

	/**
	 * The image may arrive after show returns; the isShowing check keeps a late callback from
	 * redrawing a dialog that is already closed.
	 */
	private final ImageDownloader.ImageListener cacheListener = new ImageDownloader.ImageListener() {
		@Override
		public void onImageLoaded() {
			if (dialog.isShowing()) {
				ActCustomSchema.lifecycle.displayFromTag(imageView);
				resizeLayout(true);
			}
		}
	};

	/**
	 * Shared end of playback for both completion and error: the spinner stops and the image
	 * replaces the video. A failing stopPlayback is only printed, so the resize still runs.
	 */
	private void finishPlayback() {
		hideSpinner();
		imageView.setVisibility(View.VISIBLE);
		videoView.setVisibility(View.GONE);
		try {
			videoView.stopPlayback();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		resizeLayout(true);
	}

	/**
	 * Runs for both cancel and dismiss; after the first call userControlLocked is false, so
	 * startDownload(0) is reached at most once per dialog.
	 */
	void release() {
		ActCustomSchema.lifecycle.removeListener(cacheListener);
		try {
			videoView.stopPlayback();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (userControlLocked) {
			userControlLocked = false;
			activity.solvolorManager.startDownload(0);
		}
	}

	void hideSpinner() {
		spinner.clearAnimation();
		spinner.setVisibility(View.GONE);
	}

	/**
	 * Width is the screen width minus 30 dp on each side, and the height keeps the media's aspect
	 * ratio. Example: 1080 px screen at 3x density gives 1080 - 180 = 900; a 600x400 image becomes
	 * 900x600. With isImageMode true, a missing bitmap returns early and the image listener
	 * resizes again once it is cached.
	 */
	void resizeLayout(boolean isImageMode) {
		final int displayWidth = activity.getResources().getDisplayMetrics().widthPixels;
		final int margin = activity.host.dp2px_int(30.0f) * 2;
		int width = displayWidth - margin;

		if (imageView.getVisibility() == View.VISIBLE) {
			Bitmap bm = ActCustomSchema.lifecycle.getBitmap(preRoll.cmImage);
			if (bm == null && isImageMode)
				return;
			float imgRatio = (float) bm.getWidth() / bm.getHeight();
			int col2 = (int) (width / imgRatio + 0.5f);
			final ViewGroup.LayoutParams params = imageView.getLayoutParams();
			params.width = width;
			params.height = col2;
			imageView.setLayoutParams(params);
		} else {
			float vidRatio = (float) media.width / media.height;
			//動画の幅は1増やして設定する
			int videoWidth = width + 1;
			final ViewGroup.LayoutParams params = videoView.getLayoutParams();
			params.width = videoWidth;
			// Example: a 1280x720 stream at width 900 gives videoWidth 901 and height (int)(901 /
			// 1.7778 + 0.5) = 507.
			params.height = (int) (videoWidth / vidRatio + 0.5f);
			videoView.setLayoutParams(params);
		}

		ViewGroup.LayoutParams params = contentView.getLayoutParams();
		params.width = width;
		contentView.setLayoutParams(params);
		// The window is given the same width as the content view, and the height follows the
		// content.
		dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Android also dismisses a cancelled dialog, so release runs again from onDismiss; release
		// tolerates a second call.
		release();
	}

	boolean userControlLocked;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_close_promotion || id == R.id.btn_stop_promotion) {
			dialog.dismiss();
		} else if (id == R.id.btn_more_info) {
			activity.solvolorManager.setPreference(source, preRoll.evid);
			// Cleared before dismiss so release does not restart playback while the pre-roll's URL
			// is being opened.
			userControlLocked = false;
			dialog.dismiss();
			activity.openUrl(preRoll.cmUrl);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		finishPlayback();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		release();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		log.debug("onError: what=0x%x,extra=0x%x", what, extra);
		finishPlayback();
		// Returning true marks the error handled, so the MediaPlayer does not also call
		// onCompletion and finishPlayback runs once.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		hideSpinner();
	}
}
