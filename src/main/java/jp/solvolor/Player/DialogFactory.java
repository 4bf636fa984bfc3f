/*
 * Static builders for three modal dialogs shown through the activity's showDialog: a timefree
 * disclaimer, an unpaid-account notice and a login confirmation. Each has a don't-show-again
 * checkbox whose state is written to the manager's cache when the user confirms. The unpaid and
 * login builders read that cache first and, when the dialog should stay hidden, return null and
 * run their completion listener at once.
 */
package jp.solvolor.Player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import app.obnotor.LoginSessionInfo;
import jp.solvolor.LibUtil.Preferences;

public abstract class DialogFactory {
	public interface CompletionListener {
		void onComplete();
	}
	/**
	 * onCancel comes from the close button, onAgree from the agree button, and onDismiss from
	 * every dismissal.
	 */
	public interface DisclaimerCallback {
		void onCancel();
		void onAgree();
		void onDismiss();
	}

	public static Dialog createTimefreeDisclaimer(final ActCustomSchema context, final DisclaimerCallback callback) {
		final Dialog dialog = new Dialog(context, DialogStyles.plainDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		// Every button dismisses the dialog, so onDismiss is reported for cancel, agree and the
		// detail link alike.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				callback.onDismiss();
			}
		});
		View dialogView = context.getLayoutInflater().inflate(LayoutIds.dialogTimefreeDisclaimer, null, false);
		dialog.addContentView(dialogView, new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		));

		final CheckBox checkbox = dialogView.findViewById(ViewIds.checkDontShowAgain);
		dialogView.findViewById(ViewIds.buttonClose)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					callback.onCancel();
				}
			});
		dialogView.findViewById(ViewIds.buttonAgree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The suppression flag is written only on agree with the box ticked; this method
				// never reads it back.
				if (checkbox.isChecked()) {
					context
						.solvolorManager
						.getCache()
						.edit().
						putBoolean("suppress_timefree_disclaimer", true)
						.commit();
				}
				callback.onAgree();
			}
		});
		dialogView.findViewById(ViewIds.buttonDetail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				context.openUrl("https://player.example/rg/app-only/timefree/");
			}
		});
		float pixelCorrectionFactor = context.getResources().getDisplayMetrics().density;
		// 300 dp rounded to pixels: at density 2.75, 300 * 2.75 + 0.5 = 825.5, truncated to 825.
		dialog.getWindow().setLayout((int) (300.0f * pixelCorrectionFactor + 0.5F), ViewGroup.LayoutParams.WRAP_CONTENT);

		context.showDialog(dialog);
		return dialog;
	}
	public static Dialog createUnpaidDialog(final ActCustomSchema context, final String email, final LoginSessionInfo accountData, final CompletionListener completionListener) {

		// Nothing is shown unless the account is flagged unpaid and has a non-empty message.
		if (!accountData.unpaid || accountData.unpaidMessage == null || accountData.unpaidMessage.length() == 0) {
			completionListener.onComplete();
			return null;
		}
		// Suppression is per email: the key holds an expiry time in milliseconds, and the notice
		// stays hidden until that time has passed.
		final String key = "suppress_unpaid:" + email;
		Preferences cache = context.solvolorManager.getCache();

		if (cache.getLong(key, 0) >= System.currentTimeMillis()) {
			completionListener.onComplete();
			return null;
		}

		View view = context.getLayoutInflater().inflate(LayoutIds.dialogUnpaid, null, false);
		final CheckBox cb = view.findViewById(ViewIds.checkDontShowAgain);
		((TextView) view.findViewById(ViewIds.textMessage)).setText(accountData.unpaidMessage);

		final Dialog dialog = new AlertDialog.Builder(context)
			.setView(view)
			.setCancelable(false)
			.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					// Ticking the box hides the notice for 7 days, 604,800,000 ms, which still
					// fits in int arithmetic.
					if (cb.isChecked())
						context.solvolorManager.getCache().edit()
							.putLong(key, System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000)
							.commit();
					// Runs whether or not the box was ticked; the dialog can't be cancelled, so
					// this button is the only way out.
					completionListener.onComplete();
				}
			})
			.create();

		context.showDialog(dialog);
		return dialog;
	}

	public static Dialog createLoginOkDialog(final ActCustomSchema activity, boolean isReply, final CompletionListener onComplete) {

		// A reply always shows the dialog; only the non-reply case honours the suppression flag.
		if (!isReply) {
			boolean suppressLoginOkWarning = activity.solvolorManager.getCache().getBoolean("suppress_login_ok_warning", false);
			if (suppressLoginOkWarning) {
				if (onComplete != null) onComplete.onComplete();
				return null;
			}
		}
		final Dialog dialog = new Dialog(activity, DialogStyles.plainDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		View dialogView = activity.getLayoutInflater().inflate(LayoutIds.dialogLoginOk, null, false);
		dialog.addContentView(dialogView, new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		));

		final CheckBox checkBox = dialogView.findViewById(ViewIds.checkDontShowAgain);

		dialogView.findViewById(ViewIds.buttonClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing only dismisses; the completion listener runs only from the agree button.
				dialog.dismiss();
			}
		});

		dialogView.findViewById(ViewIds.buttonAgree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (checkBox.isChecked())
					activity.solvolorManager.getCache().edit().putBoolean("suppress_login_ok_warning", true).commit();
				if (onComplete != null)
					onComplete.onComplete();

			}
		});
		float pixelCorrectionFactor = activity.getResources().getDisplayMetrics().density;
		dialog.getWindow().setLayout((int) (300.0f * pixelCorrectionFactor + 0.5f), ViewGroup.LayoutParams.WRAP_CONTENT);
		activity.showDialog(dialog);
		return dialog;
	}
}
