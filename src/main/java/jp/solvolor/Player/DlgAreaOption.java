/*
 * Builds, without showing, the area-detection settings dialog. Its inflated layout has a button
 * that opens the device location settings and a help button that opens a web page. A close button
 * reports back through Callback; the caller must call show() on the result.
 */
package jp.solvolor.Player;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.Player.common.LocationChecker;

/**
 * 地域設定に関するオプションのダイアログを作成する
 */
public class DlgAreaOption {

    static LogCategory log = new LogCategory("RkAreaOpt");

    private DlgAreaOption() {
    }

    public interface Callback {
        void onFinish();
    }

    public static AlertDialog create(ActCustomSchema activity, final Callback callback) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.dlg_area_option, null, false);
        View btnLocationSetting = layout.findViewById(R.id.btnLocationSetting);
        View btnHelp = layout.findViewById(R.id.btnHelp);

        // The dialog is not cancelable, so back presses and outside taps do nothing and the close
        // button is the only way out. This is what lets onFinish mark the end of the dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("地域判定の設定")
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onFinish();
                        }
                    }
                })
                .create();

        // These buttons leave the dialog open, so the user can come back from settings or help and
        // then close it.
        btnLocationSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationChecker.openLocationSetting(activity);
            }
        });
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.open_browser("http://help.example/");
            }
        });
        return dialog;
    }

}
