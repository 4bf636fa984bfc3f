/*
 * Shows a pre-roll item's image with its title and artist in a dialog, with a spinning placeholder
 * until the image arrives and a button that opens the item's purchase page. create builds and
 * configures the dialog, sends a view beacon and starts the spinner. It then registers
 * image_callback with the activity's image downloader, asks the downloader to fill ivImage, and
 * sizes everything through layout(false). Each downloader update calls layout(true), which swaps
 * in the bitmap once it is cached. Dismiss and cancel both call dispose to unregister the
 * callback, and all sizes are fixed fractions of the screen width.
 */
package jp.solvolor.Player;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import jp.solvolor.LibClient.ImageDownloader;
import jp.solvolor.LibClient.SolvolorPreRoll;
import jp.solvolor.LibUtil.LogCategory;

/**
 * ジャケット写真表示ダイアログ
 */
public class DlgJacket implements
        View.OnClickListener,
        DialogInterface.OnDismissListener,
        DialogInterface.OnCancelListener {
	static final LogCategory log=new LogCategory("DlgJaket");

	Dialog dialog;
	ActCustomSchema act;

    View viewRoot;
	SolvolorPreRoll item;
    String station_id;
    ImageView ivImage;
    View ivPrepare;
    
    /**
     * Returns the dialog without showing it, so the caller must call show. The DlgJacket instance
     * is kept alive only by the listeners registered on the dialog and on the downloader.
     */
    public static Dialog create(ActCustomSchema act, SolvolorPreRoll item,String station_id) {
        DlgJacket self=new DlgJacket();
        self.act=act;
        self.item=item;
        self.station_id=station_id;
        Dialog dialog = new Dialog(act, R.style.AreafreeAlertDialogTheme);
        self.dialog=dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // The back key cancels the dialog, but a touch outside it does not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(self);
        dialog.setOnCancelListener(self);
        View view=self.viewRoot = act.getLayoutInflater().inflate(
                R.layout.dlg_jaket, null, false);
        dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        self.ivImage = (ImageView) view.findViewById(R.id.ivImage);
        self.ivPrepare=view.findViewById(R.id.ivPrepare);
        view.findViewById(R.id.btnClose).setOnClickListener(self);
        view.findViewById(R.id.btnPurchase).setOnClickListener(self);
        view.findViewById(R.id.btnProfile).setOnClickListener(self);
        ((TextView)view.findViewById(R.id.tvTitle)).setText(item.title);
        ((TextView)view.findViewById(R.id.tvArtist)).setText( item.artist );
        // The view beacon is sent once per create, whether or not the image ever loads.
        act.solvolor.sendBeaconView(station_id, item.evid);
        // Turns from 360 to 0 degrees around the view's centre, which is one anticlockwise turn
        // per second, repeated until hidePrepare clears it.
        Animation rotate = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(1000);
        self.ivPrepare.startAnimation(rotate);

        //ダウンロードを開始。
        act.image_downloader.addCallback(self.image_callback);
        // The null third argument means completion is observed only through image_callback.
        act.image_downloader.bindImageView(self.ivImage,item.cm_img,null);
        // Sizes the dialog before any bitmap exists, using a square placeholder aspect.
        self.layout(false);
        return dialog;
    }

    /**
     * On a cancel Android also dismisses the dialog, so dispose can run twice.
     */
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
        // The purchase branch sends the click beacon before opening cm_url and leaves the dialog
        // open.
        if(vid==R.id.btnClose) {
            dialog.dismiss();
        } else if (vid==R.id.btnPurchase) {
            act.solvolor.sendBeaconClick(station_id, item.evid);
            act.open_browser(item.cm_url);
        }
    }

    void dispose() {
        act.image_downloader.removeCallback(image_callback);
    }
    private final ImageDownloader.Callback image_callback =new ImageDownloader.Callback(){
        @Override
        public void onUpdate() {
            // Updates that arrive while the dialog is not showing are ignored.
            if( !dialog.isShowing()) return;
            layout(true);
        }
    };
    void hidePrepare() {
        ivPrepare.clearAnimation();
        ivPrepare.setVisibility(View.GONE);
        ivImage.setVisibility(View.VISIBLE);
    }

    /**
     * With image_must_exists true, an update that did not bring this item's bitmap returns early
     * and leaves the current layout unchanged.
     */
    void layout(boolean image_must_exists) {
        Resources res = act.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Bitmap bmp=act.image_downloader.peek(item.cm_img);
        //画像が無い場合、スキップする。
        if( bmp==null && image_must_exists ) return;
        //画像を準備する
        if( bmp!=null ) {
            hidePrepare();
            ivImage.setImageBitmap(bmp);
        }
        int screen_max=dm.widthPixels;
        // On a 1080px-wide screen, width is (int)(899.99+0.5)=900 and image_width is
        // (int)(499.99+0.5)=500.
        int width=(int)( screen_max * 0.8333333f +0.5f);
        int image_width=(int)( screen_max * 0.46296296f +0.5f);
        float aspect_image;
        // The height check avoids a division by zero, and aspect 1 gives a square box while no
        // bitmap is cached.
        if(bmp!=null && bmp.getHeight()>0 ) {
            aspect_image = bmp.getWidth() / (float) bmp.getHeight();
        } else {
            aspect_image=1f;
        }
        // A 640x480 bitmap in a 500px box gives aspect 1.333 and image_height (int)(375+0.5)=375.
        int image_height=(int)(image_width/aspect_image+0.5f);
        {
            ViewGroup.LayoutParams p = ivImage.getLayoutParams();
            p.width = image_width;
            p.height = image_height;
            ivImage.setLayoutParams(p);
        }
        {
            ViewGroup.LayoutParams p = viewRoot.getLayoutParams();
            p.width = width;
            viewRoot.setLayoutParams(p);
        }
        // The window takes the same width as the root view, and its height wraps the content.
        dialog.getWindow().setLayout(width,ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
