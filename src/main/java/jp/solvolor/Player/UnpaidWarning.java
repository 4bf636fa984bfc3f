/*
 * Shows dialogs that stand in a flow after login: an unpaid-account warning, an area-free notice
 * and a time-free notice. The first two either skip the dialog, calling the completion callback at
 * once and returning null, or build a non-cancelable dialog whose button delivers the callback
 * later. Callers must therefore continue from the callback, not from the return value. "Don't show
 * again" choices are kept in the manager's cache: a per-user expiry time for the unpaid warning
 * and plain booleans for the notices.
 */
package jp.solvolor.Player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import app.obnotor.LoginSessionInfo;

/**
 * ログイン時の未払い警告、エリアフリー／タイムフリーの注意喚起ダイアログを表示する
 */
public class UnpaidWarning {
	/**
	 * Called once the dialog flow is finished or skipped, so the caller can resume.
	 */
	public interface CompleteListener {
		void onComplete();
	}

	/**
	 * Returns null after calling callback synchronously when no dialog is needed; otherwise it
	 * returns the shown dialog and calls callback when the close button is pressed. err must be
	 * non-null.
	 */
	public static Dialog show(final ActCustomSchema act, final String uid, LoginSessionInfo err, final CompleteListener callback) {
		// 未払いでないとき、警告文が空のとき、表示しない
		if ( !err.unpaid || err.unpaidMessage==null || err.unpaidMessage.length()==0) {
			callback.onComplete();
			return null;
		}

		// Suppression is keyed by user id, so one user's choice does not hide the warning for
		// another user on the same device.
		final String key = "suppress_unpaid:" + uid;
		long suppress = act.solvolorManager.getCache().getLong(key, 0);
		// The stored value is an expiry time in milliseconds; the default of 0 is always in the
		// past, so an unset key never suppresses.
		if ( suppress >= System.currentTimeMillis() ) {
			callback.onComplete();
			return null;
		}

		View vgContent = act.getLayoutInflater().inflate(LayoutIds.dialogUnpaid, null, false);
		final CheckBox cb = (CheckBox)vgContent.findViewById(ViewIds.checkDontShowAgain);
		final TextView tv= (TextView)vgContent.findViewById(ViewIds.textMessage);
		tv.setText(err.unpaidMessage);
		final AlertDialog dlg = new AlertDialog.Builder(act)
				.setView(vgContent)
				.setCancelable(false)
				.setPositiveButton("閉じる",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 1000*60*60*24*7 = 604,800,000 ms still fits in an int, so the
						// multiplication does not overflow before it is added to the long current
						// time.
						if ( cb.isChecked() ) {
							// 7日間は非表示とする。uid付きで保存
							act.solvolorManager.getCache().edit().putLong( key, System.currentTimeMillis() + 1000*60*60*24*7 ).commit();
						}
						callback.onComplete();
					}
				})
				.create();
		act.showDialog(dlg);
		return dlg;
	}

	/**
	 * bForcePopup shows the notice even if the user previously checked "don't show again".
	 * callback may be null.
	 */
	public static Dialog showAreafreeDisclaimer(final ActCustomSchema act, boolean bForcePopup, final CompleteListener callback) {
		boolean bSuppress = act.solvolorManager.getCache().getBoolean("suppress_login_ok_warning", false);
		if ( !bForcePopup && bSuppress ) {
			if ( callback!=null ) callback.onComplete();
			return null;
		}
		final Dialog dlg = new Dialog(act, DialogStyles.plainDialog);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);
		View vgContent = act.getLayoutInflater().inflate(LayoutIds.dialogLoginOk, null, false);
		dlg.addContentView(vgContent, new ViewGroup.LayoutParams(-1, -2));
		final CheckBox cb = (CheckBox)vgContent.findViewById(ViewIds.checkDontShowAgain);
		// Close only dismisses; callback is not called, so the caller's flow does not continue
		// through this path.
		vgContent.findViewById(ViewIds.buttonClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		// Agree dismisses, saves the suppression flag if the box is checked, then calls callback.
		vgContent.findViewById(ViewIds.buttonAgree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				if ( cb.isChecked() )
					act.solvolorManager.getCache().edit().putBoolean("suppress_login_ok_warning", true).commit();
				if ( callback!=null ) callback.onComplete();
			}
		});
		Resources res = act.getResources();
		float f = res.getDisplayMetrics().density;
		// Fixes the width at 300dp rounded to pixels (density 3.0 gives 900); height wraps the
		// content.
		int width = (int)((300.0f*f)+0.5f);
		dlg.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		act.showDialog(dlg);
		return dlg;
	}

	/**
	 * タイムフリー選択時の注意喚起ダイアログ
	 */
	public static Dialog showTimefreeDisclaimer(final ActCustomSchema act, final TimefreeDisclaimerCallback callback) {
		// Builds and shows the dialog without consulting the cache first.
		final Dialog dlg = new Dialog(act, DialogStyles.plainDialog);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);
		// Runs on every dismissal path, in addition to onOK or onCloseButton; the detail button
		// leads to this callback alone.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				callback.onDismiss();
			}
		});
		View vgContent = act.getLayoutInflater().inflate(LayoutIds.dialogTimefreeDisclaimer, null, false);
		dlg.addContentView(vgContent, new ViewGroup.LayoutParams(-1, -2));
		final CheckBox cb = (CheckBox)vgContent.findViewById(ViewIds.checkDontShowAgain);

		// 閉じるボタン押下
		vgContent.findViewById(ViewIds.buttonClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				callback.onCloseButton();
			}
		});

		// OKボタン押下
		vgContent.findViewById(ViewIds.buttonAgree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				if ( cb.isChecked() )
					act.solvolorManager.getCache().edit().putBoolean("suppress_timefree_disclaimer", true).commit();
				callback.onOK();
			}
		});

		// 詳細はこちらボタン押下
		vgContent.findViewById(ViewIds.buttonDetail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				// The detail button dismisses and opens a web page; neither onOK nor onCloseButton
				// is called.
				act.openUrl("https://solvolor.jp/rg/app-only/timefree/");
			}
		});

		Resources res = act.getResources();
		float f = res.getDisplayMetrics().density;
		int width = (int)((300.0f*f)+0.5f);
		dlg.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		act.showDialog(dlg);
		return dlg;
	}

	/**
	 * Lets the caller tell an explicit OK, an explicit close, and any dismissal apart.
	 */
	public interface TimefreeDisclaimerCallback {
		// ダイアログが閉じられた
		void onDismiss();
		// OKボタン押下
		void onOK();
		// 閉じるボタン押下
		void onCloseButton();
	}
}
