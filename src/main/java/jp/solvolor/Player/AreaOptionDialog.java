/*
 * Builds a dialog for the area-detection settings, with one button that opens the system location
 * settings through LocationFinder and another that opens a FAQ page through the activity's
 * openUrl. The dialog is returned without being shown, so the caller decides when to show it. Only
 * the positive close button reports back, through the optional callback's onClose.
 */
package jp.solvolor.Player;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import app.meta.LocationFinder;
import jp.solvolor.LibUtil.Logger;

/**
 * エリア関連オプションダイアログ
 * <p>
 * 位置情報の設定画面と FAQ を開くボタンを持つ。
 */
public abstract class AreaOptionDialog {

    /**
     * 地域判定の設定ダイアログを作成する。
     *
     * @param act {@link ActCustomSchema}
     * @return {@link AlertDialog}
     */
    public static AlertDialog createAreaDialog(ActCustomSchema act, AreaDialogCallback callback) {

        View layout = act.getLayoutInflater().inflate(LayoutIds.dlgAreaOption, null, false);

        // location setting button
        View btn_location = layout.findViewById(ViewIds.btnLocationSettings);
        View btn_area_faq = layout.findViewById(ViewIds.btnAreaFaq);

        // With setCancelable(false), back presses and taps outside do not close the dialog, so the
        // positive button is the one user path that fires onClose.
        AlertDialog alert = new AlertDialog.Builder(act)
                .setTitle("地域判定の設定")
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The callback may be null; the button then only closes the dialog.
                        if(callback != null) {
                            callback.onClose();
                        }
                    }
                })
                .create();

        // Go to location settings
        btn_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationFinder.openLocationSettings(act);
            }
        });

        // Go to FAQ
        btn_area_faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act.openUrl("http://faq.example/");
            }
        });

        return alert;
    }

    public interface AreaDialogCallback {
        /**
         * 閉じるボタンが押された時に呼ばれる。
         */
        void onClose();
    }

    static Logger log = new Logger("RkAreaOpt");
}
