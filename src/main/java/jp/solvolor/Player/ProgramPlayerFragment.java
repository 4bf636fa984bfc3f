package jp.solvolor.Player;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import java.util.List;
import jp.galdenia.view.TickerTextView2;
import jp.galdenia.view.TimeSeekBar;
import app.obnotor.PlayStopReason;
import app.obnotor.FmApi;
import app.obnotor.GuideParser;
import app.obnotor.Station;
import app.feed.RequestTask;
import app.feed.FeedItem;
import app.feed.RadioWebItem;
import app.location.ClipboardHelper;
import app.location.ShareInfo;
import app.location.ShareType;
import jp.solvolor.Player.helper.TimelineClickable;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.InsetDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import jp.galdenia.view.FlickLinearLayout;
import app.obnotor.TetBannerInfo;
import app.obnotor.ProgramTime;
import app.feed.SolvolorManager;
import app.web.AuthView;
import jp.solvolor.Player.view.TextViewMultilineEllipsize;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.widget.PopupWindow;
import app.feed.SolvolorPreRoll;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.Player.alarm.AlarmData;
import live.program.loader.StationMap;
import live.program.loader.LoadRequest;
import s1.AlarmCanceller;
import android.os.AsyncTask;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import java.util.Calendar;
import app.obnotor.TimeFreeLimiterStore;
import app.feed.PlayStatusReceiver;
import app.feed.ImageDownloader;
import app.feed.StatusCodeNames;
import live.program.loader.ProgramTracker;
import jp.solvolor.LibUtil.HttpRequest;
import android.widget.FrameLayout;
import androidx.core.text.HtmlCompat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jp.solvolor.LibUtil.ViewUpdater;
import app.feed.TextFormatter;
import android.util.DisplayMetrics;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import java.io.File;
import java.util.HashMap;
import app.feed.LoginSession;
import s1.SongStore;
import android.text.method.LinkMovementMethod;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import app.beacon.FmService;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import live.program.loader.LoadListener;
import live.program.loader.LoadResult;
import live.program.loader.StationProgramLoader;
import s1.TimefreeFailedRecord;
import org.json.JSONArray;
import org.json.JSONObject;
import android.text.Spanned;
import androidx.annotation.NonNull;
import jp.solvolor.LibUtil.ThreadUtil;

public class ProgramPlayerFragment extends BaseFragment implements View.OnClickListener,
        TimeSeekBar.OnSeekBarChangeListener {


    Station station;

    int mode;
    boolean is_live;
    long target_time;

    String before_share_area_id;
    Station before_share_station;
    long before_share_program_start, before_share_program_end, before_share_seek_time;
    boolean before_share_is_playing;
    int before_fm_frequency;
    String before_fm_place;
	// 現在表示中の番組情報
    GuideParser.ProgramItem showing_program;
    long program_start, program_end, program_duration; // epoch millsec.

    boolean banner_hidden;
    ImageButton btnFmEnabled;
    private BroadcastReceiver cmBroadcastReceiver;
    boolean shareDismissing;
    boolean is_stopper_set = false;
    int showing_sub = 0;
    TimeSeekBar seekbar;
    TickerTextView2 tvProgramTitle;

    public ProgramPlayerFragment() {
    }

    // ライブ再生の番組情報表示
    public static ProgramPlayerFragment newLiveInstance(int ser_mode, String station_id, String area_id) {
        Bundle bundle = new Bundle();
        bundle.putInt("mode", ser_mode);
        bundle.putBoolean("is_live", true);
        bundle.putString("station_id", station_id);
        bundle.putString("area_id", area_id);
        ProgramPlayerFragment fragment = new ProgramPlayerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    // タイムフリー再生の番組情報表示
    public static ProgramPlayerFragment newTimeShiftInstance(
            int mode,
            String station_id,
            String area_id,
            long target_time,
            boolean force_seek,
            String share_url
    ) {
        Bundle bundle = new Bundle();
        bundle.putInt("mode", mode);
        bundle.putBoolean("is_live", false);
        bundle.putString("station_id", station_id);
        bundle.putLong("target_time", target_time);
        bundle.putBoolean("force_seek", force_seek);
        bundle.putString("area_id", area_id);
        bundle.putString("share_url", share_url);
        ProgramPlayerFragment fragment = new ProgramPlayerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Jacket display times kept for the whole process; ActCustomSchema.exitApp clears it.
     */
    static final java.util.HashMap<String, Long> jacketShownTimes = new java.util.HashMap<String, Long>();

    boolean mIsCurrentStream;
    long mStreamTime; // ストリーム再生時刻
    long mStreamTimeUpdate; // mStreamTime を更新した時刻
    boolean mIsPlaying;
    boolean is_aa_sent;

    @Override
    public void onResume() {
        super.onResume();
        is_aa_sent = false;
        ActCustomSchema.lifecycle.addListener(image_callback);
        delegate.getController().addListener(play_listener);
        delegate.getActivity().programList.addCallback(program_callback);

        // The time-free status UI is refreshed only when not live.
        if (!is_live) {
            TS_updateStatusUI(true);
        }
        showPlayStatus();
        showFmStatus();
        header_player.onResume();
        resumeFeedLoader();
        tvProgramTitle.invalidate();

        applyCommentTarget(delegate.getActivity().getCommentTarget());

        // Returning to this screen cancels any auto-stop mode left over from elsewhere.
        stopAutoStopMode("onResume");

        setBannerHidden(delegate.getController().getCache().getBoolean("program_detail_banner_hidden", false), false);

        proc_update_limiter.run();

        IntentFilter filter = new IntentFilter();
        filter.addAction(delegate.getConfig().getDeviceId());
        filter.addAction(delegate.getConfig().getUserAgent());
        // cmBroadcastReceiver is registered on every resume.
        delegate.getActivity().registerReceiver(cmBroadcastReceiver, filter);

        // The FM toggle button is enabled again right away, and any pending delayed enable is
        // removed.
        procFmToggleEnabler.run();
    }

    @Override
    public void onPause() {
        super.onPause();

        log.d("onPause: is_stopper_set=%s", is_stopper_set);

        // A stopper set from the share dialog is kept across pause. Otherwise any stopper is
        // cleared so playback does not stop at a time chosen on this screen.
        if (!is_stopper_set) delegate.getController().setDelay(0);

        closePerformerPopup();
        if (showing_program != null) {
            if (seekbar != null && seekbar.getVisibility() == View.VISIBLE) {
                // The bar's position is saved as target_time so the same point can be restored on
                // resume. It is clipped to program_end - 1 so the saved time stays inside the
                // program.
                target_time = clipLong(
                        program_start,
                        program_end - 1,
                        program_start + seekbar.getProgress()
                );
            }
        }

        // Every callback, listener and receiver registered in onResume is removed here, so a
        // paused fragment gets no player, image or program updates.
        delegate.handler.removeCallbacks(proc_jacket_show);

        pauseFeedLoader();
        header_player.onPause();
        delegate.getController().removeListener(play_listener);
        delegate.getActivity().programList.removeCallback(program_callback);
        ActCustomSchema.lifecycle.removeListener(image_callback);
        delegate.handler.removeCallbacks(proc_updateSeekbar);
        // The banner's collapsed state is saved so it comes back the same on the next onResume.
        delegate.getController().getCache().edit().putBoolean(
                "program_detail_banner_hidden",
                banner_hidden
        ).commit();

        delegate.handler.removeCallbacks(procFmToggleEnabler);
    }

    @Override
    public boolean isAbnormalStateIgnored() {
        // An open sub-panel (showing_sub non-zero) is closed first, so back does not leave the
        // page.
        if (showing_sub != 0) {
            closeProgramDetail();
            return true;
        }
        // The back target depends on the mode the fragment was created with. Modes 3, 4, 8 and 10
        // carry the current time: the pseudo time when live, target_time otherwise.
        switch (mode) {
            case 1:
            case 7:
            case 9:
                delegate.getActivity().openLiveTop(station != null ? station.stationId : null,
                        9,
                        8);
                break;
            case 2:
            case 11:
                delegate.getActivity().openLiveFragment(getAreaOrRegionId(), station != null ? station.stationId : null,
                        9,
                        8);
                break;
            case 3:
            case 8:
            case 10:
                log.d("back to timefree: area=%s,station=%s", getAreaOrRegionId(),
                        station == null ? null : station.stationId);
                delegate.getActivity().openProgramArchive(
                        getAreaOrRegionId(),
                        station != null ? station.stationId : null,
                        is_live
                                ? delegate.getController().getRecorder().getElapsedTime()
                                : target_time,
                        9,
                        8
                );
                break;
            case 4:
                delegate.getActivity().openProgramDetail(
                        getAreaOrRegionId(),
                        station != null ? station.stationId : null,
                        is_live
                                ? delegate.getController().getRecorder().getElapsedTime()
                                : target_time,
                        9,
                        8
                );
                break;

            case 5:
            case 6:
                delegate.getActivity().popBackStack(1);
                break;

            case 12:
            case 13:
                delegate.getActivity().openProgramDetail(
                        null,
                        null,
                        0,
                        9,
                        8
                );
                break;

            default:
                // Any mode not listed here throws, so a new mode must be added to this switch.
                throw new RuntimeException("not implemented");
        }

        return true;
    }

    public void onClick(View button) {
        int id = button.getId();
        if (id == R.id.btnShare) {
            openShareTargetDialog();
        } else if (id == R.id.btnMyList) {
            mylist_click();
        } else if (id == R.id.btnLeft) {
            flick_station(-1);
        } else if (id == R.id.btnRight) {
            flick_station(1);
        } else if (id == R.id.btnDetailBack) {
            closeProgramDetail();
        } else if (id == R.id.btnPlay) {
            btnPlay_click();
        } else if (id == R.id.btnFacebook) {
            btnFacebook_click();
        } else if (id == R.id.btnTwitter) {
            btnTwitter_click();
        } else if (id == R.id.btnComment) {
            btnComment_click();
        } else if (id == R.id.btnWebSite) {
            // showing_program must not be null when this button is clickable.
            delegate.getActivity().openUrl(showing_program.programUrl);
        } else if (id == R.id.btnBanner) {
            banner_click();
        } else if (id == R.id.ibBannerTab) {
            setBannerHidden(! banner_hidden , true);
        } else if (id == R.id.tvAreaError) {
            // 何もしない
        } else if (id == R.id.btnLogin) {
            delegate.getActivity().addFragment(LoginFragment.newInstance(3), 3);
        } else if (id == R.id.tvPerformer) {
            openPerformerPopup();
        } else if (id == R.id.btnTopicsBrowserBack) {
            backTopicsBrowser();
        } else if (id == R.id.btnFmEnabled) {
            toggleFmEnabled();
        } else if (id == R.id.btnFmTuner) {
            openFmTuner();
        }

    }

    HeaderController header_player;

    // Buttons whose clicks onClick handles; onCreateView sets the listener, onDestroyView clears it.
    static final int[] btn_id_list = {
            R.id.btnShare,
            R.id.btnMyList,
            R.id.btnLeft,
            R.id.btnRight,
            R.id.btnDetailBack,
            R.id.btnPlay,
            R.id.btnFacebook,
            R.id.btnTwitter,
            R.id.btnComment,
            R.id.btnWebSite,
            R.id.btnBanner,
            R.id.ibBannerTab,
            R.id.tvAreaError,
            R.id.btnLogin,
            R.id.tvPerformer,
            R.id.btnTopicsBrowserBack,
            R.id.btnFmEnabled,
            R.id.btnFmTuner,
    };

    // Player events (registered in onResume): play start (201), stop (202) and minor status
    // changes (203) refresh the play button, seek bar and FM state of this page.
    final StatusCodeNames play_listener = new StatusCodeNames() {
        @Override public void onEvent(int state) {
            switch (state) {
            case 201:
            case 202:
            case 203:
                if (!isResumed()) return;
                if (!is_live) TS_updateStatusUI(true);
                showPlayStatus();
                break;
            }
        }
    };

    // Now-on-air updates (registered in onResume): live mode shows the current program of the
    // selected station.
    final ProgramTracker.Callback program_callback = new ProgramTracker.Callback() {
        @Override public void onProgramUpdated(StationMap all, int state) {
            live_program_map = all;
            if (!isResumed() || !is_live || station == null) return;
            Live_showProgram();
            showPlayStatus();
        }
    };

    // Image loads (registered in onResume): image views still waiting for their URL (kept in the
    // view's tag) get the loaded bitmap.
    final ImageDownloader.ImageListener image_callback = new ImageDownloader.ImageListener() {
        @Override public void onImageLoaded() {
            if (!isResumed() || mView == null) return;
            ViewUpdater.forEachView(mView, new ViewUpdater.ViewVisitor() {
                @Override public void visit(View view) {
                    if (view instanceof ImageView) ActCustomSchema.lifecycle.displayFromTag((ImageView) view);
                }
            });
        }
    };

    // Time-free listening limit: the limiter and play button are refreshed now and, while a
    // time-free program is shown on a resumed page, every 5 seconds; resetTimefreeLimiter stops it.
    final Runnable proc_update_limiter = new Runnable() {
        @Override public void run() {
            delegate.handler.removeCallbacks(proc_update_limiter);
            if (showing_program == null || seekbar == null || delegate.isActivityGone()) return;
            boolean bTimefreeProgram = updatePlayButton();
            if (bTimefreeProgram && isResumed()) {
                delegate.handler.postDelayed(proc_update_limiter, 5000L);
            }
        }
    };

    // Timeline rows show their age ("N分前"); while the timeline panel is open they are redrawn
    // every minute.
    final Runnable proc_timeline_time = new Runnable() {
        @Override public void run() {
            delegate.handler.removeCallbacks(proc_timeline_time);
            if (showing_sub != 3) return;
            timeline_adapter.notifyDataSetChanged();
            delegate.handler.postDelayed(proc_timeline_time, 60000L);
        }
    };

    // Shows the jacket item that updateJacket queued, once per item (by evid) for the whole
    // process, on a resumed page with no other dialog up.
    final Runnable proc_jacket_show = new Runnable() {
        @Override public void run() {
            delegate.handler.removeCallbacks(proc_jacket_show);
            SolvolorPreRoll item = next_jacket_item;
            next_jacket_item = null;
            if (item == null || !isResumed()) return;
            if (delegate.getActivity().isDialogShowing()) return;
            if (item.evid != null) {
                if (jacketShownTimes.containsKey(item.evid)) return;
                jacketShownTimes.put(item.evid, System.currentTimeMillis());
            }
            delegate.showDialog(JacketDialog.create(delegate.getActivity(), item, station == null ? null : station.stationId));
        }
    };

    // Hook for the screen-state tracking of the older base class, which sent nothing.
    void trackState(String method) {
    }

    boolean previous_time_valid = false;
    boolean TS_playing_current_strict = false;

    final Runnable proc_updateSeekbar = new Runnable() {
        @Override
        public void run() {
            // Any pending post is removed first, so repeated calls cannot stack several update
            // loops.
            delegate.handler.removeCallbacks(proc_updateSeekbar);
            if (showing_program == null) return;
            if (!mIsCurrentStream) return;
            if (mStreamTimeUpdate <= 0) return;
            if (mStreamTime <= 0) return;

            final long repeat_interval = 333;

            // The update only re-posts itself while playing. When stopped it runs once and then
            // waits to be posted again.
            if (mIsPlaying) {
                delegate.handler.postDelayed(proc_updateSeekbar, repeat_interval);
            }

            // 補正
            long max_hosei = 5500;
            // Correction for time elapsed since mStreamTime was last reported. It is floored at 0
            // so a wall clock that moved backwards cannot pull the bar behind the reported
            // position.
            long hosei = Math.max(0, System.currentTimeMillis() - mStreamTimeUpdate);
            // While paused the stream time does not advance, so the correction is capped at 5.5 s.
            // For example, 20 s after the last update a paused bar shows mStreamTime + 5500, not +
            // 20000.
            if (!mIsPlaying && hosei > max_hosei) hosei = max_hosei;
            long seek_time = clipLong(
                    program_start,
                    program_end,
                    mStreamTime + hosei
            );
            // The bar's progress is an offset from program_start, kept in 0..program_duration. For
            // example, a seek_time 90,000 ms after program_start sets progress 90000.
            long seek_pos = clipLong(0, program_duration, seek_time - program_start);
            // While the user is dragging, the thumb is left alone so the periodic update does not
            // fight the drag.
            if (!seekbar.isPopupShowing()) {
                seekbar.setProgress((int) seek_pos);
            }
        }
    };

    final Runnable proc_error_to_stop = new Runnable() {
        @Override
        public void run() {
            // Stops playback and keeps recovery_seek_time as the position to resume from, then
            // resets it so it is used only once.
            delegate.getController().scheduleStateDelayed(PlayStopReason.UserControl, recovery_seek_time);
            recovery_seek_time = 0;
        }
    };

    final Runnable proc_error_to_live = new Runnable() {
        @Override
        public void run() {
            startLive(1, station.stationId, getAreaOrRegionId());
        }
    };

    ShareDialog share_dialog;
    boolean modify_from_dialog;

    final ShareDialog.ShareDialogListener share_dialog_listener = new ShareDialog.ShareDialogListener() {


        @Override public void onShareProgress(
                final GuideParser.ProgramItem program, final long seek_position, boolean is_play_start) {
            // Marks that the dialog changed playback, so onDismiss knows to restore the earlier
            // state.
            modify_from_dialog = true;
            if (! is_play_start) {
                delegate.getController().scheduleState(PlayStopReason.UserControl);
                if (share_dialog != null) share_dialog.setPlayingByShare(false);
                return;
            }
            final long seek_time = clipLong(
                    program_start,
                    program_end,
                    program.startMillis + seek_position);
            // Starting closer than 15 seconds to the program end is refused. For example, with
            // program_end at 3,600,000 a seek_time of 3,590,000 is 10,000 ms from the end, so
            // playback is not started. The position is still stored, with the player left stopped.
            if( seek_time > program_end - 15*1000 ){
                log.d("share_dialog_listener: cannot start playing: seek position too young");

                // シーク位置が番組末尾に近すぎる場合は停止状態のまま位置だけ設定する
                new RequestTask(delegate.getController(),getAreaOrRegionId(),station)
                        .setTimes(program_start,program_end,seek_time)
                        .addFlags(1)
                        .setSuccessListener(PlayStopReason.UserControl)
                        .execute();
                if (share_dialog != null) share_dialog.setPlayingByShare(false);
            }else if( TS_startPlaying(seek_time,false,true) ){
                log.d("share_dialog_listener: success to TS_startPlaying");
            }else{
                log.d("share_dialog_listener: failed to TS_startPlaying!!");
            }
            // The stopper ends playback at the program's end time. The flag keeps onPause from
            // clearing it.
            delegate.getController().setDelay(program.endMillis);
            is_stopper_set = true;
        }

        @Override public void onSeek(
                final GuideParser.ProgramItem program, final long seek_position) {
            modify_from_dialog = true;
            final long seek_time = clipLong(
                    program_start,
                    program_end,
                    program.startMillis + seek_position);
            // Same 15-second rule as starting play. Seeking too near the end stops the player
            // instead.
            if( seek_time > program_end - 15*1000 ){
                log.d("share_dialog_listener: cannot seek: seek position too young");
                // シーク位置があまりに番組末尾に近い場合、プレイヤを停止する
                delegate.getController().scheduleState(PlayStopReason.UserControl);
                if (share_dialog != null) share_dialog.setPlayingByShare(false);
            }else{
                TS_seekTo(seek_time, 0, true, true);
                delegate.getController().setDelay(program.endMillis);
                is_stopper_set = true;
            }
        }

        @Override public void onShare(
                String host,
                final GuideParser.ProgramItem item,
                final long time,
                final int button_id
        ) {
            // A missing item or a failed ShareInfo ends the share silently.
            if (item == null) return;
            ShareInfo shareInfo = ShareInfo.create(
                    delegate.getController(),
                    item,
                    item.startMillis + time,
                    is_live
            );
            if (shareInfo == null)return;

            if (button_id == DrawableIds.ic_share_x) {
                delegate.getActivity().addFragment(ShareFragment.newInstance(shareInfo, ShareType.TwitterTweet), 1);
            } else if (button_id == DrawableIds.ic_share_facebook) {

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.putExtra(Intent.EXTRA_TEXT, shareInfo.url);

                // Facebookアプリのアクティビティを探して直接開く
                try {
                    PackageManager pm = delegate.appContext.getPackageManager();
                    List<ResolveInfo> ri_list = pm.queryIntentActivities(intent, 0);
                    // Only the Facebook app's own share activity is used. If it is not found, or
                    // the lookup throws, the toast below is shown instead.
                    for (ResolveInfo ri : ri_list) {
                        ActivityInfo ai = ri.activityInfo;
                        if (ai.packageName.equals("com.facebook.katana")) {
                            intent.setComponent(new ComponentName(ai.packageName, ai.name));
                            delegate.getActivity().startActivity(intent);
                            return;
                        }
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                // エラー メッセージ表示
                delegate.sendStatus(true, "Facebookアプリがインストールされていません");

			} else if (button_id == DrawableIds.ic_share_line) {
                try {
                    String text = String.format("%s %s", shareInfo.text, shareInfo.url);
                    // The text is URI-encoded so spaces and symbols survive inside the LINE URI
                    // path. If no app handles the URI, startActivity throws and the toast is
                    // shown.
                    Intent intent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("line://msg/text/" + Uri.encode(text))
                    );
                    delegate.getActivity().startActivity(intent);
                    shareInfo.openDoShareLink(delegate.getController(), "line");
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    delegate.sendStatus(true, "LINEアプリがインストールされていません");
                }
			} else if (button_id == DrawableIds.ic_share_copy_url) {
                try {
                    String text = String.format("%s %s", shareInfo.text, shareInfo.url);
                    ClipboardHelper.create(delegate.appContext)
                            .copyText(text)
                    ;
                    shareInfo.openDoShareLink(delegate.getController(), "copy");
                    delegate.sendStatus(false, "クリップボードにコピーしました");

                } catch (Throwable ex) {
                    ex.printStackTrace();
                    delegate.sendStatus(true, "コピーに失敗しました");
                }
            }

        }

        @Override public void onPlayingByShareChanged(boolean byUser) {
            // shareDismissing is true only during this method. The finally block resets it
            // even if restoring playback throws.
            shareDismissing = true;
            try {
                share_dialog = null;
                // The earlier playback is restored only when the dialog changed it. Otherwise the
                // player is left as the user left it.
                if (modify_from_dialog) {
                    modify_from_dialog = false;
                    stopAutoStopMode("dialog dismiss");
                    // A player that was not playing is put back as a stopped time-shift at the
                    // saved position, with the saved FM frequency and no automatic frequency. If
                    // no station was saved, playback just stops.
                    if (! before_share_is_playing) {
                        if (before_share_station != null) {
                            // 元が再生待機状態だったのでこの状態を戻す必要がある。
                            new RequestTask(delegate.getController(), before_share_area_id, before_share_station)
                                    .setTimes(
                                            before_share_program_start,
                                            before_share_program_end,
                                            before_share_seek_time)
                                    .setErrorListener(new FmApi.StationFrequency(before_fm_frequency,before_fm_place))
                                    .setDispatchToMain(false)
                                    .setSuccessListener(PlayStopReason.Stopper)
                                    .execute();
                        } else {
                            delegate.getController().scheduleState(PlayStopReason.Stopper);
                        }
                    } else{
                        if (before_share_station != null) {
                            // A player that was playing resumes the saved program and position
                            // with the saved FM settings.
                            new RequestTask(delegate.getController(), before_share_area_id, before_share_station)
                                    .setTimes(
                                            before_share_program_start,
                                            before_share_program_end,
                                            before_share_seek_time)
                                    .setErrorListener(new FmApi.StationFrequency(before_fm_frequency,before_fm_place))
                                    .execute();
                        }
                     }
                    header_player.refreshState(true);
                }
            } finally {
                shareDismissing = false;
            }
        }
    };

	/////////////////////////////////////////////////////////////////////////////////////////////////
    long recovery_seek_time;

    final View.OnClickListener program_info_opener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // Each opener shows a different sub-panel: 1 program info, 2 events, 3 timeline, 4
            // songs.
            openProgramDetailDelayed(1);
        }
    };
    final View.OnClickListener events_opener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            openProgramDetailDelayed(2);
        }
    };
    final View.OnClickListener song_opener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            openProgramDetailDelayed(4);
        }
    };
    final View.OnClickListener timeline_opener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            openProgramDetailDelayed(3);
        }
    };

    final RadioWebItem.RadioWebList events_list = new RadioWebItem.RadioWebList();
    final FeedItem.FeedItemList topics_list = new FeedItem.FeedItemList();

    final long footer_hide_animation_duration = 333;

    final FeedItem.FeedItemList timeline_list = new FeedItem.FeedItemList();
    final TimelineClickable.ClickListener timeline_click_listener = new TimelineClickable.ClickListener() {
        @Override public boolean isBlue() {
            return is_blue;
        }

        @Override public void onClick(String caption, String url) {
            // URLs the app can dispatch are opened directly. For any other link the caption is opened instead.
            if( delegate.getActivity().dispatchUrl(Uri.parse(url), true) ){
                delegate.getActivity().openUrl(url);
            }else{
                delegate.getActivity().openUrl(caption);
            }
        }
    };

    boolean is_blue;

    final FeedItem.FeedItemList song_list = new FeedItem.FeedItemList();

    // ######################################################
    // プレミアム関係

    final PurchaseDialog.PurchaseListener purchase_dialog_callback = new PurchaseDialog.PurchaseListener() {
        @Override
        public void onPurchase(String url) {
            delegate.getActivity().openUrl(url);
        }
    };

    // ######################################################
    // FM関係

    final private Runnable procFmToggleEnabler = new Runnable() {
        @Override public void run() {
            delegate.handler.removeCallbacks(procFmToggleEnabler);
            btnFmEnabled.setEnabled(true);
            btnFmEnabled.setAlpha(1f);
        }
    };
	TextView tvTime,tvFuture,tvAreaError;
	TextViewMultilineEllipsize tvPerformer;
	TextView tvError;
	ImageView ivStation,ivProgram;
	View llAreaError;
	View llProgramImage;
	View tvLogin,btnLogin;
	boolean disclaimerClosed;
	
	// TS ストリーミング中のURIと現在のURIが一致するか
	boolean TS_playing_current;
	SolvolorManager.StationResult aor;
	ImageView btnBanner;
	View btnComment;
	Button btnDetailBack;
	View btnFacebook;
	View btnLeft;
	ImageButton btnPlay;
	View btnRight;
	View btnTopicsBrowserBack;
	View btnTwitter;
	View btnWebSite;
	View buffer_indicator_inner;
	View buffer_indicator_outer;
	View flBanner;
	View flDetailContent;
	View ibBannerTab;
	InsetDrawable inset_pause_blue;
	InsetDrawable inset_pause_pink;
	InsetDrawable inset_play_blue;
	InsetDrawable inset_play_pink;
	int ivProgram_height;
	int ivProgram_width;
	long last_progress;
	LinearLayout llDetailMenu;

	// UIパーツ
	FlickLinearLayout llFlicker;
	View llFmBar;
	View llNotError;
	View llScrollInner;
	View llStationTime;
	ListView lvEvents;
    // メインのタイトルなどがある領域
	View panelProgramInfo;
	View panelTopicsBrowser;
	View panelTopicsBrowserHeader;
	View rlTimelineHeader;
	ScrollView scrollView;
	String share_url;
	SongAdapter song_adapter;
	View svProgramInfo;
	TimelineAdapter timeline_adapter;
	// 前回表示した番組のタイトル（文字列の変化を検出してTickerを再初期化するか判断するのに使う）
	String title_text_last;
	TextView tvTimefreeAvailable;
	TextView tvTimefreeLimiter;
	TextView tvTopicsBrowserTitle;
	TextView tvWebSiteURL;
	View vBannerBorder;
	View vTimelineHeaderBorder;
	View vWebSiteButtonBorder1;
	View vWebSiteButtonBorder2;
	boolean seek_by_user = false;
	boolean preroll_checked = false;
	
	@Override public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		
		// area_id,station
		{
			// A null id removes any stale key left in a reused bundle, so a restore reads null
			// instead of an older area.
			String area_id = getAreaOrRegionId();
			if(area_id == null){
				outState.remove("area_id");
			}else{
				outState.putString("area_id", area_id);
			}
		}
		if(station != null) outState.putString("station_id", station.stationId);
		
		// current playback position
		if(showing_program !=null){
			// While timeshift is showing, the seekbar offset is folded into target_time so a
			// restore resumes at the position the user reached, not the one the fragment opened
			// with.
			if(seekbar != null && ! is_live){
				// The result is held inside the program, from program_start up to program_end-1. A
				// progress past the end then restores onto the program's last millisecond rather
				// than the next program.
				target_time = clipLong(
					program_start
					, program_end-1
					, program_start + seekbar.getProgress()
				);
			}
		}
		
		// misc
		outState.putLong("target_time",target_time);
		outState.putInt("mode",mode);
		outState.putBoolean("is_live",is_live);
		if(share_url!=null) outState.putString("share_url",share_url);
		
		outState.putBoolean("is_stopper_set",is_stopper_set);
		outState.putBoolean("TS_playing_current",TS_playing_current);
		outState.putBoolean("preroll_checked",preroll_checked);
		outState.putBoolean("disclaimer_closed",disclaimerClosed);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v6_frag_program_detail, container, false);
	}
	
	private View mView;
	EventsAdapter events_adapter;
	
	float ticker_scroll_speed;

	Button btnShare,btnMyList;
	AuthView wvTopicsBrowser;
	LinearLayout llTopics;
	AuthView wvwProgramDetail;
	ImageButton btnFmTuner;
	TextView tvFmStatus;
	
	@Override public void onViewCreated(View v,Bundle savedInstanceState){
		super.onViewCreated(v,savedInstanceState);
		
		// mode and is_live are read here, before the views are built, because HeaderController takes
		// mode as it is built below. The other saved fields wait for onViewStateRestored.
		if(savedInstanceState!= null){
			mode = savedInstanceState.getInt("mode");
			is_live = savedInstanceState.getBoolean("is_live");
		}else if(firstInitialize && getArguments() != null){
			mode = getArguments().getInt("mode",mode);
			is_live = getArguments().getBoolean("is_live",is_live);
		}
		
		mView = v;
		
		btnShare = (Button)v.findViewById(R.id.btnShare);
		btnMyList  = (Button)v.findViewById(R.id.btnMyList);
		
		btnLeft = v.findViewById(R.id.btnLeft);
		btnRight = v.findViewById(R.id.btnRight);
		
		btnDetailBack = (Button)v.findViewById(R.id.btnDetailBack);
		btnPlay = (ImageButton)v.findViewById(R.id.btnPlay);
		llScrollInner = v.findViewById(R.id.llScrollInner);
		vBannerBorder = v.findViewById(R.id.vBannerBorder);
		btnBanner = (ImageView)v.findViewById(R.id.btnBanner);
		ibBannerTab = v.findViewById(R.id.ibBannerTab);
		llStationTime = v.findViewById(R.id.llStationTime);

		llFmBar = v.findViewById(R.id.llFmBar);
		btnFmEnabled = (ImageButton)v.findViewById(R.id.btnFmEnabled);
		tvFmStatus = (TextView)v.findViewById(R.id.tvFmStatus);
		btnFmTuner = (ImageButton)v.findViewById(R.id.btnFmTuner);

		tvTime = (TextView)v.findViewById(R.id.tvTime);
		tvProgramTitle = (TickerTextView2)v.findViewById(R.id.tvProgramTitle);
		tvPerformer = (TextViewMultilineEllipsize)v.findViewById(R.id.tvPerformer);
		buffer_indicator_outer = v.findViewById(R.id.buffer_indicator_outer);
		buffer_indicator_inner = v.findViewById(R.id.buffer_indicator_inner);
		tvFuture = (TextView)v.findViewById(R.id.tvFuture);
		tvAreaError = (TextView)v.findViewById(R.id.tvAreaError);
		llAreaError = v.findViewById(R.id.llAreaError);
		tvLogin= v.findViewById(R.id.tvLogin);
		btnLogin= v.findViewById(R.id.btnLogin);

		ivStation = (ImageView)v.findViewById(R.id.ivStation);
		ivProgram = (ImageView)v.findViewById(R.id.ivProgram);
		llProgramImage = v.findViewById(R.id.llProgramImage);

		llFlicker = (FlickLinearLayout)v.findViewById(R.id.llFlicker);
		scrollView = (ScrollView)v.findViewById(R.id.scrollView);
		llDetailMenu = (LinearLayout)v.findViewById(R.id.llDetailMenu);
		flDetailContent = v.findViewById(R.id.flDetailContent);
		
		seekbar = (TimeSeekBar)v.findViewById(R.id.seekbar);
		llNotError = v.findViewById(R.id.llNotError);
		tvError = (TextView)v.findViewById(R.id.tvError);
		lvEvents = (ListView)v.findViewById(R.id.lvEvents);
		
		flDetailContent = v.findViewById(R.id.flDetailContent);
		
		rlTimelineHeader= v.findViewById(R.id.rlTimelineHeader);
		btnFacebook= v.findViewById(R.id.btnFacebook);
		btnTwitter= v.findViewById(R.id.btnTwitter);
		btnComment= v.findViewById(R.id.btnComment);
		vTimelineHeaderBorder= v.findViewById(R.id.vTimelineHeaderBorder);
		btnWebSite= v.findViewById(R.id.btnWebSite);
		tvWebSiteURL= (TextView)v.findViewById(R.id.tvWebSiteURL);
		
		flBanner= v.findViewById(R.id.flBanner);

		tvTimefreeAvailable= (TextView)v.findViewById(R.id.tvTimefreeAvailable);
		tvTimefreeLimiter= (TextView)v.findViewById(R.id.tvTimefreeLimiter);
		panelProgramInfo = v.findViewById(R.id.panelProgramInfo);
		svProgramInfo =     v.findViewById(R.id.svProgramInfo);
		vWebSiteButtonBorder1 =     v.findViewById(R.id.vWebSiteButtonBorder1);
		vWebSiteButtonBorder2 =     v.findViewById(R.id.vWebSiteButtonBorder2);
		
		llTopics = (LinearLayout)v.findViewById(R.id.llTopics);
		tvPerformer.configure(2, 10f, 0xff333333, Gravity.CENTER);
		
		panelTopicsBrowser = v.findViewById(R.id.panelTopicsBrowser);
		panelTopicsBrowserHeader = v.findViewById(R.id.panelTopicsBrowserHeader);
		tvTopicsBrowserTitle = (TextView)v.findViewById(R.id.tvTopicsBrowserTitle);
		btnTopicsBrowserBack = v.findViewById(R.id.btnTopicsBrowserBack);

		wvTopicsBrowser = new AuthView(delegate.getActivity().host,delegate.getController(),delegate.getConfig(),false
		, v.findViewById(R.id.wvTopicsBrowser)
		, "topics_browser"
		, new AuthView.AuthCallback() {
			@Override public void onClosed() {
			}
			@Override public void onOpenUrl(String url) {
				delegate.getActivity().openUrl(url);
			}
			@Override public void onPageLoaded(String title) {
				tvTopicsBrowserTitle.setText(title);	
			}
		});
		
		wvwProgramDetail = new AuthView(
			delegate.getActivity().host
			, delegate.getController()
			, delegate.getConfig()
			,true
			, v.findViewById(R.id.wvwProgramDetail)
			,"program-detail"
			, new AuthView.AuthCallback() {
				@Override public void onClosed() {}
				@Override public void onPageLoaded(String s) {}
				@Override  public void onOpenUrl(String url) {delegate.getActivity().openUrl(url); }
			});
		
		for( int id : btn_id_list ){
			View btn;
			btn = v.findViewById(id);
			if( null == btn) continue;
			btn.setOnClickListener(this);
		}
		
		// populate program image sizes
		ivProgram_width = (int)(0.5f + delegate.displayMetrics.widthPixels * 0.5483f);
		ivProgram_height = (int)(0.5f+ivProgram_width / 1.6f);
		
		ViewGroup.LayoutParams lp;
		{
			lp = llProgramImage.getLayoutParams();
			lp.width = ivProgram_width;
			lp.height = ivProgram_height;
		}

		inset_play_blue = new InsetDrawable(ContextCompat.getDrawable(delegate.getActivity(), R.drawable.detail_playstart_blue) ,0,0,0,0);
		inset_play_pink= new InsetDrawable(ContextCompat.getDrawable(delegate.getActivity(), R.drawable.detail_playstart_pink) ,0,0,0,0);
		inset_pause_blue= new InsetDrawable(ContextCompat.getDrawable(delegate.getActivity(), R.drawable.detail_pause_blue) ,0,0,0,0);
		inset_pause_pink= new InsetDrawable(ContextCompat.getDrawable(delegate.getActivity(), R.drawable.detail_pause_pink) ,0,0,0,0);
		
		// populate list views
		events_adapter = new EventsAdapter();
		timeline_adapter = new TimelineAdapter();
		song_adapter = new SongAdapter();
		
		header_player = new HeaderController(
			delegate
			,mView
			,true
			,true
			,mode
			, new HeaderController.HeaderInfoSource() {
				@Override
				public String getLiveStationId() {
					return station != null ? station.stationId: null;
				}

				@Override
				public long getTimeshiftSeekTime() {
					// 0 stands for "no timefree date" while live. In timeshift the date is
					// target_time, so it follows the last saved or restored position.
					return is_live ? 0L :target_time;
				}

				@Override
				public String getTimeshiftStationId() {
					return station != null ? station.stationId: null;
				}

				@Override
				public String getTimeshiftAreaId() {
					return aor != null && aor.area != null ? aor.area.id :null;
				}
			}
		);
		
		// The ticker title scrolls at 50 dp per unit of its own timing, converted to pixels so the
		// speed matches across densities.
		ticker_scroll_speed = delegate.dipToPixelsFloat(50f);
		tvProgramTitle.setCallback(new TickerTextView2.TickerScrollListener() {
			@Override
			public void onScrollLoop() {
				tvProgramTitle.setScrollPosition(0,ticker_scroll_speed);
			}
			
			@Override
			public boolean shouldAnimate() {
				// The ticker animation runs only while the fragment is resumed, so a hidden detail
				// page does not keep redrawing.
				return isResumed();
			}
		});
		tvProgramTitle.setScrollAndAlignment(true,1);
		
		// A flick is abandoned once the finger drifts more than 8 dp vertically, and recognised
		// once it moves at least 8 dp horizontally. This leaves vertical scrolling to the
		// ScrollView.
		final float flick_start_max_y = delegate.dipToPixelsFloat(8f);
		final float flick_start_min_x = delegate.dipToPixelsFloat(8f);
		final float flick_end_min_velocity_x = delegate.dipToPixelsFloat(750f);
		llFlicker.setCallback(new FlickLinearLayout.FlickListener(){
			@Override public boolean shouldCancelFlick(float start_diff_x,float start_diff_y){
				boolean failed = Math.abs(start_diff_y) > flick_start_max_y;
				return failed;
			}
			@Override public boolean shouldStartFlick(float start_diff_x,float start_diff_y){
				float a = Math.abs(start_diff_x);
				boolean matched = a >= flick_start_min_x ;
				if(a > 0) log.d("checkFlingStart %.2f %.2f %s", a, flick_start_min_x, matched);
				
				return matched;
			}
			@Override public void onFlick(float velocity_x,float velocity_y){
				// Station flicks apply only to live playback. In timeshift a fling does nothing
				// here.
				if(is_live){
					// The fling counts only at 750 dp/s or more horizontally and at least 1.5
					// times its vertical speed. Diagonal swipes are ignored.
					if( Math.abs(velocity_x) >= flick_end_min_velocity_x
						&& Math.abs(velocity_x) >= Math.abs(velocity_y) * 1.5f
					){
						// 同じ時間帯から局間をフリック
						// (x<0なら右から左方向 ＝ 次の放送局)
						flick_station(velocity_x > 0 ? -1 : 1);
					}else{
						log.d("onFlingEnd: not flick %s,%s", velocity_x, velocity_y);
					}
				}
			}
		});
		
		title_text_last = null;
		
		// The banner tab uses a 24 dp threshold. Tap toggles the banner, fling up shows it, fling
		// down hides it.
		mView.findViewById(R.id.ibBannerTab).setOnTouchListener(new View.OnTouchListener() {
			final GestureDetector gd = new GestureDetector(getActivity(),new SwipeGestureListener(
				delegate.dipToPixelsFloat(24)
				,new SwipeGestureListener.SwipeListener() {
				@Override public void onSingleTap (){
					setBannerHidden(!banner_hidden,true);
				}
				@Override public void onSwipeNext(){
					setBannerHidden(false,true);
				}
				@Override public void onSwipePrevious(){
					setBannerHidden(true,true);
				}
				
			}));
			@Override public boolean onTouch(View v, MotionEvent event) {
				return gd.onTouchEvent(event);
			}
		});
		
		cmBroadcastReceiver = new BroadcastReceiver(){
			@Override public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(action == null  ) return;
				// Companion banners are gated by the show_rpaa_banner config. Any value other than
				// "1", including missing, ignores both show and close broadcasts.
				String show_rpaa_banner = delegate.getController().getDataStore().getConfig().getFirst("show_rpaa_banner");
				if( show_rpaa_banner == null || !show_rpaa_banner.equals("1") ) return;
				
				if(action.equals(delegate.getConfig().getDeviceId())){
					TetBannerInfo data = TetBannerInfo.fromBundle(intent.getBundleExtra("companion_banner_data"));
					// A banner appears only for live playback on a resumed fragment, and never
					// stacks on one already showing.
					if(data == null || ! isResumed() ) return;
					if( !is_live ) return;
					if( cmDialog != null &&cmDialog.isShowing() ) return;
					CompanionBannerDialog d = new CompanionBannerDialog();
					cmDialog = d.show(
						delegate.getActivity()
						,data.imageUrl
						,data.imageTrackingUrls
						,data.imageLinkUrl
						,data.tetCreateviewUrl
						,data.tetClickUrl
						,null
					);
					cmDialog.show();
				}else if(action.equals(delegate.getConfig().getUserAgent())){
					// cmDialog is cleared after dismissal so the next show broadcast is not
					// blocked by a dead dialog.
					if( cmDialog != null &&cmDialog.isShowing() ){
						cmDialog.dismiss();
						cmDialog  =null;
					}
				}
			}
		};
	}
	private Dialog cmDialog;

	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// Program state is reset before restoring, so the flick calls below start from an empty
		// detail view.
		resetProgramDetail();
		
		boolean force_seek = false;
		String area_id;
		String program_url;
		if(savedInstanceState != null){
			log.d("restore from savedInstanceState");
			area_id = savedInstanceState.getString("area_id");
			// program_url holds the station id, saved under "station_id".
			program_url=savedInstanceState.getString("station_id");
			target_time=savedInstanceState.getLong("target_time",target_time);
			mode = savedInstanceState.getInt("mode",mode);
			is_live = savedInstanceState.getBoolean("is_live",is_live);
			share_url = savedInstanceState.getString("share_url");
			is_stopper_set =    savedInstanceState.getBoolean("is_stopper_set",  is_stopper_set);;
			TS_playing_current =savedInstanceState.getBoolean("TS_playing_current",TS_playing_current);
			preroll_checked =   savedInstanceState.getBoolean("preroll_checked",preroll_checked);
			disclaimerClosed = savedInstanceState.getBoolean("disclaimer_closed",disclaimerClosed);
		}else{
			Bundle arguments = getArguments();
			if(arguments == null) throw new RuntimeException("fragment arguments is null");
			
			// area_id
			if(aor!=null){
				area_id =  aor.getStationId();
			}else{
				log.d("read area_id from args.");
				area_id =  arguments.getString("area_id");
			}

			// station_id
			if(station != null){
				program_url = station.stationId;
			}else{
				log.d("read station_id from args.");
				program_url = arguments.getString("station_id");
			}
			
			// target_time
			if( target_time == 0){
				target_time = arguments.getLong("target_time", target_time);
				log.d("read target_time from args. %s",ProgramTime.formatCompactTimestamp(target_time));
			}
			
			// Playback flags and force_seek are taken from arguments only on the first initialize.
			// Later view rebuilds never re-trigger a forced seek.
			if( firstInitialize){
				log.d("initialize is_stopper_set");
				is_stopper_set=false;
				TS_playing_current=false;
				force_seek = arguments.getBoolean("force_seek",false);
				share_url = arguments.getString("share_url");
			}
		}

		log.d("is_stopper_set=%s,TS_playing_current=%s",is_stopper_set,TS_playing_current);
		// startLive and startTimeShift may change is_stopper_set as a side effect. The value
		// from before the call is put back so a restore does not alter the stopper state.
		boolean old_is_stopper_set = is_stopper_set;
		
		if( is_live ){
			startLive(mode,program_url,area_id);
		}else{
			startTimeShift(mode,program_url,area_id,this.target_time,force_seek,"onViewStateRestored",share_url);
		}
		
		if( is_stopper_set != old_is_stopper_set ){
			is_stopper_set = old_is_stopper_set;
			log.d("restore is_stopper_set: %s" , is_stopper_set);
		}
		applyCommentTarget(delegate.getActivity().getCommentTarget());
		
		check_account();
	}

	@Override
	public void onProgressChanged(TimeSeekBar seek_bar, long progress, boolean fromUser) {
		// seek_by_user records whether any change during this touch came from the user. It is
		// reset at touch start and checked at touch end.
		if(fromUser) seek_by_user =true;
	}

	@Override
	public void onSeekStart(TimeSeekBar seek_bar) {
		// last_progress keeps the pre-drag offset, so the seek at release can pass the position it
		// started from.
		last_progress = seek_bar.getProgress();
		seek_by_user = false;
		// Parent layouts are told not to intercept touches while dragging, so horizontal drags on
		// the seekbar are not taken as station flicks or vertical scrolls.
		llFlicker.requestDisallowInterceptTouchEvent(true);
		scrollView.requestDisallowInterceptTouchEvent(true);
	}

	@Override
	public void onSeekEnd(TimeSeekBar seek_bar) {
		llFlicker.requestDisallowInterceptTouchEvent(false);
		scrollView.requestDisallowInterceptTouchEvent(false);
		// A seek happens only when the user actually moved the bar. Offsets are converted to
		// absolute times by adding program_start.
		if( seek_by_user ) TS_seekTo(program_start + seek_bar.getProgress(),program_start + last_progress,false,false);
	}
	// 対象の放送局リスト
	Station.StationList station_list;
	int station_index;
	// ライブ再生の場合、現在再生中の番組情報
	StationMap live_program_map;
	PopupWindow performer_popup;
	LocalStationTask local_station_task;
	LoadRequest last_program_request;

	SolvolorPreRoll next_jacket_item;
	long jacket_next_show = 0L;

	@Override public void onDestroyView(){
		disposeDetailMenu();
		if(mView != null ){
			header_player.unbind(mView);
			for(int id : btn_id_list){
				View view = mView.findViewById(id);
				if(view == null) continue;
				view.setOnClickListener(null);
			}

			if(ibBannerTab != null){
				ibBannerTab.setOnTouchListener(null);
			}

		}

		if(wvwProgramDetail != null){
			wvwProgramDetail.destroy();
			wvwProgramDetail = null;
		}

		if(local_station_task != null){
			local_station_task.cancel(true);
			local_station_task=null;
		}

		if(last_program_request != null){
			last_program_request.cancel();
			last_program_request = null;
		}

		// The receiver is unregistered if it was registered; the field is kept.
		if(cmBroadcastReceiver != null){
			try{
				delegate.getActivity().unregisterReceiver(cmBroadcastReceiver);
			}catch(IllegalArgumentException ignored){
				// never registered
			}
		}

		super.onDestroyView();
	}

	@Override public void onDestroy(){
		if(llFlicker != null){
			llFlicker.setCallback(null);
			detachView(llFlicker);
		}
		super.onDestroy();
	}
	void setUIColor(View parent){

		header_player.applyMode(mode,is_live,is_blue,getAreaOrRegionId());

		// シークバーの色は青/ピンクに関わらず固定
		seekbar.setColor(0xffe73c64);

		parent.findViewById(R.id.borderHeaderBottom).setBackgroundColor( is_blue?0xff7fb8cf:0xffdf9dad);
		vBannerBorder.setBackgroundColor(0xffc5c5c5);
		llScrollInner.setBackgroundColor( is_blue ? 0xffe9f8fc : 0xfffdf2f2);

		btnDetailBack.setCompoundDrawablesWithIntrinsicBounds(0,0
		, (is_blue?R.drawable.detail_sub_close_blue:R.drawable.detail_sub_close_pink)
		,0
		);
		btnShare.setBackgroundResource(is_blue ? R.drawable.state_button_bg_round16_border_blue:R.drawable.state_button_bg_round16_border_pink);
		btnMyList.setBackgroundResource(is_blue ? R.drawable.state_button_bg_round16_border_blue:R.drawable.state_button_bg_round16_border_pink);
		btnShare.setCompoundDrawablesWithIntrinsicBounds((is_blue==true?R.drawable.detail_share_blue:R.drawable.detail_share_pink) ,0,0,0) ;

		buffer_indicator_outer.setBackgroundColor((is_blue ==  true) ? 0xff7fb8cf : 0xffdf9dad);
		buffer_indicator_inner.setBackgroundColor((is_blue ==  true) ? 0xff00a7e9 : 0xffe73c64 );

		lvEvents.setDivider(new ColorDrawable(is_blue?0xff7fb8cf:0xffdf9dad));
		lvEvents.setDividerHeight(delegate.dipToPixels(0.5f));

		btnComment.setBackgroundResource(is_blue ? R.drawable.state_button_bg_round17_blue :  R.drawable.state_button_bg_round17_pink);

		vTimelineHeaderBorder.setBackgroundColor(	is_blue ? 0xff7fb8cf : 0xffdf9dad );

		vWebSiteButtonBorder1.setBackgroundColor( is_blue ? 0xff7fb8cf : 0xffdf9dad );
		vWebSiteButtonBorder2.setBackgroundColor( is_blue ? 0xff7fb8cf : 0xffdf9dad );
		tvWebSiteURL.setTextColor( is_blue ? 0xff00a7e9 : 0xffe73c64 );
		tvWebSiteURL.setCompoundDrawablesWithIntrinsicBounds((is_blue?R.drawable.detail_website_blue:R.drawable.detail_website_pink) ,0,0,0);
		tvWebSiteURL.setCompoundDrawablePadding(delegate.dipToPixels(8f));
		tvWebSiteURL.setGravity(Gravity.CENTER_VERTICAL);
		tvAreaError.setTextColor( is_blue ? 0xff00a7e9 : 0xffe73c64 );
		panelTopicsBrowserHeader.setBackgroundColor( is_blue ? 0xff00a7e9 : 0xffe73c64);
		btnLogin.setBackgroundResource(is_blue ?R.drawable.state_button_bg_round17_blue : R.drawable.state_button_bg_round17_pink);
	}

	boolean is_future ;

	public static class PlayRestriction {
		public final int type;
		public final String msg;
		PlayRestriction(int type,String msg ){
			this.type = type;
			this.msg = msg;
		}

	}

	/**
	 * Clears all per-program state and times to zero so later playback and seek code sees no
	 * program, then shows the message in place of the details.
	 */
	void showProgramError(String msg){
		delegate.handler.removeCallbacks(proc_updateSeekbar);
		closePerformerPopup();
		showing_program = null;

		program_start = 0;
		program_end = 0 ;
		program_duration = 0;
		mStreamTime = 0;
		mStreamTimeUpdate = 0;
		mIsPlaying = false;
		mIsCurrentStream = false;


		btnShare.setVisibility(View.GONE);
		btnMyList.setVisibility(View.GONE);
		llNotError.setVisibility(View.GONE);
		tvError.setVisibility(View.VISIBLE);
		tvError.setText(msg);
		tvTime.setText("");
		title_text_last = null;
		tvProgramTitle.clearItems();
		tvPerformer.setVisibility(View.INVISIBLE);
		ivProgram.setImageDrawable(delegate.getActivity().getLogoDrawable(is_blue));
		ivProgram.setTag(null);

		wvwProgramDetail.loadData(renderHTMLError("番組情報がありません"), "text/html");

		tvFuture.setVisibility(View.GONE);
		llAreaError.setVisibility(View.GONE);

		seekbar.setVisibility(View.GONE);
		seekbar.setEnabled(false);
		seekbar.setOnSeekBarChangeListener(null);
		seekbar.setDisableText("");
		// Station arrows appear only in live mode with more than one station to flick between.
		final boolean show_select_station = is_live && station_list != null && station_list.size() > 1;
		btnLeft.setVisibility(show_select_station ? View.VISIBLE : View.INVISIBLE);
		btnRight.setVisibility(show_select_station ? View.VISIBLE : View.INVISIBLE);

		updatePlayButton();
		updateDetailMenu();
	}
	String performer_popup_text;
	synchronized void showProgram(GuideParser.ProgramItem program) {
		if(getActivity() == null) return;

		// The tracking state is sent only once per is_aa_sent reset, using the first program
		// shown; later programs do not send again.
		if(!is_aa_sent){
			trackState(is_live ? ("live:"+station.stationId) : ("ts:"+station.stationId+":"+ProgramTime.formatBroadcastTimestamp(program.startMillis)));
			is_aa_sent=true;
		}

		showing_program = program;
		program_start = program.startMillis;
		program_end = program.endMillis ;
		// Duration is held to at least 1 ms so the seek bar never gets a zero or negative range,
		// and to at most Integer.MAX_VALUE ms.
		program_duration = clipLong(1,Integer.MAX_VALUE,program.endMillis - program.startMillis);

		btnShare.setVisibility(View.VISIBLE);
		btnMyList.setVisibility(View.VISIBLE);
		if(AlarmCanceller.hasDuplicate(delegate.appContext.getContentResolver(), program)){
			btnMyList.setCompoundDrawablesWithIntrinsicBounds(is_blue ? R.drawable.detail_mylist_blue:R.drawable.detail_mylist_pink,0,0,0) ;
		}else{
			btnMyList.setCompoundDrawablesWithIntrinsicBounds(is_blue ? R.drawable.detail_mylist_plus_blue:R.drawable.detail_mylist_plus_pink,0,0,0) ;
		}

		llNotError.setVisibility(View.VISIBLE);
		tvError.setVisibility(View.GONE);
		final ProgramTime.FormattedRange tr = ProgramTime.formatTimeRange(program.startMillis,program.endMillis,0);
		tvTime.setText(String.format("%s %s-%s", tr.label,tr.startTime,tr.endTime));

		final String title = program.title;
		// The ticker is rebuilt only when the title text changes, so a repeated showProgram for
		// the same title keeps its scroll position. Reset title_text_last to null to force a
		// rebuild.
		if( ! title.equals( title_text_last)){
			title_text_last = title;
			tvProgramTitle.clearItems();
			tvProgramTitle.addItem(title,0xff000000, delegate.dipToPixelsFloat(12.5f),0f,0f);
			tvProgramTitle.setScrollPosition(0f,ticker_scroll_speed);
		}

		String performer = program.performer == null ? null : program.performer.trim();
		boolean b = TextUtils.isEmpty(performer);
		if(b){
			tvPerformer.setVisibility(View.INVISIBLE);
			closePerformerPopup();
		}else{
			performer = "出演者：" + performer;
			// An open performer popup is closed only when its text differs from the new performer
			// line, so an unchanged performer keeps the popup open.
			if( performer_popup != null ){
				if(!performer_popup_text.equals(performer )){
					closePerformerPopup();
				}
			}
			tvPerformer.setVisibility(View.VISIBLE);
			tvPerformer.setText(performer);
		}

		// The web view wrapper is created lazily on the first program and reused; onDestroyView
		// disposes it and sets it to null so the next view builds a new one.
		if(wvwProgramDetail == null){
			wvwProgramDetail = new AuthView(
				delegate.getActivity().host,delegate.getController(),delegate.getConfig()
				,true
				,mView.findViewById(R.id.wvwProgramDetail)
				,"program-detail"
				,new AuthView.AuthCallback(){
					@Override  public void onClosed(){}
					@Override  public void onPageLoaded(String title){}
					@Override  public void onOpenUrl(String url){
						ProgramPlayerFragment.this.delegate.getActivity().openUrl(url);
					}
				}
			);
		}

		wvwProgramDetail.loadData(renderHTML(program),"text/html");

		if(TextUtils.isEmpty(program.programUrl)){
			tvWebSiteURL.setText("");
			btnWebSite.setVisibility(View.GONE);
		}else{
			tvWebSiteURL.setText(program.programUrl);
			btnWebSite.setVisibility(View.VISIBLE);
		}

		ActCustomSchema.lifecycle.display(
			ivProgram
			,program.imageUrl
			,delegate.getActivity().getLogoDrawable(is_blue)
		);
		final boolean show_select_station = is_live && station_list != null && station_list.size() > 1;
		btnLeft.setVisibility(show_select_station ? View.VISIBLE : View.INVISIBLE);
		btnRight.setVisibility(show_select_station ? View.VISIBLE : View.INVISIBLE);
		// Live and future programs cannot be seeked, and the periodic seek bar update is stopped;
		// only past timefree programs get a time range.
		if( is_live || is_future ){
			seekbar.setEnabled(false);
			seekbar.setOnSeekBarChangeListener(null);
			seekbar.setDisableText("");
			delegate.handler.removeCallbacks(proc_updateSeekbar);
		}else{
			seekbar.setEnabled(true);
			seekbar.setDisableText(null);
			seekbar.setRange(program_start,0,program_duration);
		}

		updateAreaErrorMessage();

		updatePlayButton();

		updateDetailMenu();
	}


	// 実際に再生して良いかの判断。
	public PlayRestriction getAreaErrorMessage(boolean end_program){
		return getAreaErrorMessage(delegate.appContext,delegate.getController(),station, showing_program, end_program,is_live);
	}
	public static PlayRestriction getAreaErrorMessage(Context context,SolvolorManager solvolor,Station station,GuideParser.ProgramItem showing_program,boolean end_program,boolean is_live){
		// ライブ再生中の番組ならタイムフリーの制限は見ない
		final boolean allow_current = is_live && ! end_program;

		// 一週間以上前の番組はエリアOKでも再生できない
		if( !allow_current
		&&TextUtil.parse_int(ProgramTime.formatYmdMillis(showing_program.startMillis),0)
		< TextUtil.parse_int(ProgramTime.formatYmdMillis(System.currentTimeMillis()-604800000L),0)
		){
			return new PlayRestriction(
				2
				,context.getString(R.string.timefree_program_too_old)
			);
		}

		// 放送局自体がタイムフリー対応していないパターン
		if( ! allow_current && ! station.timeFree ){
			return new PlayRestriction(
				3
				,context.getString(R.string.timefree_station_unsupported)
			);
		}

		// 契約エリア内からのアクセスか
		Station.StationList in_list = solvolor.getAreaData(solvolor.getCurrentArea().id);
		boolean in_area = in_list!=null && in_list.findById(station.stationId)!=null;

		if(in_area ){
			// 契約エリア内の放送局の場合、ts_in_ng=2は再生できない
			if( ! allow_current && showing_program.tsInNg.equals("2")) {
				return new PlayRestriction(
					3
					,context.getString(R.string.timefree_program_ng_in_area)
				);
			}
		}else{
			// 契約エリアではない放送局のとき、エリア外再生に対応していない場合は、
			// 会員の種類に関わらず再生エラーにする
			if( ! station.areaFree ){
				return new PlayRestriction(
					4
					,context.getString(R.string.areafree_station_unsupported)
				);
			}
			// Outside the contract area, a program barred out of area whose in-area flag is also
			// "2" reports the in-area message, so the in-area reason wins when both apply.
			if( ! allow_current && showing_program.tsOutNg.equals("2")){
				if(showing_program.tsInNg.equals("2")){
					return new PlayRestriction(
						3
						,context.getString(R.string.timefree_program_ng_in_area)
					);
				}else{
					return new PlayRestriction(
						3
						,context.getString(R.string.timefree_program_ng_out_area)
					);
				}
			}
			// Only reached when the station supports area-free and the program is allowed out of
			// area; then the login state decides. Unpaid members get type 4, others type 1, and
			// only type 1 shows the login button.
			if( ! solvolor.getLoginState().isAccountValid() ){
				if( solvolor.getLoginState().isPaidMember() ){
					// 無料会員
					return new PlayRestriction(4
						,context.getString(R.string.areafree_unpaid)
					);
				}else{
					return new PlayRestriction(1
						,context.getString(R.string.areafree_permission)
					);
				}

			}
		}
		return null;
	}

	private void updateAreaErrorMessage(){
		PlayRestriction pr = station != null ? getAreaErrorMessage(false) : null;

		// The future-broadcast notice is shown only when no restriction applies, so a restriction
		// message always takes its place.
		if(is_future && pr == null ){
			tvFuture.setVisibility(View.VISIBLE);
			tvFuture.setText(String.format("この番組は%s～配信予定です",ProgramTime.formatDateTimeWeekdayHourMinute(showing_program.startMillis)));
		}else{
			tvFuture.setVisibility(View.GONE);
		}

		llAreaError.setVisibility(pr != null ? View.VISIBLE : View.GONE);
		if(pr!=null) tvAreaError.setText(pr.msg);
		// From here pr is kept only for type 1, the case the login controls are for; other types
		// show the message with no login prompt.
		pr = ( pr!= null && pr.type ==1 )? pr : null;
		tvLogin.setVisibility( pr != null ? View.VISIBLE : View.GONE);
		btnLogin.setVisibility(pr != null ? View.VISIBLE : View.GONE);

	}

	private void Live_showProgram(){
		if(station==null){
			log.d("Live_showProgram: station is null");
			showProgramError("番組情報がありません");
			return;
		}
		if(live_program_map ==null){
			log.d("Live_showProgram: live_program_info is null");
			showProgramError("番組情報がありません");
			return;
		}
		GuideParser.ProgramItem program = (GuideParser.ProgramItem) live_program_map.get(station.stationId);
		if(program == null){
			log.d("Live_showProgram: missing program for station.");
			showProgramError("番組情報がありません");
			return;
		}
		showProgram(program);
	}

	private void mylist_click(){
		if(showing_program == null) return;
		// A program already in the list is not saved twice; the user is told instead.
		if(AlarmCanceller.hasDuplicate(delegate.appContext.getContentResolver(), showing_program)){
			delegate.sendStatus(true,"既に登録されています");
			return;
		}
		AlarmData alarm = AlarmEditFragment.createAlarm(delegate,showing_program,null);
		alarm.lastNotification = System.currentTimeMillis();
		showing_program.alarmEnabled = alarm.enabled = true;
		showing_program.alarmId = alarm.save(delegate.getActivity());
		log.d("alarm saved: id=%s",showing_program.alarmId);

		long id = AlarmCanceller.save(delegate.appContext,showing_program);
		delegate.sendStatus(false,"マイリストに追加しました");
		log.d("mylist saved: id=%s",id);
		// After saving, the ids on the shown item are set back to -1, so it does not keep the
		// saved record ids.
		showing_program.dbId = -1L;
		showing_program.alarmId = -1L;
	}

	void setStation(Station station_new,int new_station_index){
		// Changing station clears the stopper and auto-stop mode before the new station is shown.
		delegate.getController().setDelay(0L);

		stopAutoStopMode("setStation");
		station = station_new;
		station_index = new_station_index;

		if(station==null){
			ivStation.setImageDrawable(null);
		}else{
			Bitmap b = (Bitmap)delegate.getActivity().thumbnailCacheSmall.get(station.stationId);
			if( b == null ){
				ivStation.setImageDrawable(null);
			}else{
				ivStation.setImageBitmap(b);
			}
		}

		// In timefree mode the details wait for a program load, so a loading message is shown for
		// now; only live mode shows the program and restarts the feed loader at once.
		if(station == null ){
			showProgramError("放送局の指定が無効です");
			showFmStatus();
		}else if( ! is_live ){
			showProgramError("番組情報の読み込み中");
			showFmStatus();
		}else{
			Live_showProgram();
			showPlayStatus();
			restartFeedLoader();
		}
	}
	void flick_station(int delta){
		// 広告再生済みフラグをリセットする
		clearJacketTrigger();

		if(station_list==null) return;
		int size= station_list.size();
		// With fewer than two stations there is nothing to flick to, but the preroll flag above
		// has already been reset.
		if( size < 2 ) return;
		// Flicking wraps around: from index 0 with delta -1 it goes to size-1, and past the end it
		// returns to 0. Only a delta of ±1 is fully covered by this wrap.
		int new_station_index = station_index + delta;
		if(new_station_index < 0) new_station_index = size  - 1;
		if(new_station_index >= size) new_station_index = 0;

		resetFeedLoader();
		setStation((Station) station_list.get(new_station_index),new_station_index);
	}
	boolean chooseStationFromId(String station_id){
		int i,size;
		Station item;
		// Assumes station_list is non-null; startLive always builds it before calling this.
		size = station_list.size();
		for(i=0;i<size;++i){
			item=(Station) station_list.get(i);
			if(item.stationId.equals(station_id)){
				setStation(item,i);
				return true;
			}
		}
		log.d("chooseStationFromId: station not found in station list..");
		// An unknown id still calls setStation with null, so the screen shows the invalid-station
		// error rather than stale details.
		setStation(null,0);
		return false;

	}

	// 新しくライブ再生の表示を開始する
	public void startLive(int mode,String station_id,String area_or_region_id) {
		// 広告再生済みフラグをリセットする
		if(!preroll_checked){
			clearJacketTrigger();
		}
		log.d("startLive: mode=%s,station=%s,area_or_region=%s",mode,station_id,area_or_region_id);

		resetFeedLoader();

		resetTimefreeLimiter();
		
		// resolve area_or_region
		aor = delegate.getController().resolveStation(area_or_region_id,station_id,0);
		// An unresolvable area or station shows a dialog and returns to the live top screen; the
		// fields below are left unchanged.
		if(aor==null){
			AlertDialog dialog= new AlertDialog.Builder(delegate.getActivity())
			.setMessage("放送局の指定が無効です")
				.setCancelable(true)
				.setNegativeButton(R.string.close,null)
				.create();
			delegate.showDialog(dialog);
			delegate.getActivity().openLiveTop(null,9,8);
			return;
		}else{
			log.d("startLive: resolved area_or_region=%s",aor.getStationId());
		}

		station_list = new Station.StationList();
		boolean in = delegate.getController().getLoginState().isAccountValid();
		Station.StationList in_list = delegate.getController().getAreaData(delegate.getController().getCurrentArea().id);
		for(Station s : (Iterable<Station>) aor.stations){
			// A station is listed when it is in the local area's list, or when it supports
			// area-free and the user is area-free; the requested station is always kept so the
			// choice below can find it.
			boolean areafree_available = in_list!=null && in_list.findById(s.stationId)!=null || ( s.areaFree && in);
			// areafree available , or matched station
			if(areafree_available || s.stationId.equals(station_id)){
				station_list.add(s);
			}
		}

		this.mode = mode;
		this.is_future = false;
		this.is_live= true;
		this.is_blue = true;
		this.share_url = null;
		// The colors must be applied before choosing the station, since showProgram and
		// showProgramError draw icons with the current is_blue.
		setUIColor(mView);
		chooseStationFromId(station_id);
	}

	/**
	 * Cancels any pending jacket display and clears the queued item so a new station starts with
	 * no leftover preroll.
	 */
	void clearJacketTrigger(){
		preroll_checked=false;
		delegate.handler.removeCallbacks(proc_jacket_show );
		next_jacket_item = null;
		jacket_next_show = 0;
	}
	
	/**
	 * Shows a jacket item no sooner than 5 seconds after the first call with bShow=true; while
	 * jacket_next_show is nonzero, further bShow=true calls do nothing, so the list is fetched
	 * once per show cycle.
	 */
	void updateJacket(boolean bShow) {
		if(bShow && jacket_next_show == 0) {
			log.d("jacket: start xml loading..");
			// Drops any show already queued before a new item is chosen, so a stale item cannot
			// fire.
			delegate.handler.removeCallbacks(proc_jacket_show);
			next_jacket_item = null;
			// 5秒の幅を設ける
			jacket_next_show = System.currentTimeMillis() + 5000;
			
			String url = delegate.getConfig().getUrl(51)+"/jacket-list.xml";
			
			new AsyncTask<Void,Void,SolvolorPreRoll>(){
				// The client is given this task's cancel check, so cancelling the task stops the
				// download.
				final HttpRequest client = new HttpRequest(30000,10,"jacket",this::_isCancelled) ;
				boolean _isCancelled(){ return isCancelled(); }
				@Override protected SolvolorPreRoll doInBackground(Void... params) {
					try {
						byte[] data = client.fetch(url);
						if(data == null || data.length == 0) {
							log.e("updateJacket: missing data: %s",url);
						} else {
							SolvolorPreRoll.PreRollList list = SolvolorPreRoll.parse(data,log);
							if( list != null && list.size() > 0 ) {
								// One item is picked from the list by a random float, so repeated
								// showings can pick different items.
								SolvolorPreRoll result = list.pickWeighted(delegate.getRandom().nextFloat());
								return result;
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
					return null;
				}
				@Override protected void onPostExecute(SolvolorPreRoll item) {
					// The fragment may have been paused while the download ran; posting then would
					// show a jacket on a hidden screen.
					if( ! isResumed() ) {
						log.d("jacket: onPostExecute: fragment not resumed.");
						return;
					}
					if( item == null ) {
						log.d("jacket: onPostExecute: missing SolvolorPreRoll item");
						return;
					}
					// updateJacket(false) may have cleared jacket_next_show while the download
					// ran; that cancel wins and the result is dropped.
					if(jacket_next_show <= 0 ) {
						log.d("jacket: onPostExecute: jacket_next_show is zero.");
						return;
					}
					log.d("jacket: onPostExecute: set trigger..");
					next_jacket_item = item;
					
					long now = System.currentTimeMillis();
					// Waits out whatever remains of the 5 second gap; if the download took longer,
					// the item is shown at once. Example: download done 2 s after start gives a
					// 3000 ms delay, after 7 s gives 0.
					long delay = jacket_next_show - now;
					if( delay < 0 ) delay = 0;
					delegate.handler.postDelayed(proc_jacket_show,delay);
				}
			}.execute();
		} else if( !bShow ) {
			log.d("jacket: onPostExecute: clear trigger.");
			delegate.handler.removeCallbacks(proc_jacket_show);
			jacket_next_show = 0;
			next_jacket_item = null;
		}
	}
	
	
	/** 放送局、エリアを変更してタイムシフトに復帰
	 */
	public void startTimeShift(
		int mode
		,String station_id
		,String area_or_region
		,long target_time
		,boolean bForceSeek
		, String caller,String share_url) {
		// Preroll state is reset only when it has not been checked yet, so a change of station
		// keeps an existing check.
		if(!preroll_checked) clearJacketTrigger();
		
		log.d("startTimeShift: mode=%s,station=%s,area_or_region=%s,target_time=%s,bForceSeek=%s,caller=%s"
				, mode,station_id,area_or_region,ProgramTime.formatCompactTimestampFull(target_time),bForceSeek,caller);

		resetFeedLoader();
		resetTimefreeLimiter();

		SolvolorManager solvolor = delegate.getController();
		// A null result means the area/region and station do not resolve; the user gets a dialog
		// and is sent to the timefree top instead.
		aor = solvolor.resolveStation(area_or_region,station_id,1);
		if(aor == null){
			AlertDialog dialog = new AlertDialog.Builder(delegate.getActivity())
				.setMessage("放送局の指定が無効です")
				.setCancelable(true)
				.setNegativeButton(R.string.close, null)
				.create();
			delegate.showDialog(dialog);
			delegate.getActivity().openProgramArchive(null, null,0, 9,8);
			return;
		}
		
		station_list = aor.stations;
		
		this.target_time = target_time;
		this.mode = mode;
		is_live = false;
		// A target time past the pseudo time counts as a future program; future programs use the
		// blue colour scheme.
		is_future = target_time > delegate.getPlayerState().getElapsedTime();
		is_blue = is_future;
		this.share_url = share_url;

		setUIColor(mView);
		
		// The error panel shows a loading message until LocalStationTask fills in the program.
		showProgramError("番組情報の読み込み中");

		// 放送局がサポートされてるか
		if( ! chooseStationFromId(station_id) ) {
			delegate.sendStatus(false,"放送局の指定が無効です");
			return;
		}
		
		// ローカル放送局の取得とタイムスタンプ
		local_station_task = new LocalStationTask(bForceSeek);
		local_station_task.execute();
	}

	void resetTimefreeLimiter() {
		delegate.handler.removeCallbacks(proc_update_limiter);
	}

	/**
	 * Opens a detail sub-page only after the footer has finished its 333 ms hide; returns without
	 * doing anything if there is no program, the page is already open, or the footer is already
	 * hidden.
	 */
	void openProgramDetailDelayed(final int sub_type) {
		if(showing_program==null) return;
		if( showing_sub == sub_type ) return;
		if( header_player.bottomFader.isShown() ) return;
		header_player.bottomFader.showAll(true,333, new Runnable(){
			@Override
			public void run() {
				openProgramDetail(sub_type);
			}});
	}
	
	int scroll_amount;
	
    // アニメーション前のコンテンツ領域の高さ
	int flDetailContent_height;
	
	private void openProgramDetail(final int showing_sub) {
		closePerformerPopup();
		closeTopicsBrowser(false);

		if(showing_program==null) return;
		
		if(this.showing_sub == showing_sub) return;
		this.showing_sub = showing_sub;
		
		// Computed once on first open and cached: the flicker height minus two thirds of the
		// program image height, rounded. Example: 1200 - (600*0.667+0.5) = 1200 - 400 = 800.
		if(flDetailContent_height == 0 ) {
			int rest_height = llFlicker.getHeight() - (int)(ivProgram_height * 0.667f + 0.5f);
			flDetailContent_height = rest_height;
		}
		
		View mView = this.mView;
		// Cached on first open as 37.6% of the station/time row height, so later opens scroll to
		// the same offset.
		if( scroll_amount == 0 && mView != null  ) {
			scroll_amount = (int) ( llStationTime.getHeight() * 0.376f + 0.5f );
		}
		
		scrollView.smoothScrollTo(0, scroll_amount);
		
		// The web site button is shown only when a URL is set; the song page hides it again below.
		btnWebSite.setVisibility(TextUtils.isEmpty( tvWebSiteURL.getText() ) ? View.GONE:View.VISIBLE);

		switch(showing_sub) {
		case 1: // program
			rlTimelineHeader.setVisibility(View.GONE);
			panelProgramInfo.setVisibility(View.VISIBLE);
			lvEvents.setVisibility(View.GONE);
			// webサイトへの誘導残す
			svProgramInfo.scrollTo(0, 0);
			break;
		
		case 2: // event
			rlTimelineHeader.setVisibility(View.GONE);
			panelProgramInfo.setVisibility(View.GONE);
			lvEvents.setVisibility(View.VISIBLE);
			// Setting the adapter to null first makes the ListView rebuild its rows even when the
			// same adapter is set again.
			lvEvents.setAdapter(null);
			lvEvents.setAdapter(events_adapter);
			lvEvents.setOnItemClickListener(events_adapter);
			resetEventsScrollPosition();
			break;
			
		case 3: // timeline
			rlTimelineHeader.setVisibility(View.VISIBLE);
			panelProgramInfo.setVisibility(View.GONE);
			lvEvents.setVisibility(View.VISIBLE);
			lvEvents.setAdapter(null);
			lvEvents.setAdapter(timeline_adapter);
			lvEvents.setOnItemClickListener(null);
			resetEventsScrollPosition();
			proc_timeline_time.run();
			break;
		case 4: // song
			rlTimelineHeader.setVisibility(View.GONE);
			panelProgramInfo.setVisibility(View.GONE);
			lvEvents.setVisibility(View.VISIBLE);
			btnWebSite.setVisibility(View.GONE);
			lvEvents.setAdapter(null);
			lvEvents.setAdapter(song_adapter);
			lvEvents.setOnItemClickListener(song_adapter);
			resetEventsScrollPosition();
			break;
		}
		
		// The second smoothScrollTo in onAnimationEnd repeats the scroll after the layout has
		// changed height during the animation.
		header_player.bottomFader.showAll(true,0,null);
		llScrollInner.clearAnimation();
		Animation anim = new ScrollInnerAnimation(false);
		anim.setAnimationListener(new Animation.AnimationListener(){
			@Override public void onAnimationEnd(Animation animation) {
				scrollView.smoothScrollTo(0, scroll_amount);
			}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationStart(Animation animation) {}
		});
		llScrollInner.startAnimation(anim);

		btnDetailBack.clearAnimation();
		float f = ( delegate.displayMetrics.widthPixels * 0.624f / 2 );
		// Right padding puts the back button at a quarter of 62.4% of the screen width, minus
		// 19.25dp. Example: width 1080 gives f=336.96 and padding 168 - dp2px(19.25).
		btnDetailBack.setPadding(0, 0, (int)( f / 2 + 0.5f - delegate.dipToPixelsFloat(19.25f) ), 0);
		
		Animation anim_alpha = new Animation(){
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// The parent layout is also requested each frame, so views placed around the
				// button follow its alpha change.
				btnDetailBack.setAlpha(interpolatedTime);
				btnDetailBack.requestLayout();
				btnDetailBack.getParent().requestLayout();
			}};
		anim_alpha.setAnimationListener(new Animation.AnimationListener(){
			@Override public void onAnimationEnd(Animation animation) {
				btnDetailBack.setAlpha(1);
				btnDetailBack.requestLayout();
				btnDetailBack.getParent().requestLayout();
			}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationStart(Animation animation) {}
		});
		anim_alpha.setDuration(333);
		btnDetailBack.setVisibility(View.VISIBLE);
		btnDetailBack.startAnimation(anim_alpha);

		Animation anim_scroll = new DetailContentAnimation(false);
		flDetailContent.startAnimation(anim_scroll);
	}
	
	/**
	 * Puts the detail area back to closed at once, with no animation, by setting its height to 0.
	 */
	private void resetProgramDetail() {
		showing_sub = 0;
		
		llScrollInner.clearAnimation();
		btnDetailBack.clearAnimation();
		
		btnDetailBack.setVisibility(View.GONE);
		
		flDetailContent.clearAnimation();
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)flDetailContent.getLayoutParams();
		lp.height = 0;
		flDetailContent.setLayoutParams(lp);

		panelProgramInfo.setVisibility(View.GONE);
		
		lvEvents.setVisibility(View.GONE);
	}

	void closeProgramDetail(){
		// Works only on an open page; showing_sub is cleared first, so a second call during the
		// animation does nothing.
		if( showing_sub == 0 ) return;
		showing_sub = 0;
		
		log.d("closeProgramDetail 1");
		scrollView.smoothScrollTo(0, 0);
		
		// アニメーションをセット
		llScrollInner.clearAnimation();
		Animation anim_scroll = new ScrollInnerAnimation(true);
		llScrollInner.startAnimation(anim_scroll);
		
		btnDetailBack.clearAnimation();
		Animation anim_alpha = new Animation(){
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				btnDetailBack.setAlpha(1-interpolatedTime);
				btnDetailBack.requestLayout();
				btnDetailBack.getParent().requestLayout();
				log.d("closeProgramDetail applyTransformation %s",interpolatedTime);
			}};
		anim_alpha.setAnimationListener(new Animation.AnimationListener(){
			@Override public void onAnimationEnd(Animation animation) {
				// The footer is shown again only after the back button has faded out.
				btnDetailBack.setVisibility(View.GONE);
				scrollView.smoothScrollTo(0, 0);
				log.d("closeProgramDetail animation end proc");
				header_player.bottomFader.showAll(false,333,null);
			}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationStart(Animation animation) {}
		});
		anim_alpha.setDuration(333);
		btnDetailBack.setVisibility(View.VISIBLE);
		btnDetailBack.startAnimation(anim_alpha);
		log.d("closeProgramDetail startAnimation");
		
		flDetailContent.clearAnimation();
		Animation anima_detail = new DetailContentAnimation(true);
		flDetailContent.startAnimation(anima_detail);
	}
	
	/** 「ストリーミング中のURIと現在のURIが一致するか」を判定して可視状態を更新する
	 */
	void TS_updateStatusUI(boolean bDoUpdateJacket){
		if(showing_program==null) {
			log.d("TS_updateStatusUI: missing program information");
			TS_playing_current_strict = false;
			return;
		}
		boolean previous_TS_playing_current = TS_playing_current;
		
		PlayStatusReceiver playStatus = delegate.getPlayerState();
		
		mIsPlaying = playStatus.isPlaying();
		if( ! mIsPlaying ) {
			TS_playing_current_strict = TS_playing_current = false;
			if(previous_TS_playing_current) {
				log.d("TS_updateStatusUI: TS_playing_current=false. cause=!mIsPlaying");
			}
		}
		long stream_time = playStatus.getStreamTime();
		long stream_time_update = playStatus.getStreamTimeUpdate();
		
		boolean time_valid =  (stream_time_update>0 &&  stream_time>0 );
		if(time_valid  != previous_time_valid) {
			previous_time_valid = time_valid;
			if(time_valid) {
				log.d("time valid. %s %s"
					,ProgramTime.formatCompactTimestampFull(stream_time)
					,ProgramTime.formatCompactTimestampFull(stream_time_update)
				);
			} else {
				log.d("time not valid.");
			}
		}
		
		// Stays 0 unless the stream is this program, so seekbar code can tell a live position from
		// a fallback.
		mStreamTimeUpdate = 0;
		
		if( ! time_valid  ) {
			// With no valid time, TS_playing_current and mIsCurrentStream keep their last values;
			// only the strict flag is cleared.
			TS_playing_current_strict = false;
		} else {
			
			Station playing_station = playStatus.getStation();
			
			boolean cond1 = (playing_station!=null && station.stationId.equals(playing_station.stationId));
			boolean cond2 = (program_start <= stream_time && stream_time < program_end);
			
			mIsCurrentStream = cond1 && cond2;
			
			TS_playing_current = mIsPlaying && mIsCurrentStream;
			TS_playing_current_strict = TS_playing_current;
			if(TS_playing_current != previous_TS_playing_current) {
				log.d("TS_updateStatusUI: TS_playing_current=%s. cause=time_valid",TS_playing_current);
			}
			
			if( mIsCurrentStream ) {
				mStreamTime = stream_time;
				mStreamTimeUpdate =stream_time_update;
			} else {
				// When another stream plays, the seek position is pinned to the program end.
				mStreamTime = program_end;
			}
		}

		if(mIsCurrentStream) {
			proc_updateSeekbar.run();
		}
	}
	
	/**
	 * True when the station plays live, or when a timeshift of this station plays inside the shown
	 * program's half-open time range.
	 */
	boolean Live_isPlayingCurrentStation() {
		if( station == null ) return false;
		
		PlayStatusReceiver play_status = delegate.getPlayerState();

		if( play_status.isPlayingStation( station.stationId ) ) {
			return true;
		} else if( showing_program != null 
			&& play_status.isPlaying()
			&& station.equals(play_status.getStation())
			) {
			long pseudo_time = play_status.getStreamTime();
			if(showing_program.startMillis <= pseudo_time && pseudo_time < showing_program.endMillis ) {
				return true;
			}
		}
		return false;
	}

	
	boolean updatePlayButton() {
		SolvolorManager solvolor = delegate.getController();
		long v_remaining;
		long v_available;
		long v_available_remaining;
		boolean bTimelimterOK;
		boolean bTimefreeProgram;
		
		// ボタンの設定
		boolean bEnablePlayButton;
		if( is_live ) {
			v_remaining = Long.MAX_VALUE;
			v_available = Long.MAX_VALUE;
			v_available_remaining = Long.MAX_VALUE;
			bTimelimterOK = true;
			bEnablePlayButton = true;
			bTimefreeProgram = false;
		} else if( ! is_future && showing_program != null ) {

			TimeFreeLimiterStore.ProgramRecord entry = App1.session.timefreeStore.findEntry(station.stationId,showing_program.startMillis,showing_program.endMillis);
			// A program with no limiter entry has no limit; Long.MAX_VALUE also tells the limiter
			// UI below to hide.
			v_remaining = (entry == null ? Long.MAX_VALUE : entry.remainingTime);
			v_available = (entry == null ? Long.MAX_VALUE : solvolor.computeEndTime(entry.listenStart,showing_program.startMillis));
			v_available_remaining = v_available - System.currentTimeMillis();
			
			// Play needs both listening time left and the listening deadline not yet passed.
			bTimelimterOK = v_remaining > 0 && v_available_remaining > 0;
			bEnablePlayButton = bTimelimterOK;
			bTimefreeProgram = true;
		} else {
			v_remaining = Long.MAX_VALUE;
			v_available = Long.MAX_VALUE;
			v_available_remaining = Long.MAX_VALUE;
			
			bTimelimterOK = false;
			bEnablePlayButton = false;
			bTimefreeProgram = false;
		}
		
		if( bEnablePlayButton && station != null ) {
			if(llAreaError.getVisibility() == View.VISIBLE) {
				bEnablePlayButton = false;
			}
			Station.StationList local_station_list  = solvolor.getAreaData(solvolor.getCurrentArea().id);
			
			// Play is allowed only for stations in the local area list, or for area-free stations
			// while the login is area-free.
			boolean bLocalStation = 
				(local_station_list != null && local_station_list.findById(station.stationId) != null)
				|| ( station.areaFree && solvolor.getLoginState().isAccountValid() )
				;
			if( ! bLocalStation ) bEnablePlayButton = false;
		}
		
		// ボタンの可視状態
		btnPlay.setVisibility(!bEnablePlayButton  ? View.GONE : View.VISIBLE);

		// タイムリミットUI
		if(v_remaining == Long.MAX_VALUE) {
			tvTimefreeLimiter.setVisibility(View.INVISIBLE);
			tvTimefreeAvailable.setVisibility(View.INVISIBLE);
			tvTimefreeAvailable.setText("聴取可能時間");
			tvTimefreeLimiter.setCompoundDrawablesWithIntrinsicBounds(R.drawable.timefree_limit_4, 0, 0, 0); 
			tvTimefreeLimiter.setText("ご利用時間終了");
		} else {
			tvTimefreeLimiter.setVisibility(View.VISIBLE);
			
			tvTimefreeAvailable.setVisibility(View.VISIBLE);

			Calendar c= Calendar.getInstance(ProgramTime.TOKYO_ZONE);
			c.setTimeInMillis(v_available);
			int correction;
			// Times between 0:00 and 4:59 are shown as 24-28 o'clock on the day before, in Tokyo
			// time. Example: 02:30 on the 10th shows as 9th 26:30.
			if( c.get(Calendar.HOUR_OF_DAY) >= 5 ) {
				correction = 0;
			} else {
				c.setTimeInMillis(v_available - 86400000);
				correction = 24;
			}
			
			String tv_available_text = String.format(
				"聴取可能期限：%d年%d月%d日 %d:%02dまで"
				,c.get(Calendar.YEAR)
				,c.get(Calendar.MONTH)+1
				,c.get(Calendar.DAY_OF_MONTH)
				,correction + c.get(Calendar.HOUR_OF_DAY)
				,c.get(Calendar.MINUTE)
			);
			tvTimefreeAvailable.setText(tv_available_text);

			
			if( ! bTimelimterOK ) {
				tvTimefreeLimiter.setCompoundDrawablesWithIntrinsicBounds(R.drawable.timefree_limit_4, 0, 0, 0); 
				tvTimefreeLimiter.setText("ご利用時間終了");
			} else {
				tvTimefreeLimiter.setCompoundDrawablesWithIntrinsicBounds(R.drawable.timefree_limit_3, 0, 0, 0); 
				long remaining_ms1 = Math.min(v_remaining,v_available_remaining);
				// Rounds up to whole minutes, so any time left shows as at least 00:01. Example:
				// 61001 ms gives 2 minutes, "00:02".
				long remaining_min1 = (remaining_ms1 + 60000-1)/60000;
				tvTimefreeLimiter.setText(String.format("%02d:%02d",remaining_min1/60,remaining_min1%60));
			}
		}
		
		// シークバー可視設定
		if( is_live || ! bEnablePlayButton) {
			seekbar.setVisibility(View.GONE);
		} else {
			seekbar.setVisibility(View.VISIBLE);
		}
		
		return bTimefreeProgram;
	}
	
	/** 表示状態のチェック */
	void showPlayStatus( ) {
		// The play button state is updated first; the jacket and buffer indicator below depend on
		// whether this program is the one playing.
		updatePlayButton();
		
		showFmStatus();

		if( is_future ){
			setBufferIndicator(0f);
		} else {
			boolean bPlayCurrent;
			if(is_live) {
				bPlayCurrent = Live_isPlayingCurrentStation();
			} else {
				bPlayCurrent = TS_playing_current_strict;
			}
			log.d("showPlayStatus: bPlayCurrent=%s",bPlayCurrent);
			
			if(bPlayCurrent){
				// Jacket display runs only while this program plays; stopping clears any queued
				// showing.
				updateJacket(true);
	    		btnPlay.setImageDrawable(is_blue
	    			? this.inset_pause_blue
	    			: this.inset_pause_pink
	    		);

				setBufferIndicator( delegate.getController().getRecorder().getProgress() );
			}else{
				updateJacket(false);
				btnPlay.setImageDrawable(is_blue
					? this.inset_play_blue
					: this.inset_play_pink
				);
				setBufferIndicator(0f);
			}
		}
	}
	static final Pattern reTopicsTime = Pattern.compile( "(\\d+:\\d+)" );

	private void setBufferIndicator( float traction ){
		traction = Math.max( 0f, Math.min( 1.0f, traction ) );
		float density = getResources().getDisplayMetrics().widthPixels;
		int new_width = (int) ( traction * density + 0.5f );

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) buffer_indicator_inner.getLayoutParams();
		if( lp.width != new_width ){
			lp.width = new_width;
			buffer_indicator_inner.setLayoutParams( lp );
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////////

	private void btnPlay_click(){
		if( ! is_live ){
			if( showing_program == null ){
				log.d( "btnPlay_click: showing_program is null" );
				return;
			}
			if( TS_playing_current_strict ){
				log.d( "btnPlay_click: TS_playing_current=false. stop playing.." );
				delegate.getController().scheduleState( PlayStopReason.UserControl );
				return;
			}else{
				long seek = program_start + seekbar.getProgress();
				if( seek >= program_end - 15000L ){
					seek = program_start;
				}
				TS_startPlaying( seek, false, false );
			}
		}else{
			if( station == null ){
				log.d( "btnPlay_click: missing station" );
				return;
			}
			if( Live_isPlayingCurrentStation() ){
				log.d( "(bPlay)play_stop" );
				delegate.getController().scheduleState( PlayStopReason.UserControl );
				return;
			}else{
				log.d( "(bPlay)playLive start" );
				playLive( null, false );
			}
		}
		delegate.getActivity().showImageDialog( station.stationId, "image_before_simul_play" );

		// セクションID = image_before_simul_play : 再生ボタンタップ時

	}

	private void TS_seekTo( long seek, long original, boolean set_progress, boolean from_share_dialog ){
		if( showing_program == null ){
			log.d( "TS_seekTo: missing showing_program" );
			return;
		}

		long new_seek = clipLong( program_start, program_end, seek );
		if( set_progress || TS_playing_current_strict ){
			if( ! from_share_dialog && new_seek > program_end - 15000 ){
				log.d( "TS_seekTo: cannot seek: seek position too young" );
				// 再生終了と同じなので番組を新たに再生
				new RequestTask( delegate.getController(), getAreaOrRegionId(), station )
					.setTimes( program_start, program_end, new_seek )
					.setSuccessListener( PlayStopReason.UserControl )
					.execute();

			}else{
				boolean resume_ok = TS_startPlaying( new_seek, true, from_share_dialog );
				if( ! resume_ok ){
					log.d( "TS_seekTo: failed to TS_startPlaying!!" );
					if( ! from_share_dialog && original != 0L ) seekbar.setProgress( original - program_start );
					return;
				}else{
					log.d( "TS_seekTo: success to TS_startPlaying" );
				}
			}
		}
		if( ! from_share_dialog ){
			long new_progress = new_seek - program_start;
			if( seekbar.getProgress() != new_progress ){
				log.d( "TS_seekTo: set seekbar progress to %s", new_progress );
				seekbar.setProgress( new_progress );
			}
		}
	}

	private boolean TS_startPlaying( long seek_time, boolean from_seek, boolean from_share_dialog ){
		delegate.handler.removeCallbacks( proc_updateSeekbar );
		GuideParser.ProgramItem showing_program = this.showing_program;
		if( showing_program == null ) return false;

		boolean live_share = from_share_dialog && is_live;

		// 番組開始からバッファ分が経過するまでは再生できない
		long wait = showing_program.startMillis + 60000L + delegate.getPlayerState().getPlaylistSeconds() * 1000L
			- System.currentTimeMillis();
		if( wait > 0L ){
			delegate.sendStatus( true, String.format( "この番組を聴けるのはおよそ%s後です"
				, wait >= 86400000L ? String.format( "%s日", wait / 86400000L )
				: wait >= 3600000L ? String.format( "%s時間", wait / 3600000L )
				: wait >= 60000L ? String.format( "%s分", wait / 60000L )
				: String.format( "%s秒", wait / 1000L )
			) );
			return false;
		}

		log.d( "TS_startPlaying: st id=%s,tf=%s,af=%s. pg t=%s,in_ng=%s,out_ng=%s"
			, station.stationId, station.timeFree, station.areaFree
			, ProgramTime.formatCompactTimestamp( this.showing_program.startMillis )
			, this.showing_program.tsInNg
			, this.showing_program.tsOutNg
		);

		PlayRestriction ng = getAreaErrorMessage( true );
		if( ng != null && ( ng.type != 2 || ! from_seek ) ){
			if( from_seek ){
				if( ng.type == 3 ){
					delegate.handler.post( proc_error_to_live );
				}else if( ng.type == 4 || ng.type == 1 ){
					recovery_seek_time = seek_time;
					delegate.handler.post( proc_error_to_stop );
				}
			}
			delegate.sendStatus( true, ng.msg );
			return false;
		}

		int flags = ( from_share_dialog ? 1 : 0 ) | ( live_share ? 2 : 0 );
		recovery_seek_time = 0L;

		if( "share_url_processed1".equals( share_url ) ){
			share_url = "share_url_processed2";
			ShareInfo.openPlayLink( delegate.getController(), station.stationId, ProgramTime.formatCompactTimestampFull( seek_time ) );
		}

		new RequestTask( delegate.getController(), getAreaOrRegionId(), station )
			.setTimes( program_start, program_end, seek_time )
			.addFlags( flags )
			.execute();

		if( ! from_seek && ! from_share_dialog ){
			delegate.getActivity().logTimeFreeAudience( getAreaOrRegionId(), station, seek_time );
		}
		mStreamTimeUpdate = 0L;

		if( from_share_dialog ){
			ShareDialog share_dialog = this.share_dialog;
			if( share_dialog != null ) share_dialog.setPlayingByShare( true );
		}
		return true;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////

	String getAreaOrRegionId(){
		SolvolorManager.StationResult aor = this.aor;
		return aor == null ? null : aor.getStationId();
	}

	void playLive( FmApi.StationFrequency place, boolean no_auto_fm ){
		if( station == null ){
			log.d( "missing station." );
			return;
		}

		boolean is_area_free = delegate.getController().getLoginState().isAccountValid();
		Station.StationList local_stations = delegate.getController().getAreaData( delegate.getController().getCurrentArea().id );
		if( local_stations == null || local_stations.findById( station.stationId ) == null ){
			// 地元以外の局
			if( ! station.areaFree ){
				delegate.sendStatus( false, "エリアフリー非対応局です" );
				return;
			}
			if( ! is_area_free ){
				delegate.showDialog( DlgPremiumGuide.create( delegate.getActivity() ) );
				return;
			}
		}

		String area_id = getAreaOrRegionId();
		if( area_id == null ){
			delegate.sendStatus( false, "地域が不明です" );
			return;
		}

		RequestTask options = new RequestTask( delegate.getController(), area_id, station );
		if( place != null ) options.setErrorListener( place );
		if( no_auto_fm ) options.setDispatchToMain( false );
		options.execute();

		delegate.getActivity().logLiveAudience( area_id, station );
	}

	public boolean isPlayStatusModified(){
		return shareDismissing || (
			share_dialog != null && modify_from_dialog
		);
	}

	private void openShareTargetDialog(){
		if( showing_program == null ) return;
		{
			delegate.getActivity().logShare(
				getAreaOrRegionId(),
				station
				, is_live ? 0L : seekbar.getProgress() + showing_program.startMillis
			);
		}

		modify_from_dialog = false;

		PlayStatusReceiver s = delegate.getPlayerState();

		before_share_is_playing = s.isPlaying();
		before_share_station = s.getStation();
		if( before_share_station != null ){
			before_share_area_id = s.getStationArea();
			if( s.isLive() ){
				before_share_seek_time = 0L;
			}else if( mIsCurrentStream ){
				before_share_seek_time = clipLong( program_start , program_end - 1 ,program_start + seekbar.getProgress() );
			}else{
				before_share_seek_time = s.getStreamTime();
			}
			before_share_program_start = s.isLive() ? 0L : s.getSpecProgramStart();
			before_share_program_end = s.isLive() ? 0L : s.getSpecProgramEnd();
			before_fm_frequency = s.isTimeFree() ? 0 : s.getFrequency();
			before_fm_place = s.isTimeFree() ? "" : s.getProgramInfo();
		}
		// クリックされた放送局と現在の再生時刻を指定してダイアログ生成

		PlayRestriction ng = getAreaErrorMessage( true );

		long seekOffset;
		long duration;
		if( is_live ){
			seekOffset = System.currentTimeMillis() - this.showing_program.startMillis;
			duration = this.showing_program.endMillis - this.showing_program.startMillis;
		}else{
			seekOffset = seekbar.getProgress();
			duration = this.program_duration;
		}
		share_dialog = ShareDialog.newInstance(
			delegate
			, is_blue, is_future
			, aor.getStationId()
			, station
			, showing_program
			, seekOffset
			, duration
			, ng == null ? null : ng.msg
			, share_dialog_listener
		);

		delegate.getActivity().showDialog( share_dialog.dialog );
	}

	public boolean isSameStationAndRange( Station s,long program_start, long program_end ){
		if( TextUtils.isEmpty( ProgramPlayerFragment.this.share_url )
			|| s == null
			||  ! s.equals( ProgramPlayerFragment.this.station )
			|| program_start != ProgramPlayerFragment.this.program_start
			|| program_end != ProgramPlayerFragment.this.program_end
		) return false;
		return true;
	}

	void stopAutoStopMode( String cause ){
		delegate.getController().setDelay( 0L );
		if( is_stopper_set ){
			is_stopper_set = false;
			log.d( "stopAutoStopMode: is_stopper_set=false. cause=%s", cause );
		}
	}

	public static long clipLong( long min, long max, long value ){
		return Math.max( min, Math.min( max, value ) );
	}

	public static String renderHTML( GuideParser.ProgramItem item ){
		StringBuilder sb = new StringBuilder();
		sb.append( "<head>" );
		sb.append( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />" );
		sb.append( "</head>" );
		sb.append( "<body style=\"padding:1eX\">" );
		if( item.title != null ){
			if( ! TextUtils.isEmpty( item.description ) ){
				sb.append( "<font size=3>" );
				sb.append( TextFormatter.formatText( item.description, true ) );
				sb.append( "</font><br><br>" );
			}
			if( ! TextUtils.isEmpty( item.info ) ){
				sb.append( "<font size=3>" );
				sb.append( TextFormatter.formatText( item.info, true ) );
				sb.append( "</font><br><br>" );
			}
		}else{
			sb.append( "<font size=3><b>現在放送中の番組情報はございません<b></font>" );
		}
		return sb.append( "</body>" ).toString();
	}

	public static String renderHTMLError( String error ){
		StringBuilder sb = new StringBuilder();
		sb.append( "<head>" );
		sb.append( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />" );
		sb.append( "</head>" );
		sb.append( "<body style=\"padding:1eX\">" );
		if( error != null ){
			sb.append( TextFormatter.formatText( error, true ) );
		}
		return sb.append( "<br><p style=\"height:3em\"></p></body>" ).toString();
	}

	static String renderProgramDesc( GuideParser.ProgramItem item  ){
		StringBuilder sb = new StringBuilder();
		if( item != null ){
			if( ! TextUtils.isEmpty( item.description ) ){
				if( sb.length() > 0 ) sb.append( " " );
				sb.append( HtmlCompat.fromHtml( item.description, 0 ).toString()
					.replaceAll( "[\\s　\\ufffc-\\uffff]+", " " )
					.trim()
				);
			}
			if(  ! TextUtils.isEmpty( item.info ) ){
				if( sb.length() > 0 ) sb.append( " " );
				sb.append( HtmlCompat.fromHtml( item.info, 0 ).toString()
					.replaceAll( "[\\s　\\ufffc-\\uffff]+", " " )
					.trim()
				);
			}
		}
		return sb.toString();
	}

	private void disposeDetailMenu(){
		if( llDetailMenu == null ) return;
		ViewUpdater.forEachView( llDetailMenu, new ViewUpdater.ViewVisitor() {
			@Override public void visit( View v ){
				v.setOnClickListener( null );
			}
		} );
	}

	void updateDetailMenu(){
		if( llDetailMenu == null ) return;
		disposeDetailMenu();
		llDetailMenu.removeAllViews();

		if( is_live ){
			if( showing_program != null ){
				addMenuButton( true, R.drawable.detail_info_blue, "番組情報", renderProgramDesc( showing_program ), program_info_opener );
			}



			if( song_list.size() > 0 ){
				String sv = getCurrentSongText();
				addMenuButton( true, R.drawable.detail_song_blue, "オンエア曲", sv == null ? "" : sv, song_opener );
			}
			if( timeline_list.size() > 0 ){
				addMenuButton( true, R.drawable.detail_timeline_blue, "タイムライン", "出演者やリスナーのつぶやき", timeline_opener );
			}
			if( events_list.size() > 0 ){
				addMenuButton( true, R.drawable.detail_related_blue, "他の番組・イベント情報", "この放送局のおすすめ番組、おすすめ情報", events_opener );
			}
		}else if( is_future ){
			if( showing_program != null ){
				addMenuButton( true, R.drawable.detail_info_blue, "番組情報", renderProgramDesc( showing_program ), program_info_opener );
			}
			if( events_list.size() > 0 ){
				addMenuButton( true, R.drawable.detail_related_blue, "他の番組・イベント情報", "この放送局のおすすめ番組、おすすめ情報", events_opener );
			}
		}else{
			if( showing_program != null ){
				addMenuButton( false, R.drawable.detail_info_pink, "番組情報", renderProgramDesc( showing_program ), program_info_opener );
			}

			if( song_list.size() > 0 ){
				String sv = getCurrentSongText();
				addMenuButton( false, R.drawable.detail_song_pink, "オンエア曲", sv == null ? "" : sv, song_opener );
			}
			if( events_list.size() > 0 ){
				addMenuButton( false, R.drawable.detail_related_pink, "他番組、イベント情報", "この放送局のおすすめ番組、おすすめ情報", events_opener );
			}
		}

		View line = new View( llDetailMenu.getContext() );
		line.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, delegate.dipToPixels( 0.5f + 63f ) ) );
		line.setBackgroundColor( is_blue ? 0xffE9F8FC : 0xffFDF2F2 );
		llDetailMenu.addView( line );
	}

	void addMenuButton( boolean is_blue, int icon_res, String title, String desc, View.OnClickListener listener ){
		try{
			View v = delegate.getLayoutInflater2().inflate( R.layout.v6_lv_live_detail_menu, llDetailMenu, false );
			v.setOnClickListener( listener );
			ImageView iv = v.findViewById( R.id.ivIcon );
			TextView tvTitle = v.findViewById( R.id.tvTitle );
			TextView tvDesc = v.findViewById( R.id.tvDesc );
			View blinder  = v.findViewById( R.id.blinder );
			ImageView ivRight = v.findViewById( R.id.ivRight  );

			iv.setImageResource( icon_res );
			ivRight.setImageResource( is_blue ? R.drawable.arrow_right_2854_blue : R.drawable.arrow_right_2854_pink );
			tvTitle.setText( title );
			tvDesc.setText( desc );
			blinder.setVisibility( listener == null ? View.VISIBLE : View.GONE );
			llDetailMenu.addView( v );
			addMenuDivider( );
		}catch( NullPointerException ex ){
			ex.printStackTrace();
		}
	}

	void addMenuDivider( ){
		int h = delegate.dipToPixels( 0.5f );
		View line = new View( llDetailMenu.getContext() );
		line.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, h ) );
		line.setBackgroundColor( is_blue ? 0xff7FB8CF : 0xffDF9DAD );
		llDetailMenu.addView( line );
	}


	///////////////////////////////////////////////////////////////////////////////////////////////
	void updateTopics(){
		llTopics.removeAllViews();
		boolean first = true;
		for( FeedItem feed : topics_list ){
			try{
				if( ! first ){
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT
						, delegate.dipToPixels( 0.5f )
					);
					View line = new View( delegate.getActivity() );
					line.setLayoutParams( lp );
					line.setBackgroundColor( 0xffcccccc );
					llTopics.addView( line );
				}else{
					first = false;
				}

				View v = delegate.getLayoutInflater2().inflate( R.layout.v6_lv_topics, llTopics, false );
				llTopics.addView( v );
				bindTopicItem( v, feed );
			}catch( NullPointerException ex ){
				ex.printStackTrace();
			}
		}
	}

	void bindTopicItem( View v, FeedItem feed ){
		final String url = feed.href;
		v.setOnClickListener( new View.OnClickListener(){
			@Override public void onClick( View v ){
				openTopicsBrowser( url );
			}
		} );
		TextView tvTime = v.findViewById( R.id.tvTime );
		TextView tvTitle = v.findViewById( R.id.tvTitle );

		tvTitle.setText( TextFormatter.formatText( feed.description, false ) );

		int color = is_blue ? R.drawable.topics_blue : R.drawable.topics_pink;
		tvTitle.setCompoundDrawablesWithIntrinsicBounds( color, 0, 0, 0 );
		tvTitle.setCompoundDrawablePadding( delegate.dipToPixels( 8f ) );

		if( feed.timestamp == null ){
			tvTime.setText( "" );
		}else{
			Matcher m = reTopicsTime.matcher( feed.timestamp );
			if( m != null && m.find() ){
				tvTime.setText( m.group( 1 ) );
			}else{
				tvTime.setText( "" );
			}
		}

	}

	String getCurrentSongText(){
		if( song_list.isEmpty() ) return null;
		if( ! is_live ){
			long current = program_start + seekbar.getProgress();
			for( int i = 0, ie = song_list.size(); i < ie; ++i ){
				long start = ProgramTime.parseSeparatedDateTimeMillis( song_list.get( i ).timestamp );
				long end = ( i + 1 < ie ) ? ProgramTime.parseSeparatedDateTimeMillis( song_list.get( i + 1 ).timestamp ) : Long.MAX_VALUE;
				if( current >= start && current < end ) return song_list.get( i ).title;
			}
		}
		return song_list.get( 0 ).title;
	}
    FeedLoader feed_loader;
    FeedLoader.EntryList feed_state;
    FeedItem banner_feed;
    boolean banner_animation_progress;
    int banner_height;
    
    ///////////////////////////////////////////////////////////////
    
    private void addMylistSong(FeedItem feed) {
        long idx = SongStore.save( delegate.getActivity() , feed );
        if( idx != -1L ){
            delegate.sendStatus(false,"マイリストに追加しました");
        }else{
            delegate.sendStatus(false,"既にマイリストに登録済みです");
        }
    }

    public void applyCommentTarget(ShareType c) {
        // The button for the currently selected target is disabled, so the other button shows as
        // the one to switch to.
        btnTwitter.setEnabled(!(c == ShareType.TwitterTweet));
        btnFacebook.setEnabled(!(c == ShareType.FacebookShare));
    }
    
    void check_account(){
        LoginSession state = delegate.getController().getLoginState();
        // Runs after returning from the Twitter auth page started by btnTwitter_click. Twitter is
        // selected only if auth has since succeeded.
        if( delegate.getActivity().isCommentTarget(ShareType.TwitterTweet) ){
            // This generation keeps no Twitter token of its own (no TwitterClient): a login session
            // is what makes the target usable.
            if(state.hasSessionId()){
                delegate.getActivity().setCommentTarget( ShareType.TwitterTweet);
            }
        }
    }

    private void btnTwitter_click(){
        LoginSession state = delegate.getController().getLoginState();
        if( state.hasSessionId() ){
            delegate.getActivity().setCommentTarget( ShareType.TwitterTweet );
        }else{
            delegate.getActivity().saveCommentTarget(ShareType.TwitterTweet);
            // If not logged in and no Twitter token exists, auth is marked as started before the
            // page is pushed, so check_account can finish the selection later.
            // The Twitter auth page of the older generation is not here; the login page is the auth
            // step that check_account accepts.
            delegate.getActivity().addFragment(LoginFragment.newInstance(1),1);
        }
    }

    private void btnFacebook_click(){
        delegate.getActivity().setCommentTarget( ShareType.FacebookShare);
    }

    private void btnComment_click(){
        if( showing_program == null ) return;
        // When ShareInfo cannot build a share for this program, the tap does nothing, without any
        // message.
        ShareInfo share = ShareInfo.create( delegate.getController() , showing_program , showing_program.startMillis , is_live );
        if( share == null ) return;

        ShareType c = delegate.getActivity().getCommentTarget();
        if( c == null ){
            delegate.sendStatus(true,"左のアイコンでコメント先を選択してください");
        }else if( c == ShareType.TwitterTweet){
            delegate.getActivity().addFragment(ShareFragment.newInstance(share,c),1);
        }else{
            Intent myIntent = new Intent(Intent.ACTION_SEND);
            myIntent.setType("text/plain");
            myIntent.addCategory(Intent.CATEGORY_DEFAULT);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // 事前に項目をセットしてしまう
            myIntent.putExtra(Intent.EXTRA_TEXT,share.url);
            try{
                for( ResolveInfo r : delegate.appContext.getPackageManager().queryIntentActivities(myIntent,0) ){
                    ActivityInfo actInfo = r.activityInfo;
                    // Only the Facebook app is targeted. The first matching activity is started
                    // and the method returns. If none match, or the lookup throws, the method
                    // falls through to the "not installed" toast.
                    if( !actInfo.packageName.equals("com.facebook.katana") ) continue;
                    myIntent.setComponent( new ComponentName(actInfo.packageName,actInfo.name) );
                    delegate.getActivity().startActivity(myIntent);
                    return;
                }
            }catch(Throwable ex){
                ex.printStackTrace();
            }
            delegate.sendStatus(true,"Facebookアプリがインストールされていません");
        }
    }

    private void setBannerHidden(boolean b, boolean animation ) {
        log.d("setBannerHidden :%s",b);
        banner_hidden = b;
        flBanner.clearAnimation();

        // Outside live playback the banner is always hidden, whatever b says. The show branch
        // below runs only when live and b is false.
        if(!is_live||b){
            // The collapse animation needs a measured height. With banner_height still 0 (no
            // banner loaded yet) the frame is hidden at once instead.
            if( animation && banner_height > 0 ){
                banner_animation_progress = true;
                flBanner.setVisibility(View.VISIBLE);

                Animation anim = new Animation() {
                    // The height is captured when the animation is built, so a banner_update
                    // during the animation does not change the target of this run.
                    final int max_height = banner_height;

                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        //
                        float height = (1f - interpolatedTime) * max_height;
                        android.view.ViewGroup.LayoutParams params = flBanner.getLayoutParams();
                        params.height = (int) height;
                        flBanner.setLayoutParams(params);
                    }
                };
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {
                        flBanner.setVisibility(View.GONE);
                        banner_animation_progress = false;
                    }
                    @Override public void onAnimationRepeat(Animation animation) {}
                });
                anim.setDuration(333);
                flBanner.startAnimation(anim);
            }else{
                banner_animation_progress = false;
                flBanner.setVisibility(View.GONE);
            }
        }else{
            // 計測
            try {
                // A view beacon is sent every time the banner is shown. Any failure is swallowed
                // so that showing the banner never fails because of reporting. banner_feed may
                // still be null here, and that case also ends in this catch.
                delegate.getController().putPreference(banner_feed.stationId,banner_feed.evid);
            } catch (Throwable ex) {
                // 通知に失敗した場合、追加エラーの表示などをしない
            }

            if( ! animation ){
                flBanner.setVisibility(View.VISIBLE);
                banner_animation_progress = false;
                if( banner_height > 0){
                    android.view.ViewGroup.LayoutParams params = flBanner.getLayoutParams();
                    params.height = banner_height;
                    flBanner.setLayoutParams(params);
                }
            }else{
                banner_animation_progress = true;

                Animation anim = new Animation() {
                    final int max_height = banner_height;
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        android.view.ViewGroup.LayoutParams params = flBanner.getLayoutParams();
                        params.height = (int)(interpolatedTime * max_height);
                        flBanner.setLayoutParams(params);
                        // Visibility is set inside every frame, not before the start, so the frame
                        // does not flash at full height before the first shrink-to-zero frame is
                        // applied.
                        flBanner.setVisibility(View.VISIBLE);
                    }
                };
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {
                        banner_animation_progress = false;
                        // Once open, the height is set to the latest banner_height, which picks up
                        // any size change made by banner_update while the animation was running.
                        if( banner_height > 0 ){
                            android.view.ViewGroup.LayoutParams params = flBanner.getLayoutParams();
                            params.height = banner_height;
                            flBanner.setLayoutParams(params);
                        }
                    }
                    @Override public void onAnimationRepeat(Animation animation) {}
                });
                anim.setDuration(333);
                flBanner.startAnimation(anim);
            }
        }
    }
    
    void banner_reset() {
        banner_feed = null;
        vBannerBorder.setVisibility(View.GONE);
        btnBanner.setVisibility(View.GONE);
        btnBanner.setTag(null);
        btnBanner.setImageDrawable(null);
    }

    private void banner_update(FeedItem.FeedItemList item){
        if( item == null || item.size() == 0 ) return;

        FeedItem feed = item.get(0);
        if( TextUtils.isEmpty(feed.evid) ) return;
        // A feed whose evid matches the banner already shown is ignored, so the view beacon and
        // image load happen only once per distinct banner. With no current banner the comparison
        // is against null, and a non-empty evid never equals it.
        if( feed.evid.equals(banner_feed == null ? null : banner_feed.evid) ) return;

        banner_feed = feed;
        vBannerBorder.setVisibility(View.VISIBLE);
        btnBanner.setVisibility(View.VISIBLE);
        btnBanner.setContentDescription(feed.description != null ? feed.description : "広告バナー");
        if(!banner_hidden){
            delegate.getController().putPreference(feed.stationId,feed.evid);
        }

        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;

        ViewGroup.LayoutParams lp = btnBanner.getLayoutParams();
        lp.width = width;
        // Banner height is width divided by 5.3157897, rounded to nearest; a 1080 px wide screen
        // gives 1080/5.3157897+0.5 → 203 px. The result is stored in banner_height, which
        // setBannerHidden then uses as the full height for its open and close animations.
        lp.height = banner_height = ((int)(width / 5.3157897f+0.5f));
        btnBanner.setLayoutParams(lp);

        // While an open or close animation runs, the animation sets flBanner's height every frame,
        // so the frame size is left alone here and only the image size is updated.
        if( ! banner_animation_progress ){
            lp = flBanner.getLayoutParams();
            lp.width = width;
            lp.height = banner_height;
            flBanner.setLayoutParams(lp);
        }

        // The large image is used only when the screen is at least 303 px wide and a large URL
        // exists. Otherwise it falls back to img.
        String image_url = (303 <= width && !TextUtils.isEmpty(feed.imageLarge))
            ? feed.imageLarge
            : feed.image;

        ActCustomSchema.lifecycle.display(btnBanner,image_url,null);
    }

    private void banner_click(){
        FeedItem feed = banner_feed;
        if(feed == null ) return;

        delegate.getController().setPreference(feed.stationId,feed.evid);
        delegate.getActivity().openUrl(feed.href);
    }

    /**
     * Static, so it lasts across fragment instances: each synchro ad evid is shown at most once
     * per process. The value is the time it was shown, then the time it was dismissed. Entries are
     * never removed here.
     */
    static final HashMap<String,Long> extra_map = new HashMap<>();

    private void extra_update(FeedItem.FeedItemList item){
        long now = System.currentTimeMillis();
        // While another dialog is up, the ad is not recorded, so it can still be shown on a later
        // poll.
        if( delegate.getActivity().isDialogShowing() ) return;

        FeedItem ad = item == null ? null : item.findRightExpand();
        if(ad==null)return;

        if( TextUtils.isEmpty(ad.contentUrl) ) return;
        if( TextUtils.isEmpty(ad.evid) ) return;
        // The key is stored before the dialog opens, so a poll arriving while the dialog is
        // visible cannot open a second one.
        if( extra_map.containsKey(ad.evid) ){
            // 以前にも同じ広告を出した
            return;
        }
        extra_map.put(ad.evid,now);

        delegate.getController().putPreference(ad.stationId,ad.evid);

        final FeedItem feed = ad;

        delegate.showDialog(SynchroAdDialog.show(delegate.getActivity(), ad.contentUrl, new SynchroAdDialog.DismissListener(){
            @Override
            public void onDismiss() {
                extra_map.put(feed.evid,System.currentTimeMillis());
            }
        }));
    }
    
    void resetFeedLoader(){
        log.d("resetFeedLoader");
        // The pending tasks are cancelled and the seekbar listener detached before the lists are
        // cleared, so no late callback can refill the cleared adapters.
        if( local_station_task != null){
            local_station_task.cancel(true);
            local_station_task = null;
        }
        if( last_program_request != null ){
            last_program_request.cancel();
            last_program_request = null;
        }
        seekbar.setOnSeekBarChangeListener(null);
        if( feed_loader != null){
            // The loader is stopped before feed_state is dropped. Its tasks write feed_state back
            // in postBackground.
            feed_loader.stop(log,"resetFeedLoader");
            feed_loader = null;
        }
        
        delegate.handler.removeCallbacks(proc_timeline_time);

        events_list.clear();
        events_adapter.notifyDataSetChanged();

        timeline_list.clear();
        timeline_adapter.notifyDataSetChanged();

        song_list.clear();
        song_adapter.notifyDataSetChanged();

        topics_list.clear();
        updateTopics();

        // feed_state is set to null last. After that, resumeFeedLoader will not restart anything
        // until restartFeedLoader builds a new state.
        banner_reset();

        feed_state = null;
    }

    void restartFeedLoader(){
        log.d("restartFeedLoader");

        if( feed_loader != null){
            feed_loader.stop(log,"restartFeedLoader");
            feed_loader = null;
        }
        // With no station no URLs can be built. feed_state is null, so a later resume stays idle.
        if( station == null ){
            feed_state = null;
            log.d("restartFeedLoader: station is null");
            return;
        }

        feed_state = new FeedLoader.EntryList();

        {
            FeedLoader.Entry task;

            if( is_live ){
                task = new FeedTaskCM();
                task.url = String.format("%s/v3/feed/%s/cm/%s.xml"
                    , delegate.getConfig().getUrl(51)
                    , delegate.getConfig().getAppId()
                    , station.stationId
                );
                feed_state.add(task);
                ibBannerTab.setVisibility(View.VISIBLE);
                vBannerBorder.setVisibility(View.VISIBLE);
            }else{
                ibBannerTab.setVisibility(View.GONE);
                vBannerBorder.setVisibility(View.GONE);
            }
            // The visibility is reapplied without animation, because is_live may have changed and
            // setBannerHidden forces the banner hidden outside live playback.
            setBannerHidden(banner_hidden,false);

            if( is_live ){
                task = new FeedTaskExtra();
                task.url = String.format("%s/v3/feed/%s/extra/%s.xml"
                    , delegate.getConfig().getUrl(51)
                    , delegate.getConfig().getAppId()
                    , station.stationId
                );
                feed_state.add(task);
            }
        }

        {
            FeedTaskSong task;

            task = new FeedTaskSong();
            // The song task is added only when updateURL reports a usable URL.
            if( task.updateURL() ){
                feed_state.add(task);
            }
        }

        {
            FeedTaskTopics task;

            task = new FeedTaskTopics();
            task.url = String.format("%s/v3/feed/%s/topic/%s.xml"
                , delegate.getConfig().getUrl(51)
                , delegate.getConfig().getAppId()
                , station.stationId
            );
            feed_state.add(task);
        }
        
        {
            FeedTaskTimeline task;
            if( is_live ){
                task = new FeedTaskTimeline();
                task.url = String.format("%s/v3/feed/%s/sns/%s.xml"
                    , delegate.getConfig().getUrl(51)
                    , delegate.getConfig().getAppId()
                    , station.stationId
                );
                feed_state.add(task);
            }
        }

        {
            FeedTaskEvent task;
            task = new FeedTaskEvent();
            task.url = String.format("%s/v3/radioweb/bansen/station/%s.xml"
                , delegate.getConfig().getUrl(51)
                , station.stationId
            );
            feed_state.add(task);
        }

        feed_loader = new FeedLoader(delegate,log,feed_state);
        feed_loader.start();
    }

    private void resumeFeedLoader() {
        log.d("resumeFeedLoader");
        // A new loader is started only if there is none, or the current one is cancelled, and a
        // feed state from restartFeedLoader exists. The loader then continues with the existing
        // per-task state.
        if( (feed_loader==null || feed_loader.cancelled.get()) && feed_state !=null ){
            feed_loader = new FeedLoader(delegate,log,feed_state);
            feed_loader.start();
            proc_timeline_time.run();
        }
    }

    private void pauseFeedLoader() {
        log.d("pauseFeedLoader");
        if( feed_loader!= null ){
            feed_loader.stop(log,"pauseFeedLoader");
            feed_loader = null;
        }
        delegate.handler.removeCallbacks(proc_timeline_time);
    }

    /**
     * The scroll reset is tried now, again after the next message loop pass, and again after 20
     * ms, so it still applies if the adapter fills in the meantime. Each try does nothing unless
     * the fragment is resumed and the list is not empty.
     */
    void resetEventsScrollPosition(){
        if(!isResumed()) return;
        try{
            if( lvEvents.getAdapter().getCount() > 0 ){
                lvEvents.setSelectionFromTop(0,0);
            }
        }catch(Throwable ex){
            // スクロール位置のリセットに失敗
        }
        try{
            delegate.handler.post(new Runnable() {
               @Override public void run() {
                    if(!isResumed()) return;
                   try{
                       if( lvEvents.getAdapter().getCount() > 0 ){
                           lvEvents.setSelectionFromTop(0,0);
                       }
                   }catch(Throwable ex){
                       // スクロール位置のリセットに失敗
                   }
               }
            });
        }catch(Throwable ex){
            // スクロール位置のリセットに失敗
        }
        try{
            delegate.handler.postDelayed(new Runnable() {
               @Override public void run() {
                    if(!isResumed()) return;
                   try{
                       if( lvEvents.getAdapter().getCount() > 0 ){
                           lvEvents.setSelectionFromTop(0,0);
                       }
                   }catch(Throwable ex){
                       // スクロール位置のリセットに失敗
                   }
                }
            },20);
        }catch(Throwable ex){
            // スクロール位置のリセットに失敗
        }
    }

    void closePerformerPopup(){
        if( performer_popup != null ){
            performer_popup.dismiss();
            performer_popup = null;
        }
    }

    private void openPerformerPopup() {
        closePerformerPopup();

        performer_popup_text = tvPerformer.getText();

        try{
            View v = delegate.getLayoutInflater2().inflate(R.layout.performer_popup,null,false);
            View btnClose = v.findViewById(R.id.btnClose);
            TextView tv = (TextView) v.findViewById(R.id.text);

            tv.setText(performer_popup_text);

            View.OnClickListener close = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePerformerPopup();
                }
            };
            btnClose.setOnClickListener(close);
            tv.setOnClickListener(close);

            performer_popup = new PopupWindow(delegate.getActivity());
            performer_popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            performer_popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            performer_popup.setContentView(v);
            performer_popup.setBackgroundDrawable(null);
            // The popup is placed over the performer text: moved up by the view's height plus 15
            // dp from the usual spot below the anchor.
            performer_popup.showAsDropDown(tvPerformer,0,-tvPerformer.getHeight() - delegate.dipToPixels(15));
        }catch(NullPointerException ex){
            ex.printStackTrace();
        }
    }

    void backTopicsBrowser() {
        // Back first moves back through the web view's history. The panel closes only when there
        // is no history left.
        if( wvTopicsBrowser.getWebView().canGoBack() ){
            wvTopicsBrowser.getWebView().goBack();
            return;
        }else{
            closeTopicsBrowser(true);
        }
    }

    void closeTopicsBrowser(boolean b) {
        panelTopicsBrowser.clearAnimation();
        if( ! b ){
            panelTopicsBrowser.setVisibility(View.GONE);
            return;
        }

        Animation anim = new Animation() {
            final float x_start = 0f;
            // The end position is read once when the animation is built. The panel slides right by
            // its own width while speeding up, then is set to GONE.
            final float x_end = panelTopicsBrowser.getWidth();
            final Interpolator interpolator = new AccelerateInterpolator();

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                float x = x_start + (interpolator.getInterpolation(interpolatedTime) * (x_end-x_start));
                panelTopicsBrowser.setTranslationX(x);
            }
        };
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
                panelTopicsBrowser.setVisibility(View.GONE);
            }
            @Override public void onAnimationRepeat(Animation animation) {}
        });
        anim.setDuration(333);
        panelTopicsBrowser.setVisibility(View.VISIBLE);
        panelTopicsBrowser.startAnimation(anim);
        return;
    }

    class FeedTaskCM extends FeedLoader.Entry{
        FeedTaskCM(){
            // The banner feed is polled every 11 s, whether or not the last fetch succeeded.
            refreshInterval = 11000L;
            retryInterval = 11000L;
        }
        @Override public FeedLoader.Entry copy() {
            FeedTaskCM r = new FeedTaskCM();
            r.copyFrom(this);
            return r;
        }
        @Override public Object parse(File file) throws java.io.IOException {
            return FeedItem.parseFeed(
                  xmlRoot(file)
                , file.lastModified()
                , log
            );
        }

        @Override public void deliver(FeedLoader.EntryList feed_state, Object result) {
            banner_update((FeedItem.FeedItemList)result);
            ProgramPlayerFragment.this.feed_state = feed_state;
        }
    }

    static final AccelerateDecelerateInterpolator acc_dec_interpolator = new AccelerateDecelerateInterpolator();

    static class TimelineViewHolder{

        final View viewRoot;
        final ImageView ivImage;
        final TextView tvTime;
        final TextView tvUser;
        final TextView tvText;
        final TextView tvRetweet;

        long time;

        TimelineViewHolder(View viewRoot){
            viewRoot.setTag(this);
            this.viewRoot = viewRoot;
            this.ivImage = (ImageView) viewRoot.findViewById(R.id.ivImage);
            this.tvTime = (TextView) viewRoot.findViewById(R.id.tvTime);
            this.tvUser = (TextView) viewRoot.findViewById(R.id.tvUser);
            this.tvText = (TextView) viewRoot.findViewById(R.id.tvText);
            this.tvRetweet = (TextView) viewRoot.findViewById(R.id.tvRetweet);
        }

        /**
         * A null item leaves the recycled row showing its previous content.
         */
        public void bindData(final FragmentDelegate delegate, final TimelineAdapter adapter, final FeedItem item){
            if(item == null) return;

            final FeedItem.SnsExtra sns_extra = item.extra;

            ActCustomSchema.lifecycle.display(ivImage,item.image,null);

            // The parsed timestamp is kept, so updateTime can refresh the relative age later
            // without binding the row again.
            time = ProgramTime.parseSeparatedDateTimeMillis(item.timestamp);
            updateTime(System.currentTimeMillis());

            tvUser.setText( item.name );

            final FeedItem.SnsRetweet sns_twitter_retweet = (sns_extra==null ? null : sns_extra.retweet );
            if( sns_twitter_retweet==null || TextUtils.isEmpty(sns_twitter_retweet.name) ){
                tvRetweet.setVisibility(View.GONE);
            }else{
                tvRetweet.setVisibility(View.VISIBLE);
                tvRetweet.setText("Retweeted by "+sns_twitter_retweet.name);
            }

            // Only the last tapped row gets clickable links, and it loses its row click so taps
            // reach the links. Other rows show plain text, and tapping one makes it the active row
            // and rebinds the list.
            if(adapter.last_tap_item == item){
                tvText.setMovementMethod(LinkMovementMethod.getInstance());
                tvText.setText(TimelineClickable.getSnsTextAsClickable(item,((ProgramPlayerFragment) delegate.owner).timeline_click_listener));
                viewRoot.setOnClickListener(null);
            }else {
                tvText.setMovementMethod(null);
                tvText.setText(TimelineClickable.getSnsTextAsClickable(item,((ProgramPlayerFragment) delegate.owner).timeline_click_listener).toString());
                viewRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adapter.last_tap_item = item;
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }

        /**
         * Shows the age relative to now_value, truncated down. For example, 5400000 ms gives
         * "1時間前". Anything under 60 seconds, including negative values from future stamps, shows
         * "つい先程".
         */
        public void updateTime(final long now_value){
            long diff = now_value - time ;
            if( diff < 60000 ){
                tvTime.setText("つい先程");
            }else if( diff < 3600000 ){
                tvTime.setText((diff/60000)+"分前");
            }else if( diff < 86400000 ){
                tvTime.setText((diff/3600000)+"時間前");
            }else {
                tvTime.setText((diff/86400000)+"日前");
            }

        }


    }

    static class SongViewHolder{
        final ImageView ivImage;
        final TextView tvArtist;
        final TextView tvTitle;
        final TextView tvTime;
        final TextView tvProgram;
        final View vBorder;
        final View btnMylist;
        final View btnPurchase;
        final TextView tvMylist;
        final TextView tvPurchase;

        SongViewHolder(View viewRoot){
            viewRoot.setTag(this);
            this.ivImage = (ImageView) viewRoot.findViewById(R.id.ivImage);
            this.tvArtist = (TextView) viewRoot.findViewById(R.id.tvArtist);
            this.tvTitle = (TextView) viewRoot.findViewById(R.id.tvTitle);
            this.tvTime = (TextView) viewRoot.findViewById(R.id.tvTime);
            this.tvProgram = (TextView) viewRoot.findViewById(R.id.tvProgram);
            this.vBorder = viewRoot.findViewById(R.id.vBorder);
            this.btnMylist = viewRoot.findViewById(R.id.btnMylist);
            this.btnPurchase = viewRoot.findViewById(R.id.btnPurchase);
            this.tvMylist = (TextView) viewRoot.findViewById(R.id.tvMylist);
            this.tvPurchase = (TextView) viewRoot.findViewById(R.id.tvPurchase);
        }

        public void bindData(final FragmentDelegate delegate, final FeedItem item){
            if(item == null) return;

            ActCustomSchema.lifecycle.display(ivImage,item.image,null);
            tvArtist.setText(item.artist);
            tvTitle.setText(item.title);

            // If the stamp cannot be parsed or formatted, the raw stamp text is shown instead.
            try{
                String stamp = item.timestamp;
                long time = ProgramTime.parseSeparatedDateTimeMillis( stamp );
                tvTime.setText(ProgramTime.formatShortDateTime(time));
            }catch(Throwable ex){
                tvTime.setText(item.timestamp);
            }



            final ProgramPlayerFragment fragment = (ProgramPlayerFragment) delegate.owner;
            final Station station = delegate.getController().findStation( item.stationId );

            tvProgram.setText( station == null ? "" : station.stationName );

            // The border and button colours follow the fragment's blue or pink theme.
            vBorder.setBackgroundColor( fragment.is_blue ? 0xff7fb8cf : 0xffdf9dad );
            btnMylist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.addMylistSong( item );
                }
            });
            tvMylist.setTextColor( fragment.is_blue ? 0xff00a7e9 : 0xffe73c64 );
            tvMylist.setCompoundDrawablesWithIntrinsicBounds( fragment.is_blue ? R.drawable.onair_mylist_add_blue : R.drawable.onair_mylist_add_pink , 0,0,0);

            // The purchase button is greyed out and inert only when both purchase fields are
            // empty. Either one is enough to open the purchase dialog.
            if( TextUtils.isEmpty( item.amazon ) && TextUtils.isEmpty(item.recochoku) ){
                btnPurchase.setOnClickListener(null);
                tvPurchase.setTextColor( 0xff838383);
                tvPurchase.setCompoundDrawablesWithIntrinsicBounds( R.drawable.onair_purchase_grey , 0,0,0);
            }else{
                btnPurchase.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.delegate.getActivity().showDialog(PurchaseDialog.show( fragment.delegate, fragment.is_blue ,item , fragment.purchase_dialog_callback));
                    }
                });
                tvPurchase.setTextColor( fragment.is_blue ? 0xff00a7e9 : 0xffe73c64);
                tvPurchase.setCompoundDrawablesWithIntrinsicBounds( fragment.is_blue ? R.drawable.onair_purchase_blue : R.drawable.onair_purchase_pink , 0,0,0);
            }

        }
    }

    class TimelineAdapter extends BaseAdapter{

        FeedItem last_tap_item;

        @Override
        public int getCount() {
            return timeline_list.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions out of range return null, and bindData then leaves the row unchanged.
            if( position >= 0 && position < timeline_list.size())return timeline_list.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0, so ids cannot be used to tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            FeedItem item = (FeedItem) getItem(position);
            // Recycled views already carry their holder as a tag from the constructor. Fresh views
            // are inflated and tagged here.
            if(convertView != null){
                TimelineViewHolder holder = (TimelineViewHolder)convertView.getTag();
                holder.bindData(delegate,TimelineAdapter.this,item);
            }else{
                convertView = delegate.getLayoutInflater2().inflate(R.layout.v6_lv_timeline,parent,false);
                TimelineViewHolder holder = new TimelineViewHolder(convertView);
                holder.bindData(delegate,TimelineAdapter.this,item);
            }


            return convertView;
        }
    }

    class SongAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{

        @Override
        public int getCount() {
            return song_list.size();
        }

        @Override
        public Object getItem(int position) {
            if(position >=0 && position < song_list.size())return song_list.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FeedItem item = (FeedItem)getItem(position);
            if(convertView != null){
                SongViewHolder holder = (SongViewHolder)convertView.getTag();
                holder.bindData(delegate,item);
            }else{
                convertView = delegate.getLayoutInflater2().inflate(R.layout.v6_lv_song,parent,false);
                SongViewHolder holder = new SongViewHolder(convertView);
                holder.bindData(delegate,item);
            }


            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    }

    /**
     * Loads the URL into the topics browser and slides that panel in over the program info. The
     * title shows a loading text until the page supplies its own.
     */
    void openTopicsBrowser(String url){
        tvTopicsBrowserTitle.setText("読み込み中です…");

        wvTopicsBrowser.loadUrl(url);

        Animation a = new Animation() {
            // The start position is read once, when the animation is built. The topics panel
            // slides in from one panel-width to the right until it reaches 0.
            final float x_start = panelProgramInfo.getWidth();
            final float x_end = 0;
            final Interpolator interpolator = new AccelerateInterpolator();

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                float f = interpolator.getInterpolation(interpolatedTime);
                float v =  x_start + f * (x_end - x_start);
                panelTopicsBrowser.setTranslationX(v);
            }
        };
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        a.setDuration(333);

        // The panel is made visible before the animation starts so the slide can be seen. It stays
        // on screen at translation 0 afterwards.
        panelTopicsBrowser.setVisibility(View.VISIBLE);
        panelTopicsBrowser.startAnimation(a);
    }


    void showFmStatus(){

        FmApi.StationFrequency fp = station == null ? null : FmApi.getFrequencyFromId(delegate.appContext,station.stationId);

        // The FM bar is hidden unless an FM provider exists, a station is set, the view is live
        // and the station has a known frequency.
        if( !FmApi.hasFmProvider(getContext()) || station == null || !is_live || fp == null ){
            llFmBar.setVisibility(View.GONE);
            return;
        }

        llFmBar.setVisibility(View.VISIBLE);

        PlayStatusReceiver play_status = delegate.getController().getRecorder();

        boolean fm_enabled = play_status.isOnline();
        btnFmEnabled.setImageResource(fm_enabled ? R.drawable.ic_fm_on : R.drawable.ic_fm_off);

        // The frequency readout and tuner button appear only while this same station is playing
        // live over FM. Playback of another station or a time-shifted program shows the prompt
        // instead.
        boolean b = play_status.isPlaying() &&
                play_status.isLive() &&
                play_status.isPlayingOnline() &&
                play_status.getStation().stationId.equals(station.stationId);

        if( b ){
            int frequency = play_status.getFrequency();
            String place = play_status.getProgramInfo();
            tvFmStatus.setText(String.format(
                    "FM受信中 %sMHz %s",
                    FmApi.formatFrequency(frequency),
                    TextUtils.isEmpty(place) ? "" : place
                    ));
            btnFmTuner.setVisibility(View.VISIBLE);
        }else{
            tvFmStatus.setText("FM放送で聴く");
            btnFmTuner.setVisibility(View.GONE);
        }
    }

    void toggleFmEnabled(){

        PlayStatusReceiver play_status = delegate.getController().getRecorder();
        Station current_station = play_status.getStation();

        // block repeated taps until procFmToggleEnabler runs
        btnFmEnabled.setEnabled(false);
        btnFmEnabled.setAlpha(0.4f);
        // The pending re-enable is removed before posting again, so repeated toggles keep only one
        // 2-second timer.
        delegate.handler.removeCallbacks(procFmToggleEnabler);
        delegate.handler.postDelayed(procFmToggleEnabler, 2000);

        // When FM is off, this turns FM on and restarts live play using the station's frequency.
        // Stations without a frequency only get a toast.
        if( ! play_status.isOnline()){

            FmApi.StationFrequency fp = FmApi.getFrequencyFromId( delegate.appContext,station.stationId );

            if( fp == null ){
                delegate.sendStatus(false ,"この局はFM受信できません");
            }else{

                FmService.setSkipRestart(true);

                playLive(fp,false);
            }
        }else{

            // If switching back to IP fails, the error is logged and the playback handling below
            // still runs.
            try {
                FmService.getInstance().resetPlayback();
            }catch(Throwable ex){
                log.e(ex);
            }

            if(play_status.isPlaying()){
                // The tuner pseudo-station has no IP stream, so playback stops. Live play of this
                // page's station restarts over IP, and anything else restarts with automatic FM
                // frequency selection turned off.
                if( FmApi.tuner.equals(current_station) ){
                    delegate.getController().scheduleState( PlayStopReason.UserControl );
                }else if(play_status.isLive() && this.station.equals(current_station) ){
                    playLive(null,true);
                }else{
                    new RequestTask(delegate.getController(),play_status.getStationArea(),play_status.getStation())
                            .setDispatchToMain(false)
                            .execute();
                }
            }
        }
        // The page and the header both refresh here, because the toggle changed the play state.
        showPlayStatus();
        header_player.refreshState(false);
    }

    void openFmTuner(){
        if(station != null) {
            delegate.getActivity().addFragment(FmTunerFragment.createFragment(station.stationId, getAreaOrRegionId()), 3);
        }
    }

    /**
     * Animates the scroll content between full size and 37.6%, with a brief tilt that peaks
     * mid-way.
     */
    class ScrollInnerAnimation extends Animation {

        final float scale_start = 1;
        final float scale_end = 0.376f;

        final boolean is_reverse;

        ScrollInnerAnimation(boolean is_reverse) {
            this.is_reverse = is_reverse;

            setDuration(333);
            // The pivot is the top edge at the horizontal centre, so the shrink pulls the content
            // up toward the top and keeps it centred. getWidth() is read when the animation is
            // built, so the layout must already be measured.
            llScrollInner.setPivotY(0);
            llScrollInner.setPivotX(llScrollInner.getWidth()/2.0f);

            if( is_reverse ) {
                setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    // Only the reverse run clears the animation and relayouts, so the panel
                    // returns to its normal layout once it is back at full size.
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        llScrollInner.clearAnimation();
                        llScrollInner.requestLayout();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }

        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            float z = interpolatedTime;

            // The rotation is a tent over the animation's progress: it rises from 0 at t=0 to full
            // tilt at t=0.5 and falls back to 0 at t=1, so the panel starts and ends flat. For
            // example, t=0.25 and t=0.75 both give z=0.5 after doubling.
            if(z < .5f) z = z ;
            else z =  1f - z ;

            z *= 2f;
            if (z > 1 ) z = 1;
            if (z < 0 ) z = 0;

            // The tilt peaks at 18 degrees when reversing and at -8 degrees going forward, eased
            // by the shared accelerate-decelerate curve.
            float rx = acc_dec_interpolator.getInterpolation(z) * (is_reverse? 18f : -8f);
            llScrollInner.setRotationX(rx);

            // Reversing runs the scale from 0.376 back up to 1, so the same animation shrinks and
            // restores the panel.
            interpolatedTime = is_reverse ? 1f - interpolatedTime : interpolatedTime;

            // The scale eases from 1 down to 0.376. At halfway, the ease gives 0.5 and the scale
            // is 1 + 0.5 * (0.376 - 1) = 0.688.
            float s = scale_start + acc_dec_interpolator.getInterpolation(interpolatedTime) * (scale_end-scale_start);
            llScrollInner.setScaleX(s);
            llScrollInner.setScaleY(s);

        }
    }
    Dialog disclaimer_dialog;

    /**
     * Runs once per display request. When share_url is an unprocessed link it asks the
     * local_station API which area and station to use. Otherwise url stays null, doInBackground
     * returns null, and onPostExecute goes straight to loading the program for the current
     * station.
     */
    class LocalStationTask extends AsyncTask<Void, Void, JSONObject> {
        final HttpRequest client;
        final boolean bForceSeek;
        final String url;

        boolean __isCancelled() {
            return isCancelled();
        }

        LocalStationTask(boolean bForceSeek) {
            client = new HttpRequest(30000, 10, "local-station",
                    this::__isCancelled);
            this.bForceSeek = bForceSeek;

            // "share_url_processed1" and "share_url_processed2" mark a link that has already been
            // handled. Skipping them keeps the open beacon and the lookup from firing again for
            // the same link.
            if (!TextUtils.isEmpty(share_url) && !"share_url_processed1".equals(share_url)
                    && !"share_url_processed2".equals(share_url)) {
                ShareInfo.openTransAppLink(delegate.getController(), station.stationId,
                        ProgramTime.formatCompactTimestampFull(target_time));
                url = delegate.getConfig().getUrl(51)
                        + "/v2"
                        + "/api/local_station"
                        + "?station_id=" + station.stationId
                        + "&area_id=" + delegate.getController().getCurrentArea().id
                        + "&t=" + ProgramTime.formatCompactTimestampFull(target_time)
                        + "&areafree=" + (delegate.getController().getLoginState().isAccountValid() ? "1" : "0");
            } else {
                url = null;
            }
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                // No lookup is needed here, so onPostExecute receives null and keeps the current
                // station.
                if (url == null) return null;
                byte[] data = client.fetch(url);
                if (data == null) {
                    log.d("local_station: %s %s",client.lastError,url);
                } else {
                    String src = TextUtil.decodeUTF8(data);
                    // An undecodable body throws and lands in the catch below, so it is treated
                    // the same as an empty response.
                    if (src == null) throw new RuntimeException("can't read local station api");
                    JSONArray list = new JSONObject(src).optJSONArray("local_station");
                    // Only the first entry of local_station is used. A missing, empty or
                    // non-object list yields null, and the current station is kept.
                    if (list == null || list.length() <= 0) {
                        log.d("local_station: missing list.");
                    } else {
                        JSONObject item = list.optJSONObject(0);
                        if (item == null) {
                            log.d("local_station: missing list[0]");
                        } else {
                            return item;
                        }
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            if (local_station_task != this) return;
            onPostExecute(null);
        }

        @Override
        protected void onPostExecute(final JSONObject item) {
            // Cleared before the viewCreated check so a finished task is never left referenced after
            // the view is gone.
            local_station_task = null;
            if (!viewCreated) return;

            // Marks the link as handled once the lookup has finished or been skipped. Any later
            // task built from this fragment will then skip both the beacon and the lookup.
            if (!"share_url_processed1".equals(share_url)
                    && !"share_url_processed2".equals(share_url)
                    && !TextUtils.isEmpty(share_url)) {
                share_url = "share_url_processed1";
            }

            if (item != null) {
                String station_id = TextUtil.optString(item, "station_id");
                String area_id = TextUtil.optString(item, "area_id");
                log.d("local_station: change to %s %s ", area_id, station_id);

                // A null result means the area and station pair is rejected. The user gets a
                // dialog and is sent to the timefree top, and no program load is started.
                aor = delegate.getController().resolveStation(area_id, station_id, 1);

                if (aor == null) {
                    AlertDialog dialog = new AlertDialog.Builder(delegate.getActivity())
                            .setMessage("放送局の指定が無効です")
                            .setCancelable(true)
                            .setNegativeButton(R.string.close, null).create();
                    delegate.showDialog(dialog);

                    delegate.getActivity().openProgramArchive(null, null, 0L, 9, 8);
                    return;
                } else {
                    station_list = aor.stations;
                    // The area resolved, but the station id is not in its list. Only a toast is
                    // shown, and the program load is abandoned.
                    if (!chooseStationFromId(station_id)) {
                        delegate.sendStatus(false, "放送局の指定が無効です");
                        return;
                    }

                }
            }

            // The request handle is kept in last_program_request until either callback clears it.
            // Both callbacks return early when the view is gone.
            last_program_request = delegate.getActivity().sessionHelper
                    .loadStation(station.stationId, target_time, new LoadListener() {
                        @Override
                        public void onError(int result_code) {
                            last_program_request = null;
                            if (!viewCreated) return;

                            showProgramError("番組情報の読み込みに失敗");
                        }

                        @Override
                        public void onLoaded(LoadResult load_result) {
                            last_program_request = null;
                            if (!viewCreated) return;

                            GuideParser.StationPrograms station_item =
                                    StationProgramLoader.extractStationData(load_result);

                            if (station_item == null) {
                                showProgramError("番組情報の読み込みに失敗");
                                return;
                            }

                            GuideParser.ProgramItem match = null;
                            // Picks the first program whose half-open range [time_start, time_end)
                            // contains target_time. For example, a program from 10:00 to 11:00
                            // matches 10:59 but not 11:00, which belongs to the next program.
                            for (GuideParser.ProgramItem item : station_item) {
                                if (item.startMillis <= target_time && target_time < item.endMillis) {
                                    match = item;
                                    break;
                                }
                            }

                            if (match == null) {
                                showProgramError("番組表データがありません");
                                return;
                            }

                            // Future is judged against the player's pseudo time, not the wall
                            // clock. is_blue then selects the colour scheme used for live or
                            // future programs.
                            is_future = (match.startMillis > delegate.getPlayerState().getElapsedTime());
                            is_blue = is_live || is_future;
                            setUIColor(mView);

                            showProgram(match);

                            recovery_seek_time = 0;
                            TS_updateStatusUI(false);

                            log.d("startTimeShift: bForceSeek=%s,target_time=%s,TS_playing_current_strict=%s",
                                    bForceSeek,
                                    ProgramTime.formatCompactTimestampFull(target_time),
                                    TS_playing_current_strict);

                            // If the player is already on this stream, the player only seeks when
                            // bForceSeek is set, and the stream time is updated to match.
                            // Otherwise only the bar is moved, and the stream time is updated only
                            // for the current stream.
                            if (TS_playing_current_strict) {
                                if (bForceSeek) {
                                    log.d("force seek! t=%s", target_time);
                                    TS_seekTo(target_time, mStreamTime, true, false);
                                    delegate.getPlayerState().updateStreamTime(target_time);
                                }
                            } else {
                                // The bar position is an offset from the program start. For
                                // example, with a 10:00 start and a 10:15 target, the progress is
                                // 15 minutes in milliseconds.
                                seekbar.setProgress(target_time - program_start);
                                if (mIsCurrentStream) {
                                    delegate.getPlayerState().updateStreamTime(target_time);
                                }
                            }
                            TS_updateStatusUI(false);

                            showPlayStatus();

                            restartFeedLoader();

                            if (isResumed()) {
                                proc_update_limiter.run();
                            }
                            // The listener is attached only after the program and the bar position
                            // are set up.
                            seekbar.setOnSeekBarChangeListener(ProgramPlayerFragment.this);

                            // The failed-record notice is shown once per program and station. It
                            // is recorded as seen only when OK is pressed, and the dialog cannot
                            // be cancelled, so OK is the only way out.
                            if (showing_program.failedRecord) {
                                final ContentResolver cr = delegate.getActivity().getContentResolver();
                                if (cr != null) {
                                    if (TimefreeFailedRecord.contains(cr,
                                            showing_program.startMillis,
                                            showing_program.endMillis,
                                            station.stationId)) {
                                        // notification already shown.
                                    } else {
                                        delegate.showDialog(new AlertDialog.Builder(delegate.getActivity())
                                                .setCancelable(false)
                                                .setMessage(R.string.failed_record)
                                                .setPositiveButton("OK",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                TimefreeFailedRecord.save(cr, showing_program.startMillis,
                                                                        showing_program.endMillis,
                                                                        station.stationId);
                                                            }
                                                        })
                                                .create());
                                    }
                                }
                            }

                            // The disclaimer is skipped while an area check is in progress and for
                            // future programs. Otherwise it appears at most once per fragment,
                            // unless the user preference suppresses it. onDismiss clears the
                            // reference, so the isShowing check only guards against stacking
                            // dialogs while one is open.
                            if (delegate.getActivity().getAreaCheckFragment() != null || is_future) {
                                // エリア判定中または未来の番組
                            } else {
                                if (delegate.getController().getCache().getBoolean("suppress_timefree_disclaimer", false)) {
                                    // 非表示設定されてる
                                } else if (disclaimerClosed) {
                                    // 既に閉じられている
                                } else if (disclaimer_dialog != null && disclaimer_dialog.isShowing()) {
                                    // 既に表示中
                                } else {
                                    disclaimer_dialog = UnpaidWarning.showTimefreeDisclaimer(
                                            delegate.getActivity(), new UnpaidWarning.TimefreeDisclaimerCallback() {
                                                @Override
                                                public void onOK() {
                                                    disclaimerClosed = true;
                                                }

                                                @Override
                                                public void onCloseButton() {
                                                    disclaimerClosed = true;
                                                }

                                                @Override
                                                public void onDismiss() {
                                                    disclaimer_dialog = null;
                                                }
                                            });
                                }
                            }

                            // The preroll check runs at most once per fragment, and only for
                            // programs that are not in the future.
                            if (!preroll_checked && !is_future) {
                                preroll_checked = true;
                                // This condition is true for any clock at or after the epoch, so
                                // the preroll fetch effectively always runs once the flag is set.
                                if (System.currentTimeMillis() >= 0) {
                                    // 表示日時を設定する
                                    delegate.getController().getCache().edit()
                                            .putLong("preroll_next_shown", System.currentTimeMillis() + 60 * 60 * 1000)
                                            .commit();

                                    // ジャケット表示の予約を取り消す
                                    delegate.handler.removeCallbacks(proc_jacket_show);

                                    final String url = delegate.getConfig().getUrl(51) + "/movie-list.xml";
                                    final String url_speed_test = delegate.getConfig().getUrl(51) + "/rg/bandwidth-test.gz";

                                    ProgressDialog progress = new ProgressDialog(delegate.getActivity());

                                    // 表示タスク
                                    final AsyncTask<Void, Void, SolvolorPreRoll> task = new AsyncTask<Void, Void, SolvolorPreRoll>() {
                                        HttpRequest client = new HttpRequest(30000, 10,
                                                "preroll", this::_isCancelled);

                                        boolean _isCancelled() {
                                            return isCancelled();
                                        }

                                        @Override
                                        protected SolvolorPreRoll doInBackground(Void... params) {
                                            try {
                                                byte[] data = client.fetch(url);
                                                if (data == null || data.length == 0) {
                                                    log.e("updateJacket(2): missing data: %s", url);
                                                    return null;
                                                }
                                                SolvolorPreRoll.PreRollList prerolls = SolvolorPreRoll.parse(data, log);
                                                if (prerolls != null && prerolls.size() > 0) {
                                                    SolvolorPreRoll item = prerolls.pickWeighted(delegate.getRandom().nextFloat());
                                                    if (item != null) {
                                                        long timeStart = System.currentTimeMillis();
                                                        byte[] test_data = client.fetch(url_speed_test);
                                                        long timeEnd = System.currentTimeMillis();

                                                        if (test_data != null && test_data.length > 0) {
                                                            // The elapsed time is floored at 1 ms to avoid
                                                            // dividing by zero. For example, 250000 bytes in 500
                                                            // ms gives 250000 * 8 / 0.5 = 4000000 bps, rounded
                                                            // to the nearest integer.
                                                            float sec = ((timeEnd > timeStart) ? timeEnd - timeStart : 1L) / 1000f; // avoid zero-divide
                                                            item.bandwidthLimit = (int) ((test_data.length * 8) / sec + 0.5f);
                                                            log.d("speed test: %s bytes * 8 / %.2f seconds = %s bps.", test_data.length, sec, item.bandwidthLimit);
                                                        } else {
                                                            log.e("!! speed test failed. %s", client.lastError);
                                                            // A failed speed test still returns the item, with
                                                            // bps_current set to 0.
                                                            item.bandwidthLimit = 0;
                                                        }
                                                        return item;
                                                    }
                                                }
                                            } catch (Throwable ex) {
                                                ex.printStackTrace();
                                            }
                                            return null;
                                        }

                                        @Override
                                        protected void onCancelled() {
                                            progress.dismiss();
                                        }

                                        @Override
                                        protected void onPostExecute(SolvolorPreRoll item) {
                                            progress.dismiss();
                                            if (item != null) {
                                                // 次回の表示を設定する
                                                delegate.getController().getCache().edit()
                                                        .putLong("preroll_next_shown", System.currentTimeMillis() + 24 * 60 * 60 * 1000)
                                                        .commit();
                                                delegate.showDialog(PreRollDialog.show(delegate.getActivity(),
                                                        item, station == null ? "nazo" : station.stationId));
                                            }
                                        }
                                    };

                                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    progress.setMessage("読み込み中です…");
                                    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            // Cancelling the spinner cancels the task with
                                            // interruption.
                                            task.cancel(true);
                                        }
                                    });
                                    delegate.showDialog(progress);
                                    task.execute();
                                }
                            }

                        }
                    });
        }
    }

    /**
     * Topics feed, refreshed every 5 s whether the last fetch succeeded or failed. Each result
     * replaces the whole list.
     */
    class FeedTaskTopics extends FeedLoader.Entry {
        FeedTaskTopics() {
            refreshInterval = 5000L;
            retryInterval = 5000L;
        }

        /**
         * Each feed task's clone must copy its subclass-specific fields along with copyFrom, as
         * FeedTaskSong does.
         */
        @Override
        public FeedLoader.Entry copy() {
            FeedTaskTopics dst = new FeedTaskTopics();
            dst.copyFrom(this);
            return dst;
        }

        @Override
        public Object parse(File file) throws java.io.IOException {
            return FeedItem.parseFeed(xmlRoot(file), file.lastModified(),
                    ProgramPlayerFragment.this.log);
        }

        @Override
        public void deliver(FeedLoader.EntryList feed_state, Object data) {
            ProgramPlayerFragment.this.feed_state = feed_state;

            topics_list.clear();
            topics_list.addAll((FeedItem.FeedItemList) data);
            updateTopics();
        }
    }

    /**
     * Timeline feed, refreshed every 2 minutes on success or failure.
     */
    class FeedTaskTimeline extends FeedLoader.Entry {
        FeedTaskTimeline() {
            refreshInterval = 120000L;
            retryInterval = 120000L;
        }

        @Override
        public FeedLoader.Entry copy() {
            FeedTaskTimeline dst = new FeedTaskTimeline();
            dst.copyFrom(this);
            return dst;
        }

        @Override
        public Object parse(File file) throws java.io.IOException {
            return FeedItem.parseFeed(xmlRoot(file), file.lastModified(),
                    ProgramPlayerFragment.this.log);
        }

        @Override
        public void deliver(FeedLoader.EntryList feed_state, Object data) {
            ProgramPlayerFragment.this.feed_state = feed_state;

            // The detail menu is rebuilt only when the timeline goes from empty to non-empty.
            boolean bChanged =  timeline_list.isEmpty();
            timeline_list.clear();
            timeline_list.addAll((FeedItem.FeedItemList) data);
            timeline_adapter.notifyDataSetChanged();
            
            if (bChanged && ! timeline_list.isEmpty())  {
                updateDetailMenu();
            }
            proc_timeline_time.run();
        }
    }

    /**
     * Song feed. A program that has ended is read once from the noa API over its time range. A
     * live or still-running program polls the station's noa feed every 2 minutes.
     */
    class FeedTaskSong extends FeedLoader.Entry {
        boolean is_history = false;

        FeedTaskSong() {
            refreshInterval = 120000L;
            retryInterval = 120000L;
        }

        @Override
        public FeedLoader.Entry copy() {
            FeedTaskSong dst = new FeedTaskSong();
            dst.copyFrom(this);
            dst.is_history = is_history;
            // refreshInterval is copied explicitly because parse changes it away from the
            // constructor value.
            dst.refreshInterval = refreshInterval;
            return dst;
        }

        @Override
        public Object parse(File file) throws java.io.IOException {
            // 過去の番組の楽曲は再読み込みをほぼ行わない
            if (is_history) {
                // This interval is Long.MAX_VALUE / 4, large enough that a finished program's song
                // list is in effect never reloaded. It also leaves room to add to the time without
                // overflowing a long.
                refreshInterval = 2305843009213693951L;
            } else {
                refreshInterval = 120000L;
            }
            return FeedItem.parseFeed(xmlRoot(file), file.lastModified(),
                    ProgramPlayerFragment.this.log);
        }

        @Override
        public void deliver(FeedLoader.EntryList feed_state, Object data) {
            ProgramPlayerFragment.this.feed_state = feed_state;
            song_list.clear();
            song_list.addAll((FeedItem.FeedItemList) data);
            song_adapter.notifyDataSetChanged();
            updateDetailMenu();
        }

        /**
         * Returns false when there is nothing to fetch: no program is shown, or the program is in
         * the future. A live program always uses the live feed URL.
         */
        boolean updateURL() {
            if (is_live) {
                is_history = false;
            } else if (showing_program == null || is_future) {
                return false;
            } else {
                // The program counts as history once the wall clock reaches program_end, even when
                // the shown program is neither live nor future.
                is_history = (System.currentTimeMillis() >= program_end);
            }
            if (is_history) {
                url = String.format("%s/v2/api/noa?station_id=%s&ft=%s&to=%s",
                        delegate.getConfig().getUrl(51),
                        station.stationId,
                        ProgramTime.formatCompactTimestampLong(showing_program.startMillis),
                        ProgramTime.formatCompactTimestampLong(showing_program.endMillis)
                );
            } else {
                url = String.format("%s/v3/feed/%s/noa/%s.xml",
                        delegate.getConfig().getUrl(51),
                        delegate.getConfig().getAppId(),
                        station.stationId
                );
            }
            return true;
        }
    }

    /**
     * Extra feed, refreshed every 5 s. Its data goes to extra_update before feed_state is
     * recorded.
     */
    class FeedTaskExtra extends FeedLoader.Entry {
        FeedTaskExtra() {
            refreshInterval = 5000L;
            retryInterval = 5000L;
        }

        @Override
        public FeedLoader.Entry copy() {
            FeedTaskExtra dst = new FeedTaskExtra();
            dst.copyFrom(this);
            return dst;
        }

        @Override
        public Object parse(File file) throws java.io.IOException {
            return FeedItem.parseFeed(xmlRoot(file), file.lastModified(),
                    ProgramPlayerFragment.this.log);
        }

        @Override
        public void deliver(FeedLoader.EntryList feed_state, Object data) {
            extra_update((FeedItem.FeedItemList) data);
            ProgramPlayerFragment.this.feed_state = feed_state;
        }
    }

    /**
     * The feed file's root element. FeedLoader.Entry.parse may throw only IOException and the XML
     * exceptions, so any other parse failure is passed on as an IOException.
     */
    static org.w3c.dom.Element xmlRoot(File file) throws java.io.IOException {
        try {
            return TextUtil.xml_document(file);
        } catch (java.io.IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new java.io.IOException(ex);
        }
    }

    class FeedTaskEvent extends FeedLoader.Entry {
        @NonNull
        @Override
        public FeedLoader.Entry copy() {
            // The copy keeps this subclass, so its parse and postBackground stay in use, and
            // copyFrom carries over the task settings.
            FeedLoader.Entry task = new FeedTaskEvent();
            task.copyFrom(this);
            return task;
        }

        FeedTaskEvent() {
            // After a good load the event list is fetched again after 300000 ms (five minutes), or
            // after 120000 ms (two minutes) on failure.
            refreshInterval = 300000L;
            retryInterval = 120000L;
        }

        @Override
        public Object parse(@NonNull File file) {
            return RadioWebItem.parseList(file, log);
        }

        @Override
        public void deliver(FeedLoader.EntryList fs, Object result) {
            feed_state = fs;
            // The emptiness check must come before clear(); the detail menu is rebuilt only when
            // the list goes from empty to non-empty, not on every refresh.
            boolean is_empty = events_list.isEmpty();
            events_list.clear();
            // The whole list is replaced on each load, so entries missing from the new feed are
            // dropped.
            events_list.addAll((RadioWebItem.RadioWebList) result);
            events_adapter.notifyDataSetChanged();
            if (is_empty && !events_list.isEmpty()) updateDetailMenu();
        }
    }



    ///////////////////////////////////////////////////////////////////////////////

    static class EventsViewHolder {
        final TextView tvType;
        final TextView tvTitle;
        final TextView tvDesc;
        final TextView tvOnAir;
        final ImageView ivStation;
        final ImageView ivImage;

        EventsViewHolder(@NonNull View convertView) {
            tvType = convertView.findViewById(R.id.tvType);
            tvTitle = convertView.findViewById(R.id.tvTitle);
            tvDesc = convertView.findViewById(R.id.tvDesc);
            tvOnAir = convertView.findViewById(R.id.tvOnAir);
            ivStation = convertView.findViewById(R.id.ivStation);
            ivImage = convertView.findViewById(R.id.ivImage);
            convertView.setTag(this);
        }

        public void bindData(@NonNull FragmentDelegate delegate, @NonNull RadioWebItem data, boolean is_blue) {
            // 種別
            if ("event".equals(data.type)) {
                tvType.setText("EVENT");
                ThreadUtil.setBackground(tvType, ContextCompat.getDrawable(delegate.getActivity(), R.drawable.events_event_bg));
            } else {
                tvType.setText("INFO");
                ThreadUtil.setBackground(tvType, ContextCompat.getDrawable(delegate.getActivity(), is_blue ? R.drawable.events_info_bg_blue : R.drawable.events_info_bg_pink));
            }
            // タイトル
            tvTitle.setText(TextFormatter.formatText(data.programName, false));
            // 本文
            Spanned s = HtmlCompat.fromHtml(data.description, HtmlCompat.FROM_HTML_MODE_LEGACY);
            // Any run of whitespace left after stripping the HTML, line breaks included, becomes
            // one space, so the text reads as a single line.
            String desc = s.toString().replaceAll("\\s+", " ");
            tvDesc.setText(TextFormatter.formatText(desc, false));
            // 放送時間
            if (TextUtils.isEmpty(data.onair)) {
                tvOnAir.setVisibility(View.GONE);
            } else {
                tvOnAir.setVisibility(View.VISIBLE);
                tvOnAir.setText(data.onair);
            }
            // 局Icon
            Bitmap station_logo = (Bitmap)delegate.getActivity().thumbnailCacheSmall.get(data.stationId);
            // A station with no cached logo clears the icon, so a recycled row never shows another
            // station's logo.
            if (station_logo == null) {
                ivStation.setImageDrawable(null);
            } else {
                ivStation.setImageBitmap(station_logo);
            }
            // 番組関連画像
            ActCustomSchema.lifecycle.display(ivImage, data.imageUrl, null);
        }
    }

    class EventsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        @Override
        public int getCount() {
            return events_list.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions outside the list give null instead of throwing, and onItemClick ignores a
            // null item.
            if (position < 0 || position >= events_list.size()) return null;
            return events_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row has ID 0, so the list cannot tell items apart by ID.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            RadioWebItem item = (RadioWebItem) getItem(position);
            // A recycled row already holds its EventsViewHolder as its tag, set by the holder's
            // constructor, so the views are not looked up again.
            if (convertView != null) {
                EventsViewHolder holder = (EventsViewHolder) convertView.getTag();
                holder.bindData(delegate, item, is_blue);
            } else {
                convertView = delegate.getLayoutInflater2().inflate(R.layout.v6_lv_events, parent, false);
                new EventsViewHolder(convertView).bindData(delegate, item, is_blue);
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
            RadioWebItem item = (RadioWebItem) getItem(position);
            if (item != null) delegate.getActivity().openUrl(item.detailUrl);
        }
    }

    // 番組詳細の展開と収縮のアニメ表示
    class DetailContentAnimation extends Animation {
        final boolean is_reverse;
        /**
         * The layout params are read once when the animation is built, so flDetailContent must
         * already be laid out in a LinearLayout; each frame then changes only their height.
         */
        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) flDetailContent.getLayoutParams();

        DetailContentAnimation(boolean is_reverse) {
            this.is_reverse = is_reverse;

            this.setDuration(333);
            this.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Only the collapsing run hides the panels and resets the list scroll, so the
                    // next expand starts from the top; after expanding the views are left as they
                    // are.
                    if (DetailContentAnimation.this.is_reverse) {
                        // A failure hiding one view is swallowed so the other view is still hidden
                        // and the scroll is still reset.
                        try {
                            panelProgramInfo.setVisibility(View.GONE);
                        } catch (Throwable ignored) {
                        }
                        try {
                            lvEvents.setVisibility(View.GONE);
                        } catch (Throwable ignored) {
                        }
                        resetEventsScrollPosition();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        @Override
        protected void applyTransformation(float t, Transformation transformation) {
            // Height grows from 0 to flDetailContent_height, or shrinks the other way when
            // reversed; the +0.5f rounds to the nearest pixel. Example: height 600 at t=0.25 gives
            // 150 expanding and 450 collapsing.
            lp.height = (int) (flDetailContent_height * (is_reverse ? 1.0f - t : t) + 0.5f);
            flDetailContent.setLayoutParams(lp);
            flDetailContent.requestLayout();
        }
    }
}
