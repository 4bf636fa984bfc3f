/*
 * Shows a dialog with a close button that loads a page into a web view wrapper, sizes it from the
 * screen width, and disposes the wrapper when the dialog goes away. Links the page asks to open
 * are passed on to the activity's browser.
 */
package jp.solvolor.Player;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import jp.solvolor.LibClient.ui_helper.WebViewWrapper;

public class V6DlgSynchroAd implements View.OnClickListener,DialogInterface.OnDismissListener,DialogInterface.OnCancelListener,WebViewWrapper.Callback{


	public static Dialog create(
		ActCustomSchema act
	,	String href_uri
	,	Callback callback
	){
		V6DlgSynchroAd obj = new V6DlgSynchroAd();
		obj.act = act;

		obj.callback =callback;

		obj.dialog = new Dialog(act,R.style.SynchroAdDialogTheme);
		obj.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		obj.dialog.setCancelable(true);
		// Outside taps do not close it; only the back key (the dialog is cancelable) or btnClose
		// does.
		obj.dialog.setCanceledOnTouchOutside(false);
		obj.dialog.setOnDismissListener(obj);
		obj.dialog.setOnCancelListener(obj);

		View content = act.getLayoutInflater().inflate(R.layout.v6_dlg_synchro_ad, null,false);
		obj.dialog.addContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		
		
		
		obj.wvw = new WebViewWrapper(
			act.env
		,	act.solvolor
		,	act.getMeta()
		,	true
		, content.findViewById(R.id.wvContent)
		,"synchroAd"
		,	obj
		);

		obj.wvw.showPage(href_uri);

		content.findViewById(R.id.btnClose).setOnClickListener(obj);
		
		// Width is the screen width less 15dp on each side; height is width divided by 1.122807,
		// rounded, plus 48dp. For a 1080 px screen where dp2px_int(15) is 45 and dp2px_int(48) is
		// 144, width is 990 and height is 882 + 144 = 1026.
		int width = act.getResources().getDisplayMetrics().widthPixels - act.env.dp2px_int(15) * 2;
		int height = (int) ( width / 1.122807f + 0.5f )  + act.env.dp2px_int(48);
		ViewGroup.LayoutParams lp = content.getLayoutParams();
		lp.width = width;
		lp.height = height;
		content.setLayoutParams(lp);
		
		obj.dialog.getWindow().setLayout(
			width
		,	height
		);
		return obj.dialog;
	}
	
	ActCustomSchema act;
	Dialog dialog;

	WebViewWrapper wvw;

	Callback callback;
	
	public interface Callback{
		void onDismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs for the back key and the close button alike, releasing the web view before the
		// owner is told.
		wvw.dispose();
		callback.onDismiss();
	}
	@Override
	public void onCancel(DialogInterface dialog) {
	}

	@Override
	public void onClick(View v) {
		switch( v.getId() ){
		case R.id.btnClose:
			dialog.dismiss();
			break;
		}
	}

	@Override
	public void updateTitle(String title) {
	}

	@Override
	public void onRequestClosing() {
	}

	@Override
	public void openBrowser(String href) {
		act.open_browser(href);
	}
	

}
