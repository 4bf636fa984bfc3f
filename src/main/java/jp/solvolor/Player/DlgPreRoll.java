/*
 * Plays a pre-roll video in a dialog and falls back to the item's still image when playback ends
 * or fails. create stops the running broadcast if it is playing, recording this in bMuted, then
 * starts the image download, sends a view beacon and shows a spinner. It then picks a stream and
 * starts the VideoView on its URL. onPrepared hides the spinner, and onCompletion and onError both
 * switch to the image through showImage. Dismiss or cancel runs dispose, which stops playback,
 * unregisters the image callback and restarts the broadcast if bMuted is still set.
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

import jp.solvolor.LibBase.PlayStopReason;
import jp.solvolor.LibClient.ImageDownloader;
import jp.solvolor.LibClient.SolvolorPreRoll;
import jp.solvolor.LibUtil.LogCategory;

/**
 * 動画・ビットマップ再生ダイアログ
 */
public class DlgPreRoll implements
		View.OnClickListener,
		DialogInterface.OnDismissListener,
		DialogInterface.OnCancelListener,
        MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener{
	static final LogCategory log=new LogCategory("DlgPreRoll");

    Dialog dialog;
    ActCustomSchema act;
    View viewRoot;
    VideoView vvVideo;
    ImageView ivImage;
    View ivPrepare;
    SolvolorPreRoll item;
    SolvolorPreRoll.Stream stream;
    String station_id;
    /**
     * True only while this dialog has stopped the broadcast and still owes a restart.
     */
    boolean bMuted;
    public static Dialog create(ActCustomSchema act, SolvolorPreRoll item,String station_id) {
        DlgPreRoll self=new DlgPreRoll();
        self.act=act;
        self.item=item;
        self.station_id=station_id;
        Dialog dialog = new Dialog(act, R.style.AreafreeAlertDialogTheme);
        self.dialog=dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(self);
        dialog.setOnCancelListener(self);
        View view=self.viewRoot = act.getLayoutInflater().inflate(
                R.layout.dlg_preroll, null, false);
        dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        self.vvVideo=(VideoView)view.findViewById(R.id.vvVideo);
        self.ivImage=(ImageView)view.findViewById(R.id.ivImage);
        self.ivPrepare=view.findViewById(R.id.ivPrepare);
        view.findViewById(R.id.btnClose).setOnClickListener(self);
        view.findViewById(R.id.btnPurchase).setOnClickListener(self);
        view.findViewById(R.id.btnProfile).setOnClickListener(self);
        // 再生中の放送を停止してから動画をstart！
        if( act.solvolor.getPlayStatus().isPlaying() ) {
            // The flag is set before stopping, so that dispose knows to call play_restart.
            self.bMuted=true;
            act.solvolor.play_stop(PlayStopReason.UserControl);
        }
        //ダウンロードを開始。
        act.image_downloader.addCallback(self.image_callback);
        // The image download runs alongside the video, so the fallback can be ready when playback
        // stops.
        act.image_downloader.bindImageView(self.ivImage,item.cm_img,null);
        ((TextView)view.findViewById(R.id.tvTitle)).setText(item.title);
        act.solvolor.sendBeaconView(station_id, item.evid);
        Animation rotate = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(1000);
        self.ivPrepare.startAnimation(rotate);
        // The stream is chosen once. Its url is played, and its width and height size the video in
        // layout.
        self.stream =item.chooseStream();
        //動画を再生
        self.vvVideo.setZOrderOnTop(true);
        // The listeners are attached before setVideoURI and start, so every callback from this
        // playback reaches this instance.
        self.vvVideo.setOnCompletionListener(self);
        self.vvVideo.setOnPreparedListener(self);
        self.vvVideo.setOnErrorListener(self);
        self.vvVideo.setVideoURI(Uri.parse(self.stream.url));
        self.vvVideo.start();
        // Sizes whichever of ivImage or vvVideo is currently visible.
        self.layout(false);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        dispose();
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        dispose();
    }

    @Override
    public void onClick(View view) {
        int vid = view.getId();
        if(vid==R.id.btnClose) {
            dialog.dismiss();
        } else if(vid==R.id.btnPurchase) {
            act.solvolor.sendBeaconClick(station_id,item.evid);
            bMuted=false;
            dialog.dismiss();
            act.open_browser(item.cm_url);
        }
    }

    @Override
	public void onPrepared(MediaPlayer mp) {
        //動画の準備が完了した
        //準備中の表示を隠す
        hidePrepare();
    }

    @Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
        // Logs what and extra in hexadecimal.
        log.d("onError: what=0x%x,extra=0x%x", what, extra);
        //動画の再生に失敗したので、ビットマップを表示する。
        showImage();
        // Returning true marks the error as handled, so the completion listener is not called for
        // it afterwards.
        return true;
	}

    @Override
	public void onCompletion(MediaPlayer mp) {
        showImage();
	}
    /**
     * 動画の再生が終わった、または失敗した場合、ビットマップを表示する。
     */
    private void showImage() {
        hidePrepare();
        ivImage.setVisibility(View.VISIBLE);
        vvVideo.setVisibility(View.GONE);
        // Any exception from stopPlayback is only printed, so the switch to the image still
        // completes.
        try {vvVideo.stopPlayback(); }catch (Throwable ignored){ ignored.printStackTrace();}
        // ivImage is now visible, so layout takes the image branch.
        layout(true);
    }

    void hidePrepare() {
        ivPrepare.clearAnimation();
        ivPrepare.setVisibility(View.GONE);
    }

    /**
     * When cancel is followed by dismiss, the second pass finds bMuted false, so the broadcast is
     * restarted at most once.
     */
    void dispose() {
        act.image_downloader.removeCallback(image_callback);
        try { vvVideo.stopPlayback(); } catch (Throwable ignored){ ignored.printStackTrace();}
        if(bMuted) {
            bMuted=false;
            act.solvolor.play_restart(0);
        }
    }

    private final ImageDownloader.Callback image_callback =new ImageDownloader.Callback(){
        @Override
        public void onUpdate() {
            if( !dialog.isShowing()) return;
            // Refreshes the bound view from the downloader before layout measures the bitmap.
            act.image_downloader.updateImageView(ivImage);
            layout(true);
        }
    };
    void layout(boolean has_image) {
        int screen_width = act.getResources().getDisplayMetrics().widthPixels;
        // The image spans the screen minus 30dp on each side. If dp2px_int(30f) returns 90, a
        // 1080px screen gives 900.
        int img_width=screen_width -act.env.dp2px_int(30f) *2;
        if(ivImage.getVisibility()==View.VISIBLE ) {// 画像を表示する場合
            Bitmap bmp=act.image_downloader.peek(item.cm_img);
            // With has_image true and no cached bitmap, the method returns without changing the
            // layout.
            if( bmp==null && has_image ) return;//ビットマップが見つからないので、layoutしない
            float aspect_image = bmp.getWidth()/(float)bmp.getHeight();
            int height = (int)(img_width/(float)aspect_image+0.5f);
            ViewGroup.LayoutParams p= ivImage.getLayoutParams();
            p.width=img_width;
            p.height=height;
            ivImage.setLayoutParams(p);
        } else { //動画を表示する場合
            // The video is made one pixel wider than the container.
            int video_width=img_width+1;//1pxだけ幅広にとる。
            // A 1280x720 stream gives aspect 1.778, so with video_width 901 the height is
            // (int)(506.8+0.5)=507.
            float aspect_video=stream.width/(float)stream.height;
            int height = (int)(video_width/(float)aspect_video+0.5f);
            ViewGroup.LayoutParams p=vvVideo.getLayoutParams();
            p.width=video_width;
            p.height=height;
            vvVideo.setLayoutParams(p);
        }
        {
            ViewGroup.LayoutParams p= viewRoot.getLayoutParams();
            p.width=img_width;
            viewRoot.setLayoutParams(p);
        }
        // The window width matches img_width, and its height wraps the content.
        dialog.getWindow().setLayout(img_width,ViewGroup.LayoutParams.WRAP_CONTENT);
    }

}
