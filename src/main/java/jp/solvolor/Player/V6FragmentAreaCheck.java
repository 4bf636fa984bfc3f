/*
 * Runs a startup screen that plays a frame-by-frame logo animation while a state machine,
 * progress_checker, moves through policy agreement, a one-time location provider check, starting
 * ObnoTor and handling its result. progress_checker is posted on the shared handler by solvolor
 * events, onResume, dialog dismissal and its own delayed retries, and each blocking case shows a
 * dialog through start_dialog. The dismiss listener that start_dialog attaches queues the checker
 * again, so closing any dialog leads to another pass. Dialog listeners find the live activity and
 * fragment through getDialogActivity, because the instance that built a dialog may no longer be
 * attached. last_option_sent holds back new option or error dialogs for two seconds after a user
 * choice.
 */
package jp.solvolor.Player;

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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.solvolor.LibBase.ObnoTorError;
import jp.solvolor.LibBase.ObnoTorResult;
import jp.solvolor.LibBase.ObnoTorState;
import jp.solvolor.LibBase.SolvolorArea;
import jp.solvolor.LibBase.SolvolorFmApi;
import jp.solvolor.LibClient.PolicyChecker;
import jp.solvolor.LibClient.SolvolorEventListener;
import jp.solvolor.LibClient.SolvolorManager;
import jp.solvolor.LibClient.ui_helper.WebViewWrapper;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.Player.common.LocationChecker;
import jp.solvolor.Player.common.SolvolorMeta1;

import org.json.JSONObject;

public class V6FragmentAreaCheck extends SolvolorFragmentBase implements View.OnClickListener {
    /**
     * Compile-time switch: when true, the logo loop runs one cycle instead of three, and DEBUG
     * follows it.
     */
    static final boolean ui_test = false;

    static final boolean DEBUG = ui_test;

    public static V6FragmentAreaCheck create() {
        return new V6FragmentAreaCheck();
    }

    @Override
    public boolean handleBackPressed() {
        // Back on this screen quits the app instead of popping a page, and returning true marks
        // the key as handled.
        env.act().exit_app("back key on splash");
        return true;
    }

    /**
     * Monotonic time of the latest onResume, taken from elapsedRealtime so wall-clock changes do
     * not affect it.
     */
    long time_resumed;

    /**
     * Static so that dialog listeners can still reach an activity after this fragment instance
     * detaches. It is set in onResume, cleared in onPause, and it is the last fallback in
     * getDialogActivity.
     */
    static ActCustomSchema last_resumed_activity;

    @Override
    public void onResume() {
        // The cast requires the host activity to be an ActCustomSchema, otherwise onResume throws
        // ClassCastException.
        last_resumed_activity = (ActCustomSchema) getActivity();
        time_resumed = SystemClock.elapsedRealtime();

        super.onResume();

        // The checker is posted rather than run, so its first pass happens after onResume returns.
        // startLogoAnimation reloads the current frame because onPause recycled the bitmap.
        env.handler.post(progress_checker);
        startLogoAnimation();
    }

    @Override
    public void onPause() {
        last_resumed_activity = null;

        // Stops the frame loop and recycles the bitmap. onResume rebuilds it from the current time
        // offset.
        endLogoAnimation();

        env.handler.removeCallbacks(progress_checker);
        super.onPause();
    }

    static class ViewHolder {
        TextView tvAreaName;
    }

    /**
     * Lists location_list by index, showing each entry's name. It reads the array directly, so the
     * array must be set before the adapter is attached to a list.
     */
    class AreaListAdapter extends BaseAdapter {

        final LayoutInflater layoutInflater =
                env.act().getLayoutInflater();

        @Override
        public int getCount() {
            return location_list.length;
        }

        @Override
        public Object getItem(int i) {
            return location_list[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            // A view is inflated and given a ViewHolder tag only when the list has no row to
            // recycle. Recycled rows reuse the cached TextView.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.lv_arealist, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.tvAreaName = view.findViewById(R.id.tvAreaName);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            LocationInfo li = location_list[position];
            viewHolder.tvAreaName.setText(li.name);

            return view;
        }
    }

    /**
     * Immutable coordinate-and-name entry shown by AreaListAdapter.
     */
    static class LocationInfo {
        final double lat;
        final double lng;
        public final String name;

        double getLatitude(){return lat;}
        double getLongitude(){return lng;}

        LocationInfo(double lat, double lng, String name) {
            this.lat = lat;
            this.lng = lng;
            this.name = name;
        }
    }
    LocationInfo[] location_list;
    AreaListAdapter adapter;

    Bitmap logo_bitmap;
    ImageView ivLogo;
    View llContentAreaCheck;
    View llContentPolicy;
    WebViewWrapper wvwPolicy;
    Button btnPolicyAgree;

    Button btnExit;

    TextView tvDesc;

    ListView lvAreaList;

    /**
     * Any event id just posts the checker. Because progress_checker removes its pending copies
     * first, a burst of events results in a single pass.
     */
    final SolvolorEventListener solvolor_listener = new SolvolorEventListener() {
        @Override
        public void onEvent(int eventId) {
            env.handler.post(progress_checker);
        }
    };

    /**
     * Once the location provider has been seen enabled, this flag is saved to the instance state,
     * so a recreated fragment does not ask again.
     */
    boolean provider_checked = false;
    static final String STATE_PROVIDER_CHECKED = "provider_checked";

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.ButtonExit) {
            env.act().onBackPressed();
        } else if (id == R.id.btnPolicyAgree) {
            try {
                // Records agreement, then runs the checker synchronously so the policy pane is
                // swapped for the area-check pane in the same click. Any failure ends the app.
                PolicyChecker policy_checker = env.getSolvolor().getBackground().policy_checker;
                policy_checker.performAgree();
                progress_checker.run();
            } catch (Throwable e) {
                e.printStackTrace();
                log.e(e.getClass().getSimpleName()+":"+e.getMessage());
                env.act().exit_app("btnPolicyAgree failed.");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState_) {
        super.onSaveInstanceState(outState_);

        final Bundle s = outState_;
        s.putBoolean(STATE_PROVIDER_CHECKED, provider_checked);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            final Bundle s = savedInstanceState;
            // The current field value is the default, which is false on a new instance.
            provider_checked = s.getBoolean(STATE_PROVIDER_CHECKED, provider_checked);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v6_frag_area_check, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Frames must exist before proc_size_detector starts the animation, because
        // proc_logo_anime walks frame_list and takes a modulo by duration_total.
        initAnimeFrames();

        // Keeps the display awake during the check. The Complete and error paths release it.
        setScreenOn(true);

        btnExit = view.findViewById(R.id.ButtonExit);
        tvDesc = view.findViewById(R.id.TextView00);
        ivLogo = view.findViewById(R.id.ivLogo);
        llContentAreaCheck = view.findViewById(R.id.llContentAreaCheck);
        llContentPolicy = view.findViewById(R.id.llContentPolicy);
        btnPolicyAgree = view.findViewById(R.id.btnPolicyAgree);
        // Hosts the policy page. Link taps open the external browser through the activity, while
        // title updates and close requests are ignored.
        wvwPolicy = new WebViewWrapper(
                env.act().env,
                env.getSolvolor(),
                env.getMeta(),
                true,
                view.findViewById(R.id.wvPolicy),
                "利用許諾",
                new WebViewWrapper.Callback() {
                    @Override
                    public void openBrowser(String link_uri) {
                        env.act().open_browser(link_uri);
                    }

                    @Override
                    public void updateTitle(String title) {

                    }

                    @Override
                    public void onRequestClosing() {

                    }
                });

        // Hidden until setProgress shows it, which happens only while playback is active.
        btnExit.setVisibility(View.INVISIBLE);
        btnExit.setOnClickListener(this);

        btnPolicyAgree.setOnClickListener(this);

        // If registration throws, the failure is only printed. The checker then runs only from
        // resume, dialog dismissal and its own retries.
        try {
            env.act().dumpDisplayMetrics();
            env.getSolvolor().addEventListener(solvolor_listener);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState){
        super.onViewStateRestored(savedInstanceState);

        // Starts the size poll after state restore, when the layout may not yet be measured.
        proc_size_detector.run();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Undoes the addEventListener in onViewCreated, so events stop posting the checker once
        // the views are gone.
        env.getSolvolor().removeEventListener(solvolor_listener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        removeViewFromParent(btnExit);
    }

    // Waits until the content view has a size, then lays out the logo relative to it.
    final Runnable proc_size_detector = new Runnable() {
        @Override
        public void run() {
            // Drops any pending copy so only one poll is queued at a time.
            env.handler.removeCallbacks(this);

            int width = llContentAreaCheck.getWidth();
            int height = llContentAreaCheck.getHeight();
            // Polls every 33 ms until the content view measures at least 16 px in both dimensions.
            if (width < 16 || height < 16) {
                env.handler.postDelayed(this, 33);
                return;
            }

            // Example: a width of 1080 gives logo_width (int)(612.17+0.5)=612, and logo_height
            // (int)(224.28+0.5)=224.
            logo_width = (int) (width * 0.5668277f + 0.5f);
            int logo_height = (int) (logo_width * 0.36647728f + 0.5f);
            ViewGroup.LayoutParams lp = ivLogo.getLayoutParams();
            lp.width = logo_width;
            lp.height = logo_height;
            ivLogo.setLayoutParams(lp);

            // Places the logo so that the point at 84.5% of its height sits at 56.6% of the view
            // height. For height 1920 and logo height 224: (int)(1085.97+0.5-189.27)=897.
            int pad_top = (int) (height * 0.5656109f + 0.5f - logo_height * 0.8449612f);
            int pad_left = 0;

            int pad_bottom = env.dp2px_int(15.5f);

            llContentAreaCheck.setPadding(pad_left, pad_top, 0, pad_bottom);

            // logo_width is now positive, so this is the first call that can actually load a
            // frame.
            startLogoAnimation();
        }
    };

    boolean check_memory_done = false;

    /**
     * Zero until proc_size_detector measures the view. proc_logo_anime does nothing while it is
     * zero.
     */
    int logo_width;

    /**
     * Returns true only when it has just opened the low-memory dialog. It runs its check once per
     * fragment instance and is deferred while any dialog is showing. Memory counts as low when the
     * system flags lowMemory or less than 16 MB is available. For example, an availMem of 12582912
     * bytes is 12.00 MB and triggers the dialog.
     */
    boolean check_memory() {

        if (check_memory_done) return false;
        if (env.act().isDialogShown()) return false;
        // Set before the measurement, so the warning appears at most once even if the user
        // continues.
        check_memory_done = true;

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) env.act().getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            am.getMemoryInfo(memoryInfo);
            float avail = memoryInfo.availMem / ((float) 1024 * 1024);
            if (memoryInfo.lowMemory || avail < 16) {
                // OK queues the checker again through click_progress, and the negative button
                // exits. The dialog cannot be cancelled, so cancel_exit is reached only if it is
                // cancelled from code.
                start_dialog(new AlertDialog.Builder(env.act())
                        .setTitle(String.format("利用可能メモリ\n%.2fMB", avail))
                        .setMessage("メモリが少ないため安定した再生は行えませんが、続けますか？")
                        .setCancelable(false)
                        .setPositiveButton("OK", click_progress)
                        .setNegativeButton("終了", click_exit)
                        .create(), cancel_exit);
                return true;
            }
        }
        return false;
    }
    /**
     * \A anchors the match at the start of the input, so only a leading msg: prefix counts.
     */
    final Pattern reCustomMessage = Pattern.compile("\\Amsg:");

    /**
     * Zero at start, so the two-second hold-off only applies once a user action or dialog stamps
     * this field.
     */
    long last_option_sent = 0;

    /**
     * This is the main state machine. It is rerun on solvolor events, on resume, on dialog dismissal
     * and by its own delayed reposts. Each pass first removes pending copies of itself so only one
     * run is queued.
     */
    final Runnable progress_checker = new Runnable() {

        @Override
        public void run() {
            env.handler.removeCallbacks(this);

            SolvolorManager solvolor = env.getSolvolor();
            // Without a manager the pass ends with no retry, and a later post must restart it.
            if (solvolor == null) return;

            if (env.isActivityFinishing()) {
                log.d("progress_checker: isActivityFinishing is true");
                return;
            }

            if (solvolor.isExitMode()) {
                log.d("progress_checker: isExitMode is true");
                return;
            }

            // While any dialog is open, the pass waits and retries every second instead of
            // stacking dialogs.
            if (env.act().isDialogShown()) {
                env.handler.postDelayed(this, 1000);
                return;
            }

            PolicyChecker policy_checker = env.getSolvolor().getBackground().policy_checker;
            // policyState: 0 = not yet known, 1 = error
            if (policy_checker != null && policy_checker.policyState != 0) {
                // State 1 hides both panes and shows a final dialog whose only button exits. If an
                // FM provider is installed, an FM link is added to it.
                if (policy_checker.policyState == 1) {
                    llContentAreaCheck.setVisibility(View.GONE);
                    llContentPolicy.setVisibility(View.GONE);
                    wvwPolicy.hide();

                    AlertDialog ad = new AlertDialog.Builder(env.act())
                            .setMessage("通信状態が悪いようです。しばらく時間をおいてアプリを再起動してください")
                            .setNeutralButton("終了", click_exit)
                            .create();
                    ad.setCanceledOnTouchOutside(false);
                    if (SolvolorFmApi.hasFmProvider(getContext())) {
                        addFmLink(ad, "通信状態が悪いようです。しばらく時間をおいてアプリを再起動してください");
                    }
                    start_dialog(ad, cancel_exit);
                    return;
                } else if (!policy_checker.agreeState) {
                    llContentAreaCheck.setVisibility(View.GONE);
                    llContentPolicy.setVisibility(View.VISIBLE);

                    if (!wvwPolicy.hasContent) {
                        wvwPolicy.showPage(policy_checker.policyUrl);
                    }
                    return;
                } else {
                    llContentAreaCheck.setVisibility(View.VISIBLE);
                    llContentPolicy.setVisibility(View.GONE);
                }

                // When either activity hook reports true, the pass ends here without a retry.
                if (env.act().dispatchAfterPolicyAgreement1()) return;

                if (env.act().dispatchAfterPolicyAgreement2()) return;
            } else {
                llContentAreaCheck.setVisibility(View.GONE);
                llContentPolicy.setVisibility(View.GONE);
                wvwPolicy.hide();
                return ;
            }

            // The provider check runs until it passes once. Later passes skip it, including after
            // recreation.
            if (!provider_checked) {
                if (!LocationChecker.isProviderEnabled(env.appContext)) {
                    // The dialog is shown only while resumed. Otherwise the pass ends, and
                    // onResume posts it again.
                    if (!V6FragmentAreaCheck.this.isResumed()) {
                        log.d("location provider not enabled. screen not resumed.");
                        return;
                    }
                    log.d("create provider error dialog!");

                    // Settings opens the system location screen. When the dialog is dismissed, the
                    // checker runs again and re-tests the provider, so the dialog reappears if
                    // location is still off.
                    final AlertDialog ad = new AlertDialog.Builder(env.act())
                            .setMessage("ラジコは、あなたの今いるエリア内の放送局が聴けるサービスです。\nラジコを利用するには、位置情報が必要です。\n\n下記から位置情報の設定をONにしてください。")
                            .setNegativeButton("キャンセル", click_exit)
                            .setPositiveButton("設定", click_location_setting)
                            .create();
                    ad.setCanceledOnTouchOutside(false);
                    start_dialog(ad, cancel_exit);
                    return;
                } else {
                    provider_checked = true;
                }
            }

            // The required flag is cleared before starting, so repeated passes start ObnoTor only
            // once per request. restartAreaCheck sets the flag again.
            if (V6FragmentAreaCheck.this.isResumed()) {
                if (solvolor.isObnoTorRequired()) {
                    solvolor.setObnoTorRequired(false);

                    solvolor.startObnoTor(true);
                }
            }

            ObnoTorResult auth_result = env.getSolvolor().getObnoTorResult();
            // Polls every 500 ms until the result object exists.
            if (auth_result == null) {
                log.d("progress_checker: getObnoTorResult is null");
                env.handler.postDelayed(this, 500);
                return;
            }

            ObnoTorError error_reason;

            // Holds the result's monitor while reading state, error and progress, so the three
            // values agree with any writer that synchronizes on the same object.
            synchronized (auth_result) {
                SolvolorMeta1 meta = env.getMeta();

                ObnoTorState state = auth_result.getState();

                error_reason = auth_result.getErrorReason();

                String progress_message = auth_result.getProgress();

                // Complete ends the machine with no retry. The page is dispatched only when the
                // activity is resumed. Otherwise the next onResume posts the checker, which comes
                // back here.
                if (state == ObnoTorState.Complete) {
                    setScreenOn(false);
                    if (env.act().isDialogShown()) {
                        env.act().dismissAllDialog();
                    }
                    if (env.act().is_resumed) {
                        env.act().page_dispatch("area check complete");
                    }

                    return;
                }

                // The memory warning has priority over every other dialog below. The one-second
                // retry waits out that dialog.
                if (check_memory()) {
                    log.d("progress_checker: showing memory warning.");
                    env.handler.postDelayed(this, 1000);
                    return;
                }

                if (state != ObnoTorState.Progress) {
                    log.d("checkObnoTor %s %s", state, meta.getText(state.getStringId(env.appContext)));
                }

                // Shows the description and sets the exit button's visibility from the playing
                // state.
                setProgress();

                // Joins up to three non-empty parts with newlines. For example, a state text A, an
                // empty error text and a progress message B give "A\nB".
                StringBuilder sb = new StringBuilder();
                String text;
                text = meta.getText(state.getStringId(env.appContext));
                if (text != null && text.length() > 0) {
                    sb.append(text);
                }
                // error_reason is dereferenced with no null check, so getErrorReason must return a
                // value for every state that reaches this line.
                text = meta.getText(error_reason.getStringId(env.appContext));
                if (text != null && text.length() > 0) {
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(text);
                }
                if (progress_message != null && progress_message.length() > 0
                        ) {
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(progress_message);
                }
                tvDesc.setText(sb.toString());

                // Progress keeps the screen on and ends the pass without a retry. The next
                // solvolor event drives the following pass.
                if (state == ObnoTorState.Progress) {
                    setScreenOn(true);

                    // One specific progress text, compared literally, switches to an update dialog
                    // built from the update_info JSON.
                    if ("アップデート情報があります".equals(progress_message)) {
                        long dur_last_options = SystemClock.elapsedRealtime() - last_option_sent;
                        // Within two seconds of the last user choice, the dialog is deferred and
                        // the pass retries after one second.
                        if (dur_last_options < 2000) {
                            env.handler.postDelayed(progress_checker, 1000);
                            return;
                        }
                        last_option_sent = SystemClock.elapsedRealtime();

                        SolvolorMeta1 meta1 = (SolvolorMeta1) solvolor.getMeta();
                        JSONObject update_info = meta1.update_checker.update_info;

                        // A missing key reads as false, which makes cancelling the dialog quit the
                        // app.
                        boolean allow_start = update_info.optBoolean("allow_start");

                        // actionAfterDialog: 1 = exit, 2 = continue
                        final DialogInterface.OnCancelListener cancel_action =
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // The activity is resolved when the callback fires, so a
                                        // recreated fragment gets the stamp rather than the one
                                        // that built the dialog.
                                        ActCustomSchema act = getDialogActivity(dialog);
                                        if (act != null) {
                                            V6FragmentAreaCheck frag = act.getAreaCheckFragment();
                                            if (frag != null) {
                                                frag.last_option_sent = SystemClock.elapsedRealtime();
                                            }
                                            if (allow_start) {
                                                SolvolorMeta1 m1 = (SolvolorMeta1) act.solvolor.getMeta();
                                                m1.update_checker.actionAfterDialog.set(2);
                                            } else {
                                                SolvolorMeta1 m1 = (SolvolorMeta1) act.solvolor.getMeta();
                                                m1.update_checker.actionAfterDialog.set(1);
                                                act.exit_app("update is cancelled and allow_start is false");
                                            }
                                        }
                                        dialog.dismiss();
                                    }
                                };

                        // Parallel lists: the entry at index i in each list goes to the same
                        // button. There are at most two entries.
                        List<String> list_button_text = new ArrayList<>();
                        List<View.OnClickListener> list_button_action = new ArrayList<>();

                        {
                            String ok_button_text_service = TextUtil.optString(update_info, "ok_button_text");
                            final String ok_button_link = TextUtil.optString(update_info, "ok_button_link");
                            // The link button is offered only when both its text and its link are
                            // non-empty. It records 1, opens the link and exits the app.
                            if (!TextUtils.isEmpty(ok_button_text_service) && !TextUtils.isEmpty(ok_button_link)) {
                                list_button_text.add(ok_button_text_service);
                                list_button_action.add(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ActCustomSchema act = getDialogActivity(last_dialog);
                                        if (act != null) {
                                            SolvolorMeta1 m1 = (SolvolorMeta1) act.solvolor.getMeta();
                                            m1.update_checker.actionAfterDialog.set(1);
                                            act.open_browser(ok_button_link);
                                            act.exit_app("update ok link open");
                                        }
                                        // last_dialog is the field start_dialog set to this update
                                        // dialog when it was shown.
                                        last_dialog.dismiss();
                                        last_option_sent = SystemClock.elapsedRealtime();
                                    }
                                });
                            }
                        }

                        {
                            String cancel_button_text_from_service = TextUtil.optString(update_info, "cancel_button_text");
                            // A non-empty cancel text adds a button that takes the same path as
                            // back-cancel.
                            if (!TextUtils.isEmpty(cancel_button_text_from_service)) {
                                list_button_text.add(cancel_button_text_from_service);
                                list_button_action.add(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        cancel_action.onCancel(last_dialog);
                                    }
                                });
                            }
                        }

                        View content_view = env.act().getLayoutInflater().inflate(R.layout.dlg_update_check, null, false);

                        // Two fixed slots. For example, if only a cancel text is given, btn1
                        // becomes cancel and btn2 is hidden. With no texts, both are hidden and
                        // only back can close the dialog.
                        Button[] btns = new Button[] {
                                content_view.findViewById(R.id.btn1),
                                content_view.findViewById(R.id.btn2),
                        };

                        for (int i = 0, Ni = list_button_text.size(); i < Ni; i++) {
                            Button btn = btns[i];
                            btn.setText(list_button_text.get(i));
                            btn.setOnClickListener(list_button_action.get(i));
                        }
                        for (int i = list_button_text.size(); i < btns.length; i++) {
                            Button btn = btns[i];
                            btn.setVisibility(View.GONE);
                        }

                        AlertDialog ad = new AlertDialog.Builder(env.act())
                                .setTitle(TextUtil.optString(update_info, "title", ""))
                                .setMessage(TextUtil.optString(update_info, "message", ""))
                                .setView(content_view)
                                .create();
                        // Outside taps are ignored, but back still cancels and runs cancel_action.
                        ad.setCanceledOnTouchOutside(false);
                        start_dialog(ad, cancel_action);
                        return;
                    }
                    return;
                } else if (state == ObnoTorState.MultiArea) {
                    setScreenOn(true);

                    final ArrayList<SolvolorArea> area_list = env.getSolvolor().getLocalAreaList();
                    final int size = area_list.size();
                    String[] area_name = new String[size];
                    for (int i = 0; i < size; i++) {
                        SolvolorArea area = area_list.get(i);
                        area_name[i] = area.name;
                    }
                    AlertDialog ad = new AlertDialog.Builder(env.act())
                            .setTitle("地域を選択してください")
                            .setItems(area_name, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which >= 0 && which <= size) {
                                        SolvolorArea area = area_list.get(which);
                                        env.getSolvolor().selectArea(area.id);
                                    }
                                }
                            })
                            .create();
                    start_dialog(ad, cancel_exit);
                    return;
                }
                // The error text comes from the meta text table, keyed by the error's string id.
                String error_w_msg = meta.getText(error_reason.getStringId(env.appContext));

                // An empty error text means no error to report yet, so nothing is reposted here. A
                // later solvolor event posts progress_checker again.
                if (TextUtils.isEmpty(error_w_msg)) return;

                // Once there is an error to show, the keep-awake flag is released and the progress
                // text and exit button are hidden before the dialog.
                setScreenOn(false);
                clearProgress();

                // When not resumed the pass ends, and onResume restarts it.
                if (!V6FragmentAreaCheck.this.isResumed()) {
                    return;
                }

                long dur_last_option = SystemClock.elapsedRealtime() - last_option_sent;
                if (dur_last_option < 2000) {
                    env.handler.postDelayed(progress_checker, 1000);
                    return;
                }

                boolean showUpdateButton = false;
                // An Auth1AuthError whose detail starts with msg: shows the rest of that detail
                // with an update button. For example, "msg:abc" becomes "abc".
                if (error_reason == ObnoTorError.Auth1AuthError) {
                    String auth1Error = auth_result.getAuth1Error();
                    if (auth1Error != null && auth1Error.length() > 0) {
                        Matcher mat_reCustomMessage = reCustomMessage.matcher(auth1Error);
                        if (mat_reCustomMessage.find()) {
                            error_w_msg = mat_reCustomMessage.replaceFirst("");

                            showUpdateButton = true;
                        }
                    }
                } else if (error_reason == ObnoTorError.MissingWirelessNetwork) {
                    error_w_msg = "ラジコは、あなたの今いるエリア内の放送局が聴けるサービスです。\n" +
                            "\n" +
                            "ラジコを利用するには位置情報が必要です。\n" +
                            "\n" +
                            "位置情報が取得できなかったので、再度、やり直すか、下記から設定をしてください。\n"+
                            "※天候や場所によっては、位置情報が取得できない事があります。";
                }

                AlertDialog.Builder abuilder = new AlertDialog.Builder(env.act())
                        .setMessage(error_w_msg)
                        .setCancelable(false);
                // The update variant offers update and close. The other variant offers area
                // settings, retry and cancel. Close and cancel both exit the app.
                if (showUpdateButton) {
                    abuilder.setPositiveButton("アップデート", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActCustomSchema act = getDialogActivity(dialog);
                            if (act != null) {
                                try {
                                    final String url = getUpdateURL(env.appContext);
                                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    act.startActivity(intent);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                            // The exit runs even if opening the store page fails.
                            click_exit.onClick(dialog, 0);
                        }
                    });
                    abuilder.setNegativeButton(getString(R.string.close), click_exit);
                } else {
                    abuilder.setPositiveButton("設定", click_area_setting);
                    abuilder.setNeutralButton("やり直す", click_restart_area_check);
                    abuilder.setNegativeButton(getString(R.string.cancel), click_exit);
                }
                AlertDialog ad = abuilder.create();
                // The FM link is added after create, because addFmLink replaces the dialog message
                // with spanned text.
                if (SolvolorFmApi.hasFmProvider(getContext())) {
                    addFmLink(ad, error_w_msg);
                }
                // The builder set the dialog as not cancelable, so cancel_exit applies only if the
                // dialog is cancelled from code.
                start_dialog(ad, cancel_exit);
            }
        }
    };

    void freeloc_init(View dlg) {
    }

    /**
     * Toggles keep-screen-on on the activity window. Clearing the flag when it is not set has no
     * effect.
     */
    void setScreenOn(boolean on) {
        if (on) {
            env.act().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            env.act().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    void setProgress() {
        btnExit.setVisibility(env.getPlayStatus().isPlaying()?View.VISIBLE:View.INVISIBLE);
        tvDesc.setVisibility(View.VISIBLE);
    }

    /**
     * Null-checks the views, so it can run even if they were never bound.
     */
    void clearProgress() {
        if (tvDesc != null) {
            tvDesc.setVisibility(View.INVISIBLE);
        }
        if (btnExit != null) {
            btnExit.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Tries four sources in order: the fragment's activity, the owner of last_dialog, the owner of
     * the given dialog, then the static last resumed activity. It returns null only when all of
     * them fail, and callers skip their work in that case.
     */
    private ActCustomSchema getDialogActivity(DialogInterface dialog_interface) {
        {
            ActCustomSchema act = (ActCustomSchema) getActivity();
            if (act != null) {
                return act;
            } else {
                log.e("getDialogActivity: Fragment.getActivity() returns null.");
            }
        }

        if (last_dialog == null) {
            log.e("getDialogActivity: last_dialog is null.");
        } else {
            ActCustomSchema act = (ActCustomSchema) last_dialog.getOwnerActivity();
            if (act != null) {
                return act;
            } else {
                log.e("getDialogActivity: Dialog.getOwnerActivity() returns null.");
            }
        }

        if (dialog_interface == last_dialog || dialog_interface instanceof Dialog) {
            Dialog dialog = (Dialog) dialog_interface;
            ActCustomSchema act = (ActCustomSchema) dialog.getOwnerActivity();
            if (act != null) {
                return act;
            } else {
                log.e("getDialogActivity: getOwnerActivity() returns null. (2)");
            }
        } else {
            log.d("getDialogActivity: DialogInterface is not Dialog.");
        }

        if (last_resumed_activity == null) {
            log.d("getDialogActivity: last_resumed_activity is null.");
            return null;
        }

        return last_resumed_activity;
    }

    Dialog last_dialog;

    /**
     * Records the dialog as last_dialog and attaches the optional cancel handler. The dismiss
     * listener always queues the checker after 333 ms, including after choices that exit; that
     * pass then stops at the finishing or exit-mode checks.
     */
    void start_dialog(Dialog dialog, DialogInterface.OnCancelListener cancel_handler) {
        last_dialog = dialog;
        if (cancel_handler != null) {
            dialog.setOnCancelListener(cancel_handler);
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                click_progress.onClick(dialog, 0);
            }
        });
        env.show_dialog(dialog);
    }

    /**
     * Posts progress_checker of whichever fragment the activity currently holds, not of the
     * instance that created this listener.
     */
    final DialogInterface.OnClickListener click_progress = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ActCustomSchema act = getDialogActivity(dialog);
            if (act != null) {
                V6FragmentAreaCheck frag = act.getAreaCheckFragment();
                if (frag != null) {
                    try {
                        frag.env.handler.postDelayed(frag.progress_checker, 333);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Exits the app, then stamps the hold-off so a pass queued by dismissal does not show another
     * dialog at once.
     */
    final DialogInterface.OnClickListener click_exit = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ActCustomSchema act = getDialogActivity(dialog);
            if (act != null) {
                act.exit_app("area check cancelled by user action");
                V6FragmentAreaCheck frag = act.getAreaCheckFragment();
                if (frag != null) {
                    frag.last_option_sent = SystemClock.elapsedRealtime();
                }
            }
        }
    };
    final DialogInterface.OnCancelListener cancel_exit = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            click_exit.onClick(dialog, 0);
        }
    };

    /**
     * Stamps the hold-off and opens location settings. On return, the pass queued by dismissal
     * tests the provider again.
     */
    final DialogInterface.OnClickListener click_location_setting = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, int which) {
            ActCustomSchema act = getDialogActivity(dialog);
            if (act != null) {
                V6FragmentAreaCheck frag = act.getAreaCheckFragment();
                if (frag != null) {
                    frag.last_option_sent = SystemClock.elapsedRealtime();
                }
                LocationChecker.openLocationSetting(act);
            }
        }
    };

    /**
     * Opens the area option dialog on the current fragment instance.
     */
    final DialogInterface.OnClickListener click_area_setting = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, int which) {
            ActCustomSchema act = getDialogActivity(dialog);
            if (act != null) {
                V6FragmentAreaCheck frag = act.getAreaCheckFragment();
                if (frag != null) {
                    frag.openObnoTorSetting();
                }
            }
        }
    };

    /**
     * Asks the current fragment to start ObnoTor again.
     */
    final DialogInterface.OnClickListener click_restart_area_check = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, int which) {
            ActCustomSchema act = getDialogActivity(dialog);
            if (act != null) {
                V6FragmentAreaCheck frag = act.getAreaCheckFragment();
                if (frag != null) {
                    frag.restartAreaCheck();
                }
            }
        }
    };

    /**
     * Builds the store details page address for this app's own package name.
     */
    public static String getUpdateURL(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /**
     * One animation segment: per-frame resource ids with a fixed duration for each frame, where
     * duration_per_list is the frame count times that duration.
     */
    static class AnimeFrames {
        int[] list_frame_res_id;
        long duration_per_frame;
        long duration_per_list;
    }
    ArrayList<AnimeFrames> frame_list;
    long logo_time_start;
    long duration_total;

    /**
     * Covers the half-open range from min to max. For example, (27,130,33) yields 103 frames
     * lasting 3399 ms. Names are splash_ with a three-digit number, and a name with no matching
     * drawable stores 0, which the animator skips. Without an activity, nothing is added.
     */
    void addAnimeFrames(int frame_id_min_relative_to_0000, int frame_id_max_relative_to_0000, long duration_per_frame) {
        final FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }
        int frame_count = frame_id_max_relative_to_0000 - frame_id_min_relative_to_0000;
        AnimeFrames frames = new AnimeFrames();
        frames.list_frame_res_id = new int[frame_count];
        frames.duration_per_frame = duration_per_frame;
        frames.duration_per_list = frame_count * frames.duration_per_frame;
        Resources resources = act.getResources();
        String package_name = act.getPackageName();
        for (int i = 0; i < frame_count; i++) {
            int resid1 = frame_id_min_relative_to_0000 + i;
            String frame_name = String.format("splash_%03d", resid1);
            int res_id = resources.getIdentifier(frame_name, "drawable", package_name);
            frames.list_frame_res_id[i] = res_id;
        }
        frame_list.add(frames);
        duration_total += frames.duration_per_list;
    }

    /**
     * Total length: 858 + 3399 + 726 + 3 × (858 + 1122) = 10923 ms per loop. With ui_test it is
     * 6963 ms.
     */
    void initAnimeFrames() {

        int cycle_count = ui_test ? 1 : 3;

        frame_list = new ArrayList<>();
        duration_total = 0;

        addAnimeFrames(26,  27, 858);
        addAnimeFrames(27, 130,  33);

        addAnimeFrames(130, 131, 726);

        for (int i = 0; i < cycle_count; i++) {
            addAnimeFrames(152, 178,  33);
            addAnimeFrames(178, 179, 1122);
        }

        // The wall-clock start is the only animation state. Each tick derives its frame from the
        // time elapsed since this point.
        logo_time_start = System.currentTimeMillis();
    }

    /**
     * Finds the segment that contains the looped elapsed time, shows that frame, and schedules the
     * next tick at the next frame boundary. For example, at elapsed 1000 the first segment (858)
     * is skipped, leaving 142. That gives frame 4, and a wait of 3399 - 142 - 98 × 33 = 23 ms.
     */
    final Runnable proc_logo_anime = new Runnable() {
        @Override
        public void run() {
            env.handler.removeCallbacks(proc_logo_anime);

            // Returns without scheduling until the size poll sets logo_width and calls this again.
            if (logo_width <= 0) return;

            if (env.act() == null) return;

            // If the wall clock moved backwards, the Java remainder is negative, so the offset is
            // clamped to zero.
            long elapsed = (System.currentTimeMillis() - logo_time_start) % duration_total;
            if (elapsed < 0) elapsed = 0;

            for (AnimeFrames frames : frame_list) {
                if (elapsed >= frames.duration_per_list) {
                    elapsed -= frames.duration_per_list;
                    continue;
                }

                int frame_idx = (int) (elapsed / frames.duration_per_frame);
                int res_id = frames.list_frame_res_id[frame_idx];

                long elapsed_in_list = elapsed;
                long wait_time = frames.duration_per_list - elapsed_in_list - (frames.list_frame_res_id.length - frame_idx - 1) * frames.duration_per_frame;

                // A frame whose resource id is 0 keeps the previous image, but the next tick is
                // still scheduled.
                if (res_id != 0) {
                    if (ivLogo != null) {
                        // The image is detached before the old bitmap is recycled, so the view
                        // never draws a recycled bitmap.
                        ivLogo.setImageDrawable(null);
                    }

                    if (logo_bitmap != null) {
                        logo_bitmap.recycle();
                        logo_bitmap = null;
                        current_res_id = 0;
                    }

                    // Each tick decodes its frame fresh at the logo width, and only one frame
                    // bitmap is held at a time.
                    logo_bitmap = loadAtLeastWidth(getResources(), res_id, logo_width);
                    if (logo_bitmap != null) {
                        current_res_id = 0;

                        ivLogo.setImageBitmap(logo_bitmap);
                    }
                }

                // The wait is clipped to the segment length and to at least 10 ms, so the loop
                // never posts with a zero or negative delay.
                long wait_time_clipped = Math.min(wait_time, frames.duration_per_list);
                wait_time_clipped = Math.max(10, wait_time_clipped);

                env.handler.postDelayed(proc_logo_anime, wait_time_clipped);
                break;
            }
        }
    };
    int current_res_id;

    /**
     * Removes the pending tick before freeing the image, so no tick runs against a recycled
     * bitmap.
     */
    private void endLogoAnimation() {
        env.handler.removeCallbacks(proc_logo_anime);

        if (ivLogo != null) {
            ivLogo.setImageDrawable(null);
        }

        if (logo_bitmap != null) {
            logo_bitmap.recycle();
            logo_bitmap = null;
            current_res_id = 0;
        }
    }

    /**
     * Runs one tick synchronously. The tick removes its own pending copy, so repeated starts do
     * not create parallel loops.
     */
    private void startLogoAnimation() {
        proc_logo_anime.run();
    }

    /**
     * Decodes in two passes: first only the bounds, then the image with the largest power-of-two
     * sample size that keeps the width at or above the requested width. For example, a 2000-pixel
     * source and width 612 give r=1 and a 1000-pixel-wide bitmap. It returns null on zero bounds
     * or any failure.
     */
    public static Bitmap loadAtLeastWidth(Resources resources, int res_id, int width) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = true;

            options.inJustDecodeBounds = true;

            // Density scaling is off, so outWidth and the final width are the resource's raw pixel
            // sizes.
            options.inScaled = false;

            options.inSampleSize = 1;

            BitmapFactory.decodeResource(resources, res_id, options);

            final int width_org  = options.outWidth;
            final int height_org = options.outHeight;

            Bitmap bitmap = null;
            if (width_org > 0 && height_org > 0) {
                int r = 0;

                // largest power-of-two downscale that keeps the width at least the requested size
                {
                    int d = width_org;
                    for (;;) {
                        d /= 2;
                        if (d < width) break;
                        r++;
                    }
                }

                options.inJustDecodeBounds = false;

                // If the source is already narrower than twice the request, r stays 0 and the
                // image is decoded at full size.
                options.inSampleSize = 1 << r;

                bitmap = BitmapFactory.decodeResource(resources, res_id, options);
            }
            return bitmap;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stamps the hold-off, then shows the area option dialog through start_dialog, so closing it
     * queues the checker and cancelling it exits.
     */
    void openObnoTorSetting() {
        last_option_sent = SystemClock.elapsedRealtime();

        Dialog dialog = DlgAreaOption.create(env.act(), new DlgAreaOption.Callback() {
            @Override
            public void onFinish() {
            }
        });
        start_dialog(dialog, cancel_exit);
    }

    /**
     * Sets the required flag and posts the checker. The next resumed pass starts ObnoTor again and
     * clears the flag.
     */
    private void restartAreaCheck() {
        last_option_sent = SystemClock.elapsedRealtime();

        env.getSolvolor().setObnoTorRequired(true);
        env.handler.post(progress_checker);
    }

    /**
     * Appends a line-end-aligned clickable FM line below the message. Tapping it switches the
     * current fragment to FM mode and dismisses the dialog.
     */
    private void addFmLink(final AlertDialog ad, String text) {
        final SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        ssb.append("\n\n");
        int start = ssb.length();
        ssb.append("FM放送を聴く");
        int end = ssb.length();

        ssb.setSpan(
                new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ActCustomSchema act = getDialogActivity(ad);
                if (act != null) {
                    V6FragmentAreaCheck frag = act.getAreaCheckFragment();
                    if (frag != null) {
                        frag.startFmMode();
                    }
                }
                ad.dismiss();
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ad.setMessage(ssb);

        // The message TextView exists only once the dialog is shown, which start_dialog does after
        // this returns. The movement method is therefore set in a posted task, and it is what
        // makes the span respond to taps.
        env.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    TextView tv = ad.findViewById(android.R.id.message);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                } catch (Throwable e) {
                    log.e(e, "setMovementMethod failed.");
                }
            }
        });
    }

    /**
     * Puts the manager into FM-only mode, releases keep-awake, closes any dialogs and, when the
     * activity is resumed, dispatches the next page the same way Complete does.
     */
    private void startFmMode() {
        SolvolorManager solvolor = env.getSolvolor();
        if (solvolor == null) return;

        solvolor.setFmOnlyMode();

        setScreenOn(false);
        if (env.act().isDialogShown()) {
            env.act().dismissAllDialog();
        }
        if (env.act().is_resumed) {
            env.act().page_dispatch("startFmMode");
        }
    }
}
