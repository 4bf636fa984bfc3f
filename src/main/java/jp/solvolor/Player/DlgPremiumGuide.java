/*
 * Shows a fixed-size guide dialog with a close button and a login button. create inflates the
 * layout, wires both buttons to onClick and sets the window to a square 300dp on each side. Login
 * dismisses the dialog and then asks the activity to add a LoginFragment, and the dismiss and
 * cancel listeners do nothing.
 */
package jp.solvolor.Player;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class DlgPremiumGuide implements
        View.OnClickListener,
        DialogInterface.OnDismissListener,
        DialogInterface.OnCancelListener {
    Dialog dialog;
    ActCustomSchema act;

    public static Dialog create(ActCustomSchema act) {
        DlgPremiumGuide self=new DlgPremiumGuide();
        self.act=act;
        Dialog dialog = new Dialog(act, R.style.AreafreeAlertDialogTheme);
        self.dialog=dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // The back key cancels the dialog, but touches outside it are ignored.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(self);
        dialog.setOnCancelListener(self);

        View view = act.getLayoutInflater().inflate(R.layout.dlg_premium_guide, null, false);
        dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        view.findViewById(R.id.btnClose).setOnClickListener(self);
        view.findViewById(R.id.btnLogin).setOnClickListener(self);
        float density = act.getResources().getDisplayMetrics().density;
        Window window = dialog.getWindow();
        // The size is 300dp converted with rounding, so a density of 2.0 gives a 600px by 600px
        // window.
        int size_px = (int)(300f*density+0.5f);
        window.setLayout(size_px, size_px);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }
    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onClick(View view) {
        int vid = view.getId();
        if (vid==R.id.btnClose) {
            dialog.dismiss();
        } else if (vid==R.id.btnLogin) {
            // The dialog is dismissed before the login fragment is added.
            dialog.dismiss();
            act.addFragment(LoginFragment.newInstance(3), 3);
        }
    }
}
