/*
 * Shows a dialog with a SolvolorPreRoll's jacket image, title and artist, with a rotating loading
 * view in place until the image arrives. create wires the views and records a preference through
 * solvolorManager.putPreference. It then registers imageListener on the shared
 * ActCustomSchema.lifecycle downloader and asks that downloader to display info.cmImage.
 * updateLayout sizes the image and the dialog from the screen width, once at creation and again on
 * each load notification. Cancel and dismiss both call stopListening, so the shared downloader
 * drops this listener once the dialog closes.
 */
package jp.solvolor.Player;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import jp.solvolor.LibUtil.Logger;
import app.feed.ImageDownloader;
import app.feed.SolvolorPreRoll;

/**
 * ジャケット画像の表示ダイアログ
 * <p>
 * 閉じるボタンとリンクボタンを持つ。
 */
public class JacketDialog implements View.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {

    Dialog dialog;
    ActCustomSchema activity;
    ImageView logoView;
    View loadingView;
    String stationId;
    SolvolorPreRoll info;

    View contentView;

    /**
     * The notification carries no argument, so updateLayout(true) checks on its own whether
     * info.cmImage is cached yet; while the dialog is hidden, the notification is ignored.
     */
    private final ImageDownloader.ImageListener imageListener = new ImageDownloader.ImageListener() {
        @Override
        public void onImageLoaded() {
            if (dialog.isShowing()) {
                updateLayout(true);
            }
        }
    };

    /**
     * 画像読み込みの通知を解除する。
     */
    void stopListening() {
        // Must run when the dialog closes; otherwise the shared downloader keeps calling back into
        // this instance.
        ActCustomSchema.lifecycle.removeListener(imageListener);
    }

    void hideLoading() {
        // clearAnimation is required because the rotation started in create repeats forever.
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
        logoView.setVisibility(View.VISIBLE);
    }

    /**
     * 読み込み済みの画像があれば表示し、画像とダイアログのサイズを画面幅に合わせる。
     * <p>
     * onCallback が true で画像がまだ無い場合は何もしない。
     */
    void updateLayout(boolean onCallback) {
        ImageDownloader lifecycle = ActCustomSchema.lifecycle;
        Bitmap logoBitmap = lifecycle.getBitmap(info.cmImage);
        // A callback can arrive for some other image. Without a bitmap it returns early, but the
        // initial call (onCallback false) still goes on to size a placeholder.
        if (logoBitmap == null && onCallback) {
            return;
        }
        if (logoBitmap != null) {
            hideLoading();
            logoView.setImageBitmap(logoBitmap);
        }
        // Width over height. A missing bitmap or a zero height falls back to 1, which keeps a
        // square box and avoids dividing by zero.
        float ratio = logoBitmap != null && logoBitmap.getHeight() > 0 ?
                (logoBitmap.getWidth() / (float) logoBitmap.getHeight()) : 1;

        float screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // For example, widthPixels 1080 gives dialogWidth (int)(900.0+0.5)=900 and logoWidth 500;
        // a 600x300 bitmap gives ratio 2 and a logo height of 250.
        int dialogWidth = (int) (screenWidth * 0.83333333f + 0.5f);
        int logoWidth = (int) (screenWidth * 0.4629629629629629f + 0.5f);
        final ViewGroup.LayoutParams logoParams = logoView.getLayoutParams();
        logoParams.width = logoWidth;
        logoParams.height = (int) ((logoWidth / (float) ratio) + 0.5f);
        logoView.setLayoutParams(logoParams);

        ViewGroup.LayoutParams contentParams = contentView.getLayoutParams();
        contentParams.width = dialogWidth;
        contentView.setLayoutParams(contentParams);

        // The window is sized to the same width as the content view, and its height wraps the
        // content.
        dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * ジャケット画像の表示ダイアログを作成する。
     */
    public static Dialog create(ActCustomSchema act, SolvolorPreRoll info, String stationId) {

        // creat dialog, bind view

        JacketDialog wrap = new JacketDialog();
        wrap.activity = act;
        wrap.info = info;
        wrap.stationId = stationId;
        wrap.dialog = new Dialog(act, DialogStyles.jacket);

        wrap.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        wrap.dialog.setCancelable(true);
        // The back key cancels the dialog, which reaches onCancel, but a tap outside does not.
        wrap.dialog.setCanceledOnTouchOutside(false);
        wrap.dialog.setOnDismissListener(wrap);
        wrap.dialog.setOnCancelListener(wrap);

        wrap.contentView = act.getLayoutInflater().inflate(LayoutIds.dlgJacket, null, false);
        wrap.dialog.addContentView(wrap.contentView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView iv = wrap.logoView = wrap.contentView.findViewById(ViewIds.ivJacket);
        wrap.loadingView = wrap.contentView.findViewById(ViewIds.vLoading);

        // events

        wrap.contentView.findViewById(ViewIds.btnClose).setOnClickListener(wrap);
        wrap.contentView.findViewById(ViewIds.btnLink).setOnClickListener(wrap);
        // A tap on the jacket area reaches onClick but matches neither branch, so it is consumed
        // without any action.
        wrap.contentView.findViewById(ViewIds.vJacketArea).setOnClickListener(wrap);

        // init content

        ((TextView) wrap.contentView.findViewById(ViewIds.tvTitle)).setText(info.title);
        ((TextView) wrap.contentView.findViewById(ViewIds.tvArtist)).setText(info.artist);

        // This runs on every creation, before any click. The link button later calls setPreference
        // with the same stationId and evid.
        act.solvolorManager.putPreference(stationId, info.evid);

        // loading animation

        Animation rotate = new RotateAnimation(360, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        rotate.setDuration(1_000);
        wrap.loadingView.startAnimation(rotate);

        // start load logo

        ImageDownloader cache = ActCustomSchema.lifecycle;
        // The listener stays registered on the shared downloader until stopListening runs on
        // cancel or dismiss.
        cache.addListener(wrap.imageListener);
        cache.display(iv, info.cmImage, null);

        // initial layout process

        wrap.updateLayout(false);

        return wrap.dialog;
    }


    static final Logger log = new Logger("DlgJaket");

    @Override
    public void onCancel(DialogInterface dialog) {
        stopListening();
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == ViewIds.btnClose) {
            dialog.dismiss();
        } else if (id == ViewIds.btnLink) {
            // The dialog stays open after the link opens; only the close button dismisses it.
            activity.solvolorManager.setPreference(stationId, info.evid);
            activity.openUrl(info.cmUrl);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        stopListening();
    }
}
