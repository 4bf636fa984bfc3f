/*
 * Runs the startup screen that plays a splash animation and drives the area check until the
 * controller reports completion, turning each state into on-screen text or a dialog. areaCheckTask
 * is the hub: lifecycle callbacks, controller events and the dismissal of any dialog shown through
 * showDialog all re-post it on delegate.handler, so the check runs again after each user choice.
 * Dialog listeners find their activity through getDialogActivity and reach the fragment through
 * the activity's getAreaCheckFragment(). lastAreaCheckTime is shared between the task and those
 * listeners, and holds off a new dialog for two seconds after the last user action.
 */
package jp.solvolor.Player;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AlignmentSpan;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.obnotor.ObnoTorError;
import app.obnotor.ObnoTorInfo;
import app.obnotor.ObnoTorState;
import app.obnotor.FmApi;
import app.obnotor.Prefecture;

import app.feed.PolicyChecker;
import app.feed.SolvolorManager;
import app.feed.StatusCodeNames;

import app.meta.LocationFinder;
import app.meta.SolvolorMeta;

import app.web.AuthView;

import jp.solvolor.LibUtil.TextUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AreaCheckFragment extends BaseFragment implements
		View.OnClickListener {
	/**
	 * One run of splash frames that share a frame length; splashFrames plays these runs in order
	 * and then loops.
	 */
	static class SplashFrame {
		/**
		 * Drawable ids looked up by name, which are 0 when no drawable of that name exists.
		 */
		int[] frameIds;
		long frameDuration;
		long totalDuration;
	}

	/**
	 * Static fallback for getDialogActivity. It is set in onResume and cleared in onPause, so it
	 * is non-null only while some instance is resumed.
	 */
	static ActCustomSchema last_resumed_activity = null;

	View loadingView;
	View contentView;
	ImageView splashImage;
	TextView messageView;
	Button backButton;
	Button policyAgreeButton;
	AuthView authView;

	Bitmap splashBitmap;
	int splashSampleSize;

	ArrayList<SplashFrame> splashFrames;
	int imageWidth;

	/**
	 * Wall-clock start from System.currentTimeMillis(). splashAnimTask takes the elapsed time
	 * modulo splashTotalDuration, so after a pause the animation picks up at the phase the clock
	 * gives.
	 */
	long splashStartTime;
	long splashTotalDuration;
	long resumedAt;
	
	/**
	 * The most recent dialog passed to showDialog. The update dialog's button handlers dismiss
	 * this dialog directly.
	 */
	Dialog lastDialog;

	/**
	 * Set once location is found enabled, and saved in the instance state so a recreated fragment
	 * does not check again.
	 */
	boolean providerChecked = false;
	/**
	 * Sizes the splash image and the content padding from the content view's measured size, then
	 * starts the animation.
	 */
	final Runnable imageLayoutTask = new Runnable() {
		@Override
		public void run() {
			delegate.handler.removeCallbacks(this);

			final int w = contentView.getWidth();
			final int h = contentView.getHeight();

			// Before layout the view reports zero size, so the task polls every 33 ms until both
			// sides reach 16 pixels.
			if (w < 16 || h < 16) {
				delegate.handler.postDelayed(this, 33);
				return;
			}

			// Resize image view.
			imageWidth = (int) (w * 0.5668277f + 0.5f);
			// Example: with a width of 1080, imageWidth = (int)(612.17 + 0.5) = 612 and the height
			// = (int)(224.28 + 0.5) = 224.
			final int imgHeight = (int) (imageWidth * 0.36647728f + 0.5f);

			ViewGroup.LayoutParams lp = splashImage.getLayoutParams();
			lp.width = imageWidth;
			lp.height = imgHeight;
			splashImage.setLayoutParams(lp);

			// Calculate vertical padding of content view.
			final int selectedTop = (int) (h * 0.5656109f + 0.5f - imgHeight * 0.8449612f);

			// Set vertical padding
			final int pageMargin = delegate.dipToPixels(15.5f);
			// Example: with a height of 1920 and an image height of 224, the top padding is
			// (int)(1086.47 − 189.27) = 897.
			contentView.setPadding(0, selectedTop, 0, pageMargin);

			// imageWidth is now positive, which splashAnimTask needs before it draws anything.
			runSplashAnimation();
		}
	};

	/**
	 * Set the first time checkLowMemory measures memory, so the memory warning can appear at most
	 * once per instance.
	 */
	boolean memoryWarned;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the flag written in onSaveInstanceState.
		if (savedInstanceState != null) {
			providerChecked = savedInstanceState.getBoolean(
					"provider_checked", providerChecked);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(LayoutIds.G, container, false);
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		authView.destroy();
		authView = null;
		
		// The back button is also cleared of its listener elsewhere; onDestroy releases the auth
		// view's web content first.
		detachView(backButton);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Unregisters from the same controller that onViewCreated registered with, so events stop
		// re-posting the check once the view is gone.
		if (delegate.getController() != null) {
			delegate.getController().removeListener(progressListener);
		}
	}

	@Override
	public void onPause() {
		last_resumed_activity = null;
		
		// Stops the frame loop and recycles the current bitmap. areaCheckTask is also removed so
		// that no dialog opens while the fragment is paused.
		clearSplash();
		delegate.handler.removeCallbacks(areaCheckTask);

		super.onPause();
	}

	@Override
	public void onResume() {
		last_resumed_activity = (ActCustomSchema) getActivity();
		resumedAt = SystemClock.elapsedRealtime();

		super.onResume();
		// The check is re-posted rather than run inline, so it runs after the resume finishes and
		// isResumed() returns true.
		delegate.handler.post(areaCheckTask);
		runSplashAnimation();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("provider_checked", providerChecked);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		if (delegate.getActivity() == null) {
			return;
		}

		// Builds the frame table before the views are bound; splashAnimTask still waits for
		// imageWidth from imageLayoutTask.
		buildSplashFrames();

		setKeepScreenOn(true);

		backButton = (Button) view.findViewById(ViewIds.a);
		messageView = (TextView) view.findViewById(ViewIds.b);
		splashImage = (ImageView) view.findViewById(ViewIds.V1);
		contentView = view.findViewById(ViewIds.f2);
		loadingView = view.findViewById(ViewIds.g2);
		policyAgreeButton = (Button) view.findViewById(ViewIds.v0);
		// Holds the policy page. areaCheckTask shows it by calling loadUrl while agreement is
		// still missing.
		authView = new AuthView(delegate.getActivity().host, delegate.getController(), delegate.getConfig(), true, view.findViewById(ViewIds.a4), "利用許諾", new AuthView.AuthCallback() {
			@Override
			public void onOpenUrl(String link) {
				delegate.getActivity().openUrl(link);
			}

			@Override
			public void onPageLoaded(String message) {
			}

			@Override
			public void onClosed() {
			}
		});

		// Starts hidden; showMessageView later shows it only while the recorder is playing.
		backButton.setVisibility(View.INVISIBLE);
		backButton.setOnClickListener(this);
		policyAgreeButton.setOnClickListener(this);
		
		// If logging fails, the exception also skips addListener, and controller events will then
		// not re-post the check.
		try {
			delegate.getActivity().logDeviceInfo();
			delegate.getController().addListener(progressListener);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Runs the layout pass straight away. If the view has not been measured yet, it re-posts
		// itself.
		imageLayoutTask.run();
	}

	/**
	 * Every controller event, whatever its code, only posts a new area check.
	 */
	final StatusCodeNames progressListener = new StatusCodeNames() {
		@Override
		public void onEvent(int code) {
			delegate.handler.post(areaCheckTask);
		}
	};

	public static AreaCheckFragment newInstance() {
		return new AreaCheckFragment();
	}

	private void clearSplash() {
		delegate.handler.removeCallbacks(splashAnimTask);

		if (splashImage != null) {
			splashImage.setImageDrawable(null);
		}

		if (splashBitmap != null) {
			splashBitmap.recycle();
			splashBitmap = null;
			splashSampleSize = 0;
		}
	}

	private void runSplashAnimation() {
		splashAnimTask.run();
	}

	/**
	 * Finds an activity for a dialog callback in this order: the fragment's activity, the owner of
	 * lastDialog, the owner of the given dialog, and the static last_resumed_activity. It returns
	 * null when all of them are missing.
	 */
	private ActCustomSchema getDialogActivity(DialogInterface dialog) {
		Activity a = getActivity();
		if (a != null) {
			return (ActCustomSchema) a;
		}

		log.warn("getDialogActivity: Fragment.getActivity() returns null.");

		if (lastDialog == null) {
			log.warn("getDialogActivity: last_dialog is null.");
		} else {
			a = lastDialog.getOwnerActivity();
			if (a != null) {
				return (ActCustomSchema) a;
			}

			log.warn("getDialogActivity: Dialog.getOwnerActivity() returns null.");
		}

		if (dialog == lastDialog || dialog instanceof Dialog) {
			Dialog dlg = (Dialog) dialog;
			a = dlg.getOwnerActivity();
			if (a != null) {
				return (ActCustomSchema) a;
			}

			log.warn("getDialogActivity: getOwnerActivity() returns null. (2)");
		} else {
			log.info("getDialogActivity: DialogInterface is not Dialog.");
		}

		if (last_resumed_activity == null) {
			log.info("getDialogActivity: last_resumed_activity is null.");
		} else {
			a = last_resumed_activity;
			return (ActCustomSchema) a;
		}
		
		return null;
	}

	/**
	 * Builds the store listing address from the running package name; the update button uses it.
	 */
	public static String getStoreUrl(Context context) {
		return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
	}

	/**
	 * Decodes a drawable at a power-of-two sample size that keeps its width at or above
	 * displayWidth. It returns null when the bounds are unreadable or decoding throws.
	 */
	public static Bitmap decodeSampledBitmap(Resources res, int resId,
			int displayWidth) {
		Bitmap bitmap = null;

		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = true;
			options.inJustDecodeBounds = true;
			options.inScaled = false;
			options.inSampleSize = 1;
			// With inJustDecodeBounds set, this call only fills outWidth and outHeight, and it
			// allocates no pixels.
			BitmapFactory.decodeResource(res, resId, options);

			int w = options.outWidth;
			int h = options.outHeight;
			if (w <= 0 || h <= 0) {
				return null;
			}

			int ratio = 0;
			// Example: a source width of 2000 and a displayWidth of 612 halve once to 1000 and
			// stop, since 500 < 612, so inSampleSize is 2.
			while (w / 2 >= displayWidth) {
				w /= 2;
				ratio++;
			}

			options.inJustDecodeBounds = false;
			options.inSampleSize = 1 << ratio;
			bitmap = BitmapFactory.decodeResource(res, resId,
					options);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Matches "msg:" only at the start of the text; the auth1 error branch strips this prefix and
	 * switches to the update dialog.
	 */
	final Pattern authErrorPattern = Pattern.compile("\\Amsg:");

	long lastAreaCheckTime = 0;
	/**
	 * One pass of the startup state machine. Each branch either returns or re-posts itself, and
	 * removeCallbacks at the top keeps at most one pass queued.
	 */
	final Runnable areaCheckTask = new Runnable() {
		@Override
		public void run() {
			delegate.handler.removeCallbacks(areaCheckTask);

			SolvolorManager solvolorManager = delegate.getController();

			if (delegate.getActivity() == null || solvolorManager == null) {
				return;
			}

			if (delegate.isActivityGone()) {
				log.info("progress_checker: isActivityFinishing is true");
				// Abort.
				return;
			}

			if (solvolorManager.isRefreshRequested()) {
				log.info("progress_checker: isExitMode is true");
				// Do nothing.
				return;
			}
			
			// Another dialog already owns the screen, so the task checks again in a second instead
			// of stacking a second dialog.
			if (delegate.getActivity().isDialogShowing()) {
				// リトライ遅延
				delegate.handler.postDelayed(areaCheckTask, 1000);
				return;
			}

			PolicyChecker checker = solvolorManager.getApp().policyChecker;
			// With no policy information yet, every panel is hidden. A controller event or a later
			// post runs the task again.
			if (checker == null || checker.policyState == 0) {
				contentView.setVisibility(View.GONE);
				loadingView.setVisibility(View.GONE);
				authView.hide();
				return;
			}

			// policyState 1 shows a dialog whose only button exits the app. When an FM provider
			// exists, the dialog gets the extra FM link.
			if (checker.policyState == 1) {
				contentView.setVisibility(View.GONE);
				loadingView.setVisibility(View.GONE);
				authView.hide();
				
				AlertDialog dialog = new AlertDialog.Builder(
						delegate.getActivity())
						.setMessage("通信状態が悪いようです。しばらく時間をおいてアプリを再起動してください")
						.setNegativeButton("終了", cancelClickListener)
						.create();
				dialog.setCanceledOnTouchOutside(false);
				if (FmApi.hasFmProvider(getContext())) {
					applyMessageLink(dialog, "通信状態が悪いようです。しばらく時間をおいてアプリを再起動してください");
				}
				showDialog(dialog, dialogCancelListener);
				return;
			}

			// Until the user agrees, the loading view shows and the policy page loads once; the
			// agree button's onClick runs this task again.
			if (!checker.agreeState) {
				contentView.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);
				if (!authView.started) {
					authView.loadUrl(checker.policyUrl);
				}
				return;
			}

			contentView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);

			// The activity calls below may start their own flows. When they return true, this pass
			// stops, and a later event or resume re-posts it.
			if (delegate.getActivity().startUpAudienceOne()) {
				return;
			}

			boolean permissionRequested = delegate.getActivity().checkAppPermissionAndStart();
			if (permissionRequested) return;

			// Ask the user to turn on location if it is disabled.
			if (!providerChecked) {
				if (!LocationFinder.isLocationEnabled(delegate.appContext)) {
					if (!isResumed()) {
						log.info("location provider not enabled. screen not resumed.");
						return;
					}
					log.info("create provider error dialog!");

					final AlertDialog dialog = new AlertDialog.Builder(delegate.getActivity())
							.setMessage(
									"ラジコは、あなたの今いるエリア内の放送局が聴けるサービスです。\n"
											+ "ラジコを利用するには、位置情報が必要です。\n\n"
											+ "下記から位置情報の設定をONにしてください。")
							.setNegativeButton("キャンセル", cancelClickListener)
							.setPositiveButton("設定", settingsClickListener)
							.create();
					dialog.setCanceledOnTouchOutside(false);
					showDialog(dialog, dialogCancelListener);
					return;
				}
				providerChecked = true;
			}

			// A reconnect that was in progress is released only while this screen is in the
			// foreground.
			if (isResumed() && solvolorManager.isReconnecting()) {
				solvolorManager.setBusy(false);
				solvolorManager.setEnabled(true);
			}

			ObnoTorInfo authInfo = solvolorManager.getDataStore();
			// No auth data yet, so the task polls every 500 ms.
			if (authInfo == null) {
				log.info("progress_checker: getObnoTorResult is null");
				delegate.handler.postDelayed(areaCheckTask, 500);
				return;
			}

			// Locks authInfo so that state, error and progress are read as one consistent
			// snapshot.
			synchronized (authInfo) {
				SolvolorMeta meta = delegate.getConfig();
				ObnoTorState state = authInfo.getState();
				ObnoTorError error = authInfo.getError();
				String progressMessage = authInfo.getProgress();

				if (state == ObnoTorState.Complete) {
					setKeepScreenOn(false);
					
					// On completion the screen-on flag is cleared, and the next page is dispatched
					// only if the activity is resumed.
					if (delegate.getActivity().isDialogShowing()) {
						delegate.getActivity().stopTimers();
					}
					if (delegate.getActivity().isResumed) {
						delegate.getActivity().dispatchPage("area check complete");
					}
				} else {
					// When the warning dialog is shown, this returns true; the task waits a
					// second, and the dialog's dismissal posts it again.
					if (checkLowMemory()) {
						log.info("progress_checker: showing memory warning.");
						delegate.handler.postDelayed(areaCheckTask, 1000);
						return;
					}

					if (state != ObnoTorState.Progress) {
						log.info("checkObnoTor %s %s", state, meta.formatPath(state
								.getMessageResId(delegate.appContext)));
					}

					showMessageView();

					// Joins the state, error and progress texts that are non-empty with newlines;
					// for example, state "A", no error and progress "B" give "A\nB".
					StringBuilder message = new StringBuilder();

					String stateMessage = meta.formatPath(state.getMessageResId(delegate.appContext));
					if (stateMessage != null && stateMessage.length() > 0) {
						message.append(stateMessage);
					}

					String errorMessage = meta.formatPath(error.getMessageResId(delegate.appContext));
					if (errorMessage != null && errorMessage.length() > 0) {
						if (message.length() > 0) {
							message.append("\n");
						}
						message.append(errorMessage);
					}

					if (progressMessage != null
							&& progressMessage.length() > 0) {
						if (message.length() > 0) {
							message.append("\n");
						}
						message.append(progressMessage);
					}

					messageView.setText(message.toString());

					if (state == ObnoTorState.Progress) {
						setKeepScreenOn(true);
						// This exact progress text triggers the update dialog, described by the
						// updateInfo JSON from the update checker.
						if ("アップデート情報があります".equals(progressMessage)) {
							long now = SystemClock.elapsedRealtime();
							// A user action within the last 2000 ms delays the dialog by a second,
							// so it does not reappear the moment the user closes it.
							if (now - lastAreaCheckTime < 2000) {
								// 2秒以内の場合はリトライ遅延
								delegate.handler.postDelayed(areaCheckTask, 1000);
								return;
							}
							lastAreaCheckTime = SystemClock.elapsedRealtime();
							
							JSONObject message_on = ((SolvolorMeta) solvolorManager.getTimeFormatter()).updateChecker.updateInfo;
							
							// Decides what cancelling does: with allow_start, updateResult is set
							// to 2 and startup goes on; without it, updateResult is set to 1 and
							// the app exits.
							final boolean allowStart = message_on.optBoolean("allow_start");
							
							final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									ActCustomSchema act = getDialogActivity(dialog);
									if (act != null) {
										AreaCheckFragment areaCheckFragment = act.getAreaCheckFragment();
										if (areaCheckFragment != null) {
											areaCheckFragment.lastAreaCheckTime = SystemClock.elapsedRealtime();
										}
										
										if (allowStart) {
											((SolvolorMeta) act.solvolorManager.getTimeFormatter()).updateChecker.updateResult.set(2);
										} else {
											((SolvolorMeta) act.solvolorManager.getTimeFormatter()).updateChecker.updateResult.set(1);
											act.exitApp("update is cancelled and allow_start is false");
										}
									}
									dialog.dismiss();
								}
							};

							// bl holds button labels and bo holds their listeners at the same
							// index, so the two lists always have equal length.
							ArrayList<String> bl= new ArrayList<String>();
							ArrayList<View.OnClickListener> bo = new ArrayList<View.OnClickListener>();

							String ok_button_text = TextUtil.getText(message_on,"ok_button_text");
							final String ok_button_link = TextUtil.getText(message_on,"ok_button_link");
							// The OK button is added only when both its text and its link are
							// present. Clicking it stores result 1, opens the link and exits.
							if(!TextUtils.isEmpty(ok_button_text) && !TextUtils.isEmpty(ok_button_link) ){
								bl.add(ok_button_text);
								View.OnClickListener ok_button_listener = new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										ActCustomSchema act = getDialogActivity(lastDialog);
										if (act != null) {
											((SolvolorMeta) act.solvolorManager.getTimeFormatter()).updateChecker.updateResult.set(1);
											act.openUrl(ok_button_link);
											act.exitApp("update ok link open");
										}
										lastDialog.dismiss();
										lastAreaCheckTime = SystemClock.elapsedRealtime();
									}
								};
								bo.add(ok_button_listener);
							}

							String cancel_button_text = TextUtil.getText(message_on, "cancel_button_text");
							if(!TextUtils.isEmpty(cancel_button_text)){
								bl.add(cancel_button_text);
								// Cancel runs the same path as a back-key cancel of lastDialog.
								View.OnClickListener cancel_button_listener = new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										cancelListener.onCancel(lastDialog);
									}
								};
								bo.add(cancel_button_listener);
							}

							View rootView = delegate.getActivity().getLayoutInflater().inflate(LayoutIds.l, null, false);

							Button[] dialogButton = new Button[]{
									(Button) rootView.findViewById(ViewIds.h),
									(Button) rootView.findViewById(ViewIds.i),
							};

							// Fills the layout's two buttons in list order, and the next loop
							// hides the slots left empty. With only a cancel text, the first
							// button shows cancel and the second is hidden.
							for(int i = 0, b = 0; i < bl.size(); i++, b++) {
								Button btn = dialogButton[b];
								btn.setText(bl.get(i));
								btn.setOnClickListener(bo.get(i));
							}

							for(int j = bl.size(); j < 2; j++) {
								Button btn = dialogButton[j];
								btn.setVisibility(View.GONE);
							}

							AlertDialog alert = new AlertDialog.Builder(delegate.getActivity())
									.setTitle(TextUtil.getTextOr(message_on, "title", ""))
									.setMessage(TextUtil.getTextOr(message_on, "message", ""))
									.setView(rootView)
									.create();
							alert.setCanceledOnTouchOutside(false);
							showDialog(alert, cancelListener);
						}
					}
					else if (state == ObnoTorState.MultiArea) {
						setKeepScreenOn(true);

						// The dialog lists area names in record order, so the index `which` maps
						// straight back to the same Prefecture.
						final ArrayList<Prefecture> areas = solvolorManager.getAreaRecord();
						final int count = areas.size();
						final String[] items = new String[count];
						for (int i = 0; i < count; i++) {
							items[i] = areas.get(i).name;
						}

						AlertDialog dialog = new AlertDialog.Builder(
								delegate.getActivity())
								.setTitle("地域を選択してください")
								.setItems(items,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												if (delegate.getController() != null
														&& which >= 0
														&& which <= count) {
													delegate.getController()
															.selectArea(
																	areas.get(
																			which)
																			.id);
												}
											}
										}).create();
						showDialog(dialog, dialogCancelListener);
					}
					else {
						// Show error message.
						String errorMessage2 = meta.formatPath(error.getMessageResId(delegate.appContext));
						// An error state with no message text shows nothing and is not re-posted;
						// a controller event has to run the task again.
						if (TextUtils.isEmpty(errorMessage2)) {
							return;
						}

						setKeepScreenOn(false);
						hideViews();
						if (!isResumed()) {
							return;
						}

						// Same two-second hold-off as the update dialog, since dismissing the
						// previous dialog has just posted this task.
						long now = SystemClock.elapsedRealtime();
						if (now - lastAreaCheckTime < 2000) {
							// リトライ遅延
							delegate.handler.postDelayed(areaCheckTask, 1000);
							return;
						}

						boolean isUpdate = false;
						// An auth1 error text that begins with "msg:" becomes an update prompt
						// showing the rest of the text; for example, "msg:Please update" shows
						// "Please update".
						if (error == ObnoTorError.Auth1AuthError) {
							// バージョンチェック判定
							String temp = authInfo.getAuth1Error();
							if (temp != null && temp.length() > 0) {
								Matcher m = authErrorPattern.matcher(temp);
								if (m.find()) {
									errorMessage2 = m.replaceFirst("");
									isUpdate = true;
								}
							}
						}
						else if (error == ObnoTorError.MissingWirelessNetwork) {
							errorMessage2 = "ラジコは、あなたの今いるエリア内の放送局が聴けるサービスです。\n"
									+ "\n"
									+ "ラジコを利用するには位置情報が必要です。\n"
									+ "\n"
									+ "位置情報が取得できなかったので、再度、やり直すか、下記から設定をしてください。\n"
									+ "※天候や場所によっては、位置情報が取得できない事があります。";
						}

						AlertDialog.Builder dialog = new AlertDialog.Builder(delegate.getActivity()).setMessage(errorMessage2).setCancelable(false);

						// For ordinary errors, "settings" opens the area dialog, "retry" restarts
						// the check with the controller busy, and the negative button exits.
						if (!isUpdate) {
							dialog.setPositiveButton("設定", updateClickListener);
							dialog.setNeutralButton("やり直す", postponeClickListener);
							dialog.setNegativeButton(getString(StringIds.p), cancelClickListener);
						} else {
							dialog.setPositiveButton("アップデート", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The store is opened from the dialog's activity with
									// NEW_TASK. After that the app exits through
									// cancelClickListener in every case.
									Context context = getDialogActivity(dialog);
									if (context != null) {
										try {
											String url = getStoreUrl(delegate.appContext);
											Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
											i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											context.startActivity(i);
										} catch (Throwable e) {
											e.printStackTrace();
										}
									}
									cancelClickListener.onClick(dialog, 0);
								}
							});
							dialog.setNegativeButton(getString(StringIds.q), cancelClickListener);
						}
						final AlertDialog alertDlg = dialog.create();

						if (FmApi.hasFmProvider(getContext())) {
							applyMessageLink(alertDlg, errorMessage2);
						}

						showDialog(alertDlg, dialogCancelListener);
					}
				}
			}
		}
	};

	/**
	 * Shows the frame for the current point in the looping timeline, then schedules itself for the
	 * moment that frame ends.
	 */
	final Runnable splashAnimTask = new Runnable() {
		@Override
		public void run() {
			delegate.handler.removeCallbacks(splashAnimTask);
			if (imageWidth <= 0) {
				return;
			}
			if (delegate.getActivity() == null) {
				return;
			}

			long time = System.currentTimeMillis() - splashStartTime;
			time = time % splashTotalDuration;
			if (time < 0) {
				time = 0;
			}

			// Skips whole runs until the remaining time falls inside one. Example: 1000 ms into
			// the cycle goes past the first run (858) and lands 142 ms into the second.
			for (final SplashFrame frame : splashFrames) {
				if (time >= frame.totalDuration) {
					time -= frame.totalDuration;
					continue;
				}

				int pos = (int)(time / frame.frameDuration);
				int frameId = frame.frameIds[pos];
				// Milliseconds until the current frame ends. Example: in a run of 103 frames of 33
				// ms at time 100, pos is 3 and the delay is 3399 − 100 − 99×33 = 32.
				long delay = frame.totalDuration - time - (frame.frameIds.length - pos - 1) * frame.frameDuration;

				// An id of 0 leaves the previous bitmap on screen. Otherwise the old bitmap is
				// detached and recycled before the next one is decoded.
				if (frameId != 0) {
					if (splashImage != null) {
						splashImage.setImageDrawable(null);
					}

					if (splashBitmap != null) {
						splashBitmap.recycle();
						splashBitmap = null;
						splashSampleSize = 0;
					}
					splashBitmap = decodeSampledBitmap(getResources(), frameId, imageWidth);
					if (splashBitmap != null) {
						splashSampleSize = 0;
						splashImage.setImageBitmap(splashBitmap);
					}
				}

				// The delay is clamped between 10 ms and the run length, so the loop never spins
				// or stalls.
				delegate.handler.postDelayed(splashAnimTask,
						Math.max(10, Math.min(delay, frame.totalDuration)));

				break;
			}
		}
	};

	/**
	 * Every dismissal of a dialog from showDialog goes through here and posts a new check 333 ms
	 * later, on whatever fragment the activity holds now.
	 */
	final DialogInterface.OnClickListener retryClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ActCustomSchema act = getDialogActivity(dialog);
			if (act != null) {
				AreaCheckFragment fragment = act.getAreaCheckFragment();
				if (fragment != null) {
					try {
						fragment.delegate.handler.postDelayed(
								fragment.areaCheckTask, 333);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Exits the app, then stamps lastAreaCheckTime so the pass posted by the dismissal does not
	 * reopen a dialog straight away.
	 */
	final DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ActCustomSchema act = getDialogActivity(dialog);
			if (act != null) {
				act.exitApp("area check cancelled by user action");
				AreaCheckFragment fragment = act.getAreaCheckFragment();
				if (fragment != null) {
					fragment.lastAreaCheckTime = SystemClock.elapsedRealtime();
				}
			}
		}
	};

	final DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			cancelClickListener.onClick(dialog, 0);
		}
	};

	/**
	 * Stamps the hold-off time and opens the system location settings. The dismissal then re-posts
	 * the check, which prompts again if location is still off.
	 */
	final DialogInterface.OnClickListener settingsClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ActCustomSchema act = getDialogActivity(dialog);
			if (act != null) {
				AreaCheckFragment fragment = act.getAreaCheckFragment();
				if (fragment != null) {
					fragment.lastAreaCheckTime = SystemClock.elapsedRealtime();
				}
				LocationFinder.openLocationSettings(act);
			}
		}
	};

	final DialogInterface.OnClickListener updateClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ActCustomSchema act = getDialogActivity(dialog);
			if (act != null) {
				AreaCheckFragment fragment = act.getAreaCheckFragment();
				if (fragment != null) {
					fragment.showAuthDialog();
				}
			}
		}
	};

	final DialogInterface.OnClickListener postponeClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ActCustomSchema act = getDialogActivity(dialog);
			if (act != null) {
				AreaCheckFragment fragment = act.getAreaCheckFragment();
				if (fragment != null) {
					fragment.restartProgressCheck();
				}
			}
		}
	};

	/**
	 * Adds one run for the drawables numbered start up to end − 1 by name. Example:
	 * addSplashFrames(27, 130, 33) gives 103 frames and 3399 ms.
	 */
	void addSplashFrames(int start, int end, long frameDuration) {
		Context context = getActivity();
		if (context == null) {
			return;
		}

		final int frameCount = end - start;
		final SplashFrame frame = new SplashFrame();
		frame.frameIds = new int[frameCount];
		frame.frameDuration = frameDuration;
		frame.totalDuration = frameDuration * frameCount;

		final Resources res = context.getResources();
		final String packageName = context.getPackageName();
		for (int i = 0; i < frameCount; i++) {
			frame.frameIds[i] = res.getIdentifier(String.format("splash_%03d", start + i), "drawable", packageName);
		}

		splashFrames.add(frame);
		splashTotalDuration += frame.totalDuration;
	}

	/**
	 * Shows a continue-or-exit warning when the system flags low memory or less than 16 MB is
	 * available. Example: 12,582,912 bytes free is 12.00 MB, so the warning shows.
	 */
	boolean checkLowMemory () {
		if (memoryWarned) return false;
		if (delegate.getActivity() == null || delegate.getActivity().isDialogShowing()) {
			return false;
		}

		// Set before the measurement, so a missing ActivityManager or a healthy reading also uses
		// up the single check.
		memoryWarned = true;

		ActivityManager.MemoryInfo mem_info = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) delegate.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager == null) {
			return false;
		}
		activityManager.getMemoryInfo(mem_info);
		float avail = mem_info.availMem / 1024f / 1024f;

		if (mem_info.lowMemory || avail < 16f) {
			// メモリ不足
			AlertDialog dialog = new AlertDialog.Builder(
					delegate.getActivity()).setTitle(String.format("利用可能メモリ\n%.2fMB", avail))
					.setMessage("メモリが少ないため安定した再生は行えませんが、続けますか？")
					.setCancelable(false)
					.setPositiveButton("OK", retryClickListener)
					.setNegativeButton("終了", cancelClickListener)
					.create();

			showDialog(dialog, dialogCancelListener);
			return true;
		}
		return false;
	}

	void hideViews() {
		if (messageView != null) {
			messageView.setVisibility(View.INVISIBLE);
		}
		if (backButton != null) {
			backButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Cycle total: 858 + 3399 + 726 + 3 × (858 + 1122) = 10923 ms, assuming the activity is
	 * present for every addSplashFrames call.
	 */
	void buildSplashFrames() {
		splashFrames = new ArrayList<SplashFrame>();
		splashTotalDuration = 0;

		addSplashFrames(26, 27, 858);
		addSplashFrames(27, 130, 33);
		addSplashFrames(130, 131, 726);
		for (int i = 0; i < 3; i++) {
			addSplashFrames(152, 178, 33);
			addSplashFrames(178, 179, 1122);
		}

		splashStartTime = System.currentTimeMillis();
	}

	@Override
	public boolean isAbnormalStateIgnored () {
		if (delegate.getActivity() == null) {
			return true;
		}
		delegate.getActivity().exitApp("back key on splash");
		return true;
	}

	void showAuthDialog() {
		if (delegate.getActivity() == null) {
			return;
		}
		// Stamps the hold-off time, so the check posted when the area dialog closes waits before
		// it shows another dialog.
		lastAreaCheckTime = SystemClock.elapsedRealtime();
		Dialog dialog = AreaOptionDialog.createAreaDialog(delegate.getActivity(), new AreaOptionDialog.AreaDialogCallback() {
			@Override
			public void onClose() {
			}
		});
		showDialog(dialog, dialogCancelListener);
	}

	void showMessageView() {
		backButton.setVisibility(delegate.getController() != null && delegate.getController().getRecorder().isPlaying() ? View.VISIBLE : View.INVISIBLE);
		messageView.setVisibility(View.VISIBLE);
	}

	void setKeepScreenOn (boolean on) {
		if (delegate.getActivity() == null) {
			return;
		}

		if (on) {
			delegate.getActivity().getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			delegate.getActivity().getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	} // setKeepScreenOn
	
	/**
	 * Records the dialog for getDialogActivity. It also attaches the dismiss hook that re-posts
	 * the area check, so every dialog shown here restarts the check when it closes.
	 */
	void showDialog(Dialog dialog, DialogInterface.OnCancelListener cancelListener) {
		lastDialog = dialog;

		if (cancelListener != null) {
			dialog.setOnCancelListener(cancelListener);
		}
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				retryClickListener.onClick(dialog, 0);
			}
		});
		delegate.showDialog(dialog);
	}

	@Override
	public void onClick(View v) {
		if (delegate.getActivity() == null) {
			return;
		}

		int id = v.getId();
		if (id == ViewIds.a) {
			delegate.getActivity().onBackPressed();
		}
		else if (id == ViewIds.v0) {
			try {
				// Agreement updates the policy state, and the check runs inline so the next stage
				// shows at once. Any failure exits the app.
				delegate.getController().getApp().policyChecker.agree();
				areaCheckTask.run();
			} catch (Throwable e) {
				e.printStackTrace();
				log.warn(e.getClass().getSimpleName() + ":" + e.getMessage());
				delegate.getActivity().exitApp("btnPolicyAgree failed.");
			}
		}
	}

	/**
	 * Does nothing without a controller. Otherwise it marks the controller busy and posts a fresh
	 * pass, stamped so no dialog appears for two seconds.
	 */
	private void restartProgressCheck() {
		if (delegate.getController() != null) {
			lastAreaCheckTime = SystemClock.elapsedRealtime();
			delegate.getController().setBusy(true);
			delegate.handler.post(areaCheckTask);
		}
	}

	/**
	 * Leaves the area-check flow through a logout request and goes to the next page, in the same
	 * way as the Complete branch of areaCheckTask.
	 */
	private void startFmMode () {
		SolvolorManager manager = delegate.getController();
		if (manager == null) {
			return;
		}

		manager.requestLogout();
		setKeepScreenOn(false);

		if (delegate.getActivity().isDialogShowing()) {
			delegate.getActivity().stopTimers();
		}
		if (delegate.getActivity().isResumed) {
			delegate.getActivity().dispatchPage("startFmMode");
		}

	}

	/**
	 * Appends a clickable, opposite-aligned "FM" line under the message; clicking it starts FM
	 * mode on the activity's fragment and dismisses the dialog.
	 */
	private void applyMessageLink(final AlertDialog dialog, String message) {
		SpannableStringBuilder sb = new SpannableStringBuilder(message);
		sb.append("\n\n");
		int start = sb.length();
		sb.append("FM放送を聴く");
		int end = sb.length();
		sb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sb.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				ActCustomSchema act = getDialogActivity(dialog);
				if (act != null) {
					AreaCheckFragment fragment = act.getAreaCheckFragment();
					if (fragment != null) {
						fragment.startFmMode();
					}
				}
				dialog.dismiss();
			}
		}, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		dialog.setMessage(sb);
		// The message TextView can be looked up only after the dialog is shown, so the movement
		// method is set in a later handler turn, and failures are logged.
		delegate.handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					TextView msgView = (TextView) dialog.findViewById(android.R.id.message);
					msgView.setMovementMethod(LinkMovementMethod.getInstance());
				} catch (Throwable e) {
					log.error(e, "setMovementMethod failed.");
				}
			}
		});
	}

}
