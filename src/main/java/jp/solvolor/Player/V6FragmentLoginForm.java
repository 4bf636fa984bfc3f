/*
 * Shows a login form that sends the trimmed mail address and password through the login state,
 * with a cancellable progress dialog while the request runs. Cancelling the progress dialog calls
 * the canceller returned by startLogin, and each login callback first dismisses that dialog. On
 * failure, an alert shows the response's error message and, when the response supplies one, a
 * button that opens the response's URL. On success, the remembered-address preference is updated
 * and the unpaid warning is shown, then the disclaimer; only after both finish is the account set
 * and the area check restarted.
 */
package jp.solvolor.Player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import jp.solvolor.LibBase.LoginAPIResponse;
import jp.solvolor.LibClient.LoginState;
import jp.solvolor.LibUtil.LogCategory;

public class V6FragmentLoginForm extends SolvolorFragmentBase implements View.OnClickListener{
	static final LogCategory log = new LogCategory("RkLoginF");

	static final String ARGS_POP_ANIMATION = "pop_animation";

	/**
	 * Keeps the pop animation in the arguments bundle, so it survives fragment re-creation and can
	 * be read again by handleBackPressed and onViewCreated.
	 */
	public static V6FragmentLoginForm create(int pop_animation) {
		Bundle args = new Bundle();
		args.putInt(ARGS_POP_ANIMATION, pop_animation);

		// create instance
		V6FragmentLoginForm fragment = new V6FragmentLoginForm();
		fragment.setArguments(args);
		return fragment;
	}


	public V6FragmentLoginForm() {
		super();
	}

	/**
	 * Pops this page with the animation given to create, and returns true in every case so the
	 * back press counts as handled.
	 */
	@Override
	public boolean handleBackPressed() {
		Bundle args = getArguments();
		int pop_animation = args.getInt(ARGS_POP_ANIMATION);
		env.act().page_pop(pop_animation);
		return true;
	}

	// Views
	EditText etMailAddress;
	EditText etPassword;
	CheckBox cbSaveMailAddress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// layout
		return inflater.inflate(R.layout.v6_frag_login_form, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// get arguments
		Bundle args = getArguments();
		int pop_animation = args.getInt(ARGS_POP_ANIMATION);

		V6Styler.updateHeaderClose(env, view, true, "ログイン", pop_animation);


		etMailAddress = (EditText) view.findViewById(R.id.etMailAddress);
		etPassword = (EditText) view.findViewById(R.id.etPassword);
		cbSaveMailAddress = (CheckBox) view.findViewById(R.id.cbSaveMailAddress);


		view.findViewById(R.id.btnLogin).setOnClickListener(this);
		view.findViewById(R.id.btnForgotPassword).setOnClickListener(this);

		// Prefills only on first creation, because after re-creation the fields restore their own
		// state and overwriting them here would discard the user's edits.
		if (savedInstanceState == null) {
			String last_login_mail_address = env.getSolvolor().pref().getString("last_login_mail_address", null);
			// A missing or empty saved address leaves the box unchecked, so a later successful
			// login removes the preference unless the user ticks it.
			if (TextUtils.isEmpty(last_login_mail_address)) {
				cbSaveMailAddress.setChecked(false);
			} else {
				cbSaveMailAddress.setChecked(true);
				etMailAddress.setText(last_login_mail_address.trim());
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		trackState("login");
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btnForgotPassword) {
			String url = env.getMeta().getURL(51) + "/rg/member/remind/password_page/";
			env.act().open_browser(url);
		} else if (id == R.id.btnLogin) {
			login();
		}
	}

	private void login() {
		// hide keyboard
		InputMethodManager im = (InputMethodManager) env.act().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before the progress dialog appears, so it does not stay over the
		// dialogs that follow.
		im.hideSoftInputFromWindow(etMailAddress.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		// get text
		final String mail_address = etMailAddress.getText().toString().trim();
		final String password = etPassword.getText().toString().trim();

		// Created before startLogin so the callbacks can capture and dismiss it, but shown only at
		// the end, once the canceller its cancel listener needs exists.
		final ProgressDialog progress = new ProgressDialog(env.act());
		final LoginState.Canceller cancel_login = env.getSolvolor().getLoginState().startLogin(
				mail_address,
				password,
				new LoginState.LoginUICallback() {
					@Override
					public void onError(final LoginAPIResponse response) {
						progress.dismiss();

						AlertDialog.Builder acl = new AlertDialog.Builder(env.act());
						acl.setTitle("ログイン失敗");
						acl.setMessage(response.error_message);
						acl.setNegativeButton("閉じる",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// nop
							}
						});
						acl.setCancelable(true);

						Button btn = new Button(env.act());
						// The link button is attached only when there is both a label and a
						// non-empty URL; otherwise the Button is still built and given a listener
						// but never placed in the dialog.
						if (response.button_string != null && response.url != null && response.url.length() > 0) {
							log.d("set button!");
							btn.setText(response.button_string);
			                int p = env.dp2px_int(8);
							btn.setPadding(p,p,p,p);
							acl.setView(btn);
						}

						// The dialog is created before the button's listener is set, so the
						// listener can dismiss this exact dialog after opening the URL.
						final Dialog alert = acl.create();

						btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								env.act().open_browser(response.url);
								alert.dismiss();
							}
						});

						env.show_dialog(alert);
					}

					@Override
					public void onComplete(final LoginAPIResponse response) {
						// update ui
						progress.dismiss();

						env.act().trackLogin(mail_address);

						// update pref items for login
						//  - save solvolor ID ( if checked )
						SharedPreferences.Editor pe = env.getSolvolor().pref().edit();
						// Clears these keys on every successful login, in the same editor as the
						// address update below.
						pe.remove("areafree_disclaimer_shown");
						{
							pe.remove("suppress_login_ok_warning");
						}

						// The checkbox decides whether the address is stored for the next prefill
						// or removed from the preferences.
						if (cbSaveMailAddress.isChecked()) {
							pe.putString("last_login_mail_address", mail_address).commit();
						}else {
							pe.remove("last_login_mail_address").commit();
						}
						pe.commit();

						// The warnings run one after another, each starting from the previous
						// one's callback; the account is set and the area check restarted only
						// inside the last callback.
						UnpaidWarning.showUnpaidWarning(
						        env.act(),
								mail_address,
								response,
								new UnpaidWarning.Callback() {
									@Override
									public void onComplete() {
										UnpaidWarning.showAreafreeDisclaimer(
												env.act(),
												false,
												new UnpaidWarning.Callback() {
													@Override
													public void onComplete() {
														// UnpaidWarning, AreafreeDisclaimer both done.
														// so, notify solvolor login status.
														env.getSolvolor().setLoginAccount(response);
														env.restartAreaCheck();
													}
												});
									}
								});
					}

					@Override
					public void onCancelled() {
						progress.dismiss();
						env.show_toast(true, "ログイン処理はキャンセルされました");
					}
				});

		// show progress dialog.
		progress.setMessage("ログイン処理中です");
		progress.setIndeterminate(false);
        // Making the dialog cancellable is what lets the user abort: the cancel listener forwards
        // the cancel to the login through cancel_login.
        progress.setCancelable(true);
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel_login.cancel();
			}
		});
		progress.show();
	}
}
