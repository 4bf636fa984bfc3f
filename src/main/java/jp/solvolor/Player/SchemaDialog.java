/*
 * Builds a fixed-size dialog for ActCustomSchema from a layout with a close button and a login
 * button. One SchemaDialog instance acts as the click, dismiss and cancel listener and holds the
 * dialog and activity that onClick needs. Use createDialog to get a working instance, because it
 * sets both fields. Login dismisses the dialog and then asks the activity to add a LoginFragment.
 */
package jp.solvolor.Player;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class SchemaDialog implements View.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {

    Dialog dialog;
    ActCustomSchema activity;

    @Override
    public void onCancel(DialogInterface dialog) {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    @Override
    public void onClick(View v) {

    	int id = v.getId();

    	// Ids are compared with if/else, so a click on any other view does nothing.
    	if (id == ViewIds.btnClose) {
            dialog.dismiss();
        } else if (id == ViewIds.btnLogin) {
            dialog.dismiss();
            activity.addFragment(LoginFragment.newInstance(3), 3);
        }
    }

    public static Dialog createDialog(ActCustomSchema activity) {

        SchemaDialog schemaDialog = new SchemaDialog();
        schemaDialog.activity = activity;
        Dialog dialog = new Dialog(activity,DialogStyles.customDialog);
        schemaDialog.dialog = dialog;

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // The back key can cancel the dialog, but touches outside its window do not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(schemaDialog);
        dialog.setOnCancelListener(schemaDialog);
        // The view is inflated without a parent, so its layout params come from addContentView
        // below, with MATCH_PARENT in both directions.
        View myView = activity.getLayoutInflater().inflate(LayoutIds.dialogCustomSchema, null, false);
        dialog.addContentView(myView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        myView.findViewById(ViewIds.btnClose).setOnClickListener(schemaDialog);
        myView.findViewById(ViewIds.btnLogin).setOnClickListener(schemaDialog);

        // set size
        float density = activity.getResources().getDisplayMetrics().density;
        // Converts 300 density-independent pixels to pixels, rounding to the nearest: at density
        // 2.0 this is 300 * 2.0 + 0.5 = 600.5, which the cast makes 600.
        int dlWidth = (int) (300 * density + 0.5f);
        int dlHeight = (int) (300 * density + 0.5f);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setLayout(dlWidth, dlHeight);
        return dialog;
    }

}
