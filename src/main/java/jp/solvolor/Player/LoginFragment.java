/*
 * Shows a login form, submits the trimmed email and password to the controller's login state, and
 * reacts to the result through an asynchronous callback. A cancellable progress dialog covers the
 * request, and cancelling it calls cancel() on the handle that login() returned. On success the
 * remembered email is saved or removed according to the checkbox, and two dialogs run in sequence
 * before the account is handed to the controller and the delegate is marked logged in. On failure
 * an alert shows the error and, when a URL is supplied, a button that opens it. The
 * "pop_animation" argument is read when the header is bound and again when the fragment pops
 * itself off the back stack.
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

import app.obnotor.LoginSessionInfo;
import app.feed.LoginSession;
import jp.solvolor.LibUtil.Logger;

public class LoginFragment extends BaseFragment implements View.OnClickListener {
    final static Logger log2 = new Logger("RkLoginF");

    /**
     * Both reads of "pop_animation" go through getArguments() without a null check, so instances
     * must be created through this method.
     */
    public static LoginFragment newInstance(int popAnimation) {
        final Bundle args = new Bundle();
        args.putInt("pop_animation",popAnimation);
        final LoginFragment f = new LoginFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Assigned in onViewCreated; doLogin and its success callback read them, so they are only
     * valid once the view exists.
     */
    EditText emailField,passwordField;
    CheckBox rememberCheckBox;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragmentLogin, container, false);
    }

    @Override
    public void onViewCreated(final View v, final Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        HeaderViews.bindHeader(delegate, v, true, "ログイン",getArguments().getInt("pop_animation"));
        emailField = (EditText) v.findViewById(ViewIds.etMailAddress);
        passwordField = (EditText) v.findViewById(ViewIds.etPassword);
        rememberCheckBox = v.findViewById(ViewIds.cbRememberMail);

        final View loginButton = v.findViewById(ViewIds.btnLogin);
        loginButton.setOnClickListener(this);


        v.findViewById(ViewIds.btnPasswordRemind).setOnClickListener(this);

        if (delegate.getController() != null && savedInstanceState == null) {
            final String email = delegate.getController().getCache().getString("last_login_mail_address", null);
            if (TextUtils.isEmpty(email)) {
                rememberCheckBox.setChecked(false);
            } else {
                rememberCheckBox.setChecked(true);
                emailField.setText(email.trim());
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // Clicks are ignored while the fragment has no activity, since both actions need it.
        final ActCustomSchema ctx = delegate.getActivity();
        if (ctx==null)
            return;
        final int id = v.getId();
        if (id == ViewIds.btnPasswordRemind) {
            final String url;
            // The reminder page is built by appending a fixed path to the URL that the config
            // returns for key 51, then opened through the activity.
            url = delegate.getConfig().getUrl(51) + "/rg/member/remind/password_page/";
            ctx.openUrl(url);
        } else if (id == ViewIds.btnLogin) {
            doLogin();
        }

    }

    private void doLogin() {
        if (delegate.getActivity() == null) {
            return;
        }
        //キーボードたたむ
        final InputMethodManager inputMethodManager=
                (InputMethodManager)delegate.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(emailField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        final String email = emailField.getText().toString().trim();
        final String password = passwordField.getText().toString().trim();
        // The progress dialog is created before login() so the callbacks can capture it. It is
        // configured and shown only after login() returns, because its cancel listener needs the
        // returned cancellable.
        final ProgressDialog pro = new ProgressDialog(delegate.getActivity());
        final LoginSession.Cancellable cancellable = delegate.getController().getLoginState().login(email, password,
                new LoginSession.AccountCallback() {
                    @Override
                    public void onCancel() {
                        pro.dismiss();
                        delegate.sendStatus(true, "ログイン処理はキャンセルされました");
                    }

                    @Override
                    public void onFailure(final LoginSessionInfo info) {
                        pro.dismiss();
                        // The progress dialog is dismissed before the activity check, so it closes
                        // even when no alert can be shown.
                        if (delegate.getActivity() == null) {
                            return;
                        }
                        final AlertDialog.Builder dialogBuilder
                                = new AlertDialog.Builder(delegate.getActivity());
                        dialogBuilder.setTitle("ログイン失敗");
                        dialogBuilder.setMessage(info.errorMessage);
                        dialogBuilder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {

                            }
                        });
                        dialogBuilder.setCancelable(true);

                        // The button is always created, but it becomes the dialog content only
                        // when buttonString is non-null and url is non-empty. Its click listener
                        // is attached after create() because it dismisses that dialog.
                        final Button btnSendWeb=new Button(delegate.getActivity());
                        if (info.buttonString!=null && info.url!=null && info.url.length()>0) {
                            log2.d("set button!");
                            btnSendWeb.setText(info.buttonString);
                            // 8 dp converted to pixels, applied as padding on all four sides.
                            final int pad = delegate.dipToPixels(8);
                            btnSendWeb.setPadding(pad,pad,pad,pad);

                            dialogBuilder.setView(btnSendWeb);
                        }

                        final Dialog dialog = dialogBuilder.create();
                        btnSendWeb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final ActCustomSchema ctx = delegate.getActivity();
                                if (ctx==null){
                                    return;
                                }
                                ctx.openUrl(info.url);
                                dialog.dismiss();
                            }
                        });

                        delegate.showDialog(dialog);

                    }

                    @Override
                    public void onSuccess(LoginSessionInfo info) {
                        pro.dismiss();

                        if (delegate.getActivity() == null) {
                            return;
                        }

                        ActCustomSchema act;

                        act = delegate.getActivity();
                        act.logLoginEvent(email);

                        SharedPreferences p=delegate.getController().getCache();
                        SharedPreferences.Editor editor = p.edit();
                        // These two keys are removed in the same editor as the remembered-email
                        // change, so they are all written together when it is committed.
                        editor.remove("areafree_disclaimer_shown").remove("suppress_login_ok_warning");
                        // This choice decides what onViewCreated finds under
                        // "last_login_mail_address" the next time the view is created with no
                        // saved state.
                        if (rememberCheckBox.isChecked()) {
                            editor.putString("last_login_mail_address", email).commit();
                        } else {
                            editor.remove("last_login_mail_address").commit();
                        }
                        editor.commit();

                        // The unpaid dialog completes first, then opens the login-ok dialog, whose
                        // completion applies the login. Each step rechecks the activity because
                        // the dialogs finish asynchronously and the fragment may have lost its
                        // activity by then.
                        DialogFactory.createUnpaidDialog(delegate.getActivity(), email, info, new DialogFactory.CompletionListener() {
                            @Override
                            public void onComplete() {
                                final ActCustomSchema act = delegate.getActivity();
                                if (act == null) {
                                    return;
                                }
                                DialogFactory.CompletionListener cl=new DialogFactory.CompletionListener() {
                                    @Override
                                    public void onComplete() {
                                        if (delegate.getActivity() == null) {
                                            return;
                                        }

                                        // The controller receives the account info before the
                                        // delegate is marked logged in.
                                        delegate.getController().loginWithAccount(info);
                                        delegate.markLoggedIn();
                                    }
                                };
                                DialogFactory.createLoginOkDialog(delegate.getActivity(), false, cl);
                            }
                        });
                    }
                });


        pro.setMessage("ログイン処理中です");
        pro.setIndeterminate(false);
        // A cancelable progress dialog can be dismissed by the user, and that fires the cancel
        // listener below, which cancels the pending login.
        pro.setCancelable(true);

        pro.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                cancellable.cancel();
            }
        });

        pro.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged on every resume, not just the first display.
        logEvent("login");
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Handles the abnormal state by popping itself with the same animation value it was created
     * with, and returns true. If there is no activity, it returns false and nothing is popped.
     */
    @Override
    public boolean isAbnormalStateIgnored() {
        if (delegate.getActivity() == null) {
            return false;
        }
        delegate.getActivity().popBackStack(getArguments().getInt("pop_animation"));
        return true;
    }
}
