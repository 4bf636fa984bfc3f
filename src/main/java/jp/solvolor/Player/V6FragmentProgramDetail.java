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
import jp.solvolor.LibBase.PlayStopReason;
import jp.solvolor.LibBase.SolvolorFmApi;
import jp.solvolor.LibBase.SolvolorProgram;
import jp.solvolor.LibBase.SolvolorStation;
import jp.solvolor.LibClient.PlayStartOptions;
import jp.solvolor.LibClient.SolvolorFeed;
import jp.solvolor.LibClient.RadioWeb;
import jp.solvolor.Player.helper.ClipboardManagerCompat;
import jp.solvolor.Player.helper.ShareInfo;
import jp.solvolor.Player.helper.ShareType;
import jp.solvolor.Player.helper.TimelineClickable;

public class V6FragmentProgramDetail extends SolvolorFragmentBase implements View.OnClickListener,
        TimeSeekBar.OnSeekBarChangeListener {

    SolvolorStation station;

    int mode;
    boolean is_live;
    long target_time;

    String before_share_area_id;
    SolvolorStation before_share_station;
    long before_share_program_start, before_share_program_end, before_share_seek_time;
    boolean before_share_is_playing;
    int before_fm_frequency;
    String before_fm_place;

    SolvolorProgram.Item showing_program;
    long program_start, program_end, program_duration;

    boolean banner_hidden;
    ImageButton btnFmEnabled;
    private BroadcastReceiver cmBroadcastReceiver;
    boolean isClosingShareDialog;
    boolean is_stopper_set = false;
    int showing_sub = 0;
    TimeSeekBar seekbar;
    TickerTextView2 tvProgramTitle;

    public V6FragmentProgramDetail() {
    }

    // ライブ再生の番組情報表示
    public static V6FragmentProgramDetail createLive(int ser_mode, String station_id, String area_id) {
        Bundle bundle = new Bundle();
        bundle.putInt("mode", ser_mode);
        bundle.putBoolean("is_live", true);
        bundle.putString("station_id", station_id);
        bundle.putString("area_id", area_id);
        V6FragmentProgramDetail fragment = new V6FragmentProgramDetail();
        fragment.setArguments(bundle);
        return fragment;
    }

    // タイムフリー再生の番組情報表示
    public static V6FragmentProgramDetail createTimeShift(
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
        V6FragmentProgramDetail fragment = new V6FragmentProgramDetail();
        fragment.setArguments(bundle);
        return fragment;
    }

    boolean mIsCurrentStream;
    long mStreamTime; // ストリーム再生時刻
    long mStreamTimeUpdate; // mStreamTime を更新した時刻
    boolean mIsPlaying;
    boolean is_aa_sent;

    @Override
    public void onResume() {
        super.onResume();
        is_aa_sent = false;
        ActCustomSchema.image_downloader.addCallback(image_callback);
        env.getSolvolor().addEventListener(play_listener);
        env.act().program_now_tracker.addCallback(program_callback);

        // The time-free status UI is refreshed only when not live.
        if (!is_live) {
            TS_updateStatusUI(true);
        }
        showPlayStatus();
        showFmStatus();
        header_player.onResume();
        resumeFeedLoader();
        tvProgramTitle.invalidate();

        showCommentTarget(env.act().getCommentTarget());

        // Returning to this screen cancels any auto-stop mode left over from elsewhere.
        stopAutoStopMode("onResume");

        setBannerHidden(env.getSolvolor().pref().getBoolean("program_detail_banner_hidden", false), false);

        proc_update_limiter.run();

        IntentFilter filter = new IntentFilter();
        filter.addAction(env.getMeta().getShowCompanionBannerActionName());
        filter.addAction(env.getMeta().getCloseCompanionBannerActionName());
        // cmBroadcastReceiver is registered on every resume.
        env.act().registerReceiver(cmBroadcastReceiver, filter);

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
        if (!is_stopper_set) env.getSolvolor().setStopper(0);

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
        env.handler.removeCallbacks(proc_jacket_show);

        pauseFeedLoader();
        header_player.onPause();
        env.getSolvolor().removeEventListener(play_listener);
        env.act().program_now_tracker.removeCallback(program_callback);
        ActCustomSchema.image_downloader.removeCallback(image_callback);
        env.handler.removeCallbacks(proc_updateSeekbar);
        // The banner's collapsed state is saved so it comes back the same on the next onResume.
        env.getSolvolor().pref().edit().putBoolean(
                "program_detail_banner_hidden",
                banner_hidden
        ).commit();

        env.handler.removeCallbacks(procFmToggleEnabler);
    }

    @Override
    public boolean handleBackPressed() {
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
                env.act().openLiveTop(station != null ? station.id : null,
                        9,
                        8);
                break;
            case 2:
            case 11:
                env.act().openAreaFreeTop(getAreaOrRegionId(), station != null ? station.id : null,
                        9,
                        8);
                break;
            case 3:
            case 8:
            case 10:
                log.d("back to timefree: area=%s,station=%s", getAreaOrRegionId(),
                        station == null ? null : station.id);
                env.act().openTimefreeTop(
                        getAreaOrRegionId(),
                        station != null ? station.id : null,
                        is_live
                                ? env.getSolvolor().getPlayStatus().getPseudoTime()
                                : target_time,
                        9,
                        8
                );
                break;
            case 4:
                env.act().openTimeTable(
                        getAreaOrRegionId(),
                        station != null ? station.id : null,
                        is_live
                                ? env.getSolvolor().getPlayStatus().getPseudoTime()
                                : target_time,
                        9,
                        8
                );
                break;

            case 5:
            case 6:
                env.act().page_pop(1);
                break;

            case 12:
            case 13:
                env.act().openTimeTable(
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
            env.act().open_browser(showing_program.url);
        } else if (id == R.id.btnBanner) {
            banner_click();
        } else if (id == R.id.ibBannerTab) {
            setBannerHidden(! banner_hidden , true);
        } else if (id == R.id.tvAreaError) {
            // 何もしない
        } else if (id == R.id.btnLogin) {
            env.act().page_push(V6FragmentLoginForm.create(3), 3);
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

    V6HeaderPlayer header_player;

    boolean previous_time_valid = false;
    boolean TS_playing_current_strict = false;

    final Runnable proc_updateSeekbar = new Runnable() {
        @Override
        public void run() {
            // Any pending post is removed first, so repeated calls cannot stack several update
            // loops.
            env.handler.removeCallbacks(proc_updateSeekbar);
            if (showing_program == null) return;
            if (!mIsCurrentStream) return;
            if (mStreamTimeUpdate <= 0) return;
            if (mStreamTime <= 0) return;

            final long repeat_interval = 333;

            // The update only re-posts itself while playing. When stopped it runs once and then
            // waits to be posted again.
            if (mIsPlaying) {
                env.handler.postDelayed(proc_updateSeekbar, repeat_interval);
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
            if (!seekbar.isDragging()) {
                seekbar.setProgress((int) seek_pos);
            }
        }
    };

    final Runnable proc_error_to_stop = new Runnable() {
        @Override
        public void run() {
            // Stops playback and keeps recovery_seek_time as the position to resume from, then
            // resets it so it is used only once.
            env.getSolvolor().play_stop(PlayStopReason.UserControl, recovery_seek_time);
            recovery_seek_time = 0;
        }
    };

    final Runnable proc_error_to_live = new Runnable() {
        @Override
        public void run() {
            flickToLive(1, station.id, getAreaOrRegionId());
        }
    };

    V6DlgShareTarget share_dialog;
    boolean modify_from_dialog;

    final V6DlgShareTarget.Callback share_dialog_listener = new V6DlgShareTarget.Callback() {


        @Override public void onClickPlayButton(
                final SolvolorProgram.Item program, final long seek_position, boolean is_play_start) {
            // Marks that the dialog changed playback, so onDismiss knows to restore the earlier
            // state.
            modify_from_dialog = true;
            if (! is_play_start) {
                env.getSolvolor().play_stop(PlayStopReason.UserControl);
                if (share_dialog != null) share_dialog.onPlayStart(false);
                return;
            }
            final long seek_time = clipLong(
                    program_start,
                    program_end,
                    program.time_start + seek_position);
            // Starting closer than 15 seconds to the program end is refused. For example, with
            // program_end at 3,600,000 a seek_time of 3,590,000 is 10,000 ms from the end, so
            // playback is not started. The position is still stored, with the player left stopped.
            if( seek_time > program_end - 15*1000 ){
                log.d("share_dialog_listener: cannot start playing: seek position too young");

                // シーク位置が番組末尾に近すぎる場合は停止状態のまま位置だけ設定する
                new PlayStartOptions(env.getSolvolor(),getAreaOrRegionId(),station)
                        .timeshift(program_start,program_end,seek_time)
                        .addFlags(1)
                        .dummyStopReason(PlayStopReason.UserControl)
                        .start();
                if (share_dialog != null) share_dialog.onPlayStart(false);
            }else if( TS_startPlaying(seek_time,false,true) ){
                log.d("share_dialog_listener: success to TS_startPlaying");
            }else{
                log.d("share_dialog_listener: failed to TS_startPlaying!!");
            }
            // The stopper ends playback at the program's end time. The flag keeps onPause from
            // clearing it.
            env.getSolvolor().setStopper(program.time_end);
            is_stopper_set = true;
        }

        @Override public void onSeekByUser(
                final SolvolorProgram.Item program, final long seek_position) {
            modify_from_dialog = true;
            final long seek_time = clipLong(
                    program_start,
                    program_end,
                    program.time_start + seek_position);
            // Same 15-second rule as starting play. Seeking too near the end stops the player
            // instead.
            if( seek_time > program_end - 15*1000 ){
                log.d("share_dialog_listener: cannot seek: seek position too young");
                // シーク位置があまりに番組末尾に近い場合、プレイヤを停止する
                env.getSolvolor().play_stop(PlayStopReason.UserControl);
                if (share_dialog != null) share_dialog.onPlayStart(false);
            }else{
                TS_seekTo(seek_time, 0, true, true);
                env.getSolvolor().setStopper(program.time_end);
                is_stopper_set = true;
            }
        }

        @Override public void onClickShareButton(
                String host,
                final SolvolorProgram.Item item,
                final long time,
                final int button_id
        ) {
            // A missing item or a failed ShareInfo ends the share silently.
            if (item == null) return;
            ShareInfo shareInfo = ShareInfo.createShare(
                    env.getSolvolor(),
                    item,
                    item.time_start + time,
                    is_live
            );
            if (shareInfo == null)return;

            if (button_id == R.drawable.share_twitter) {
                env.act().page_push(V6FragmentShare.create(shareInfo, ShareType.TwitterTweet), 1);
            } else if (button_id == R.drawable.share_facebook) {

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.putExtra(Intent.EXTRA_TEXT, shareInfo.url_share);

                // Facebookアプリのアクティビティを探して直接開く
                try {
                    PackageManager pm = env.appContext.getPackageManager();
                    List<ResolveInfo> ri_list = pm.queryIntentActivities(intent, 0);
                    // Only the Facebook app's own share activity is used. If it is not found, or
                    // the lookup throws, the toast below is shown instead.
                    for (ResolveInfo ri : ri_list) {
                        ActivityInfo ai = ri.activityInfo;
                        if (ai.packageName.equals("com.facebook.katana")) {
                            intent.setComponent(new ComponentName(ai.packageName, ai.name));
                            env.act().startActivity(intent);
                            return;
                        }
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                // エラー メッセージ表示
                env.show_toast(true, "Facebookアプリがインストールされていません");

			} else if (button_id == R.drawable.share_line) {
                try {
                    String text = String.format("%s %s", shareInfo.text, shareInfo.url_share);
                    // The text is URI-encoded so spaces and symbols survive inside the LINE URI
                    // path. If no app handles the URI, startActivity throws and the toast is
                    // shown.
                    Intent intent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("line://msg/text/" + Uri.encode(text))
                    );
                    env.act().startActivity(intent);
                    shareInfo.sendShareBeacon(env.getSolvolor(), "line");
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    env.show_toast(true, "LINEアプリがインストールされていません");
                }
			} else if (button_id == R.drawable.share_clip) {
                try {
                    String text = String.format("%s %s", shareInfo.text, shareInfo.url_share);
                    ClipboardManagerCompat.getInstance(env.appContext)
                            .setText(text)
                    ;
                    shareInfo.sendShareBeacon(env.getSolvolor(), "copy");
                    env.show_toast(false, "クリップボードにコピーしました");

                } catch (Throwable ex) {
                    ex.printStackTrace();
                    env.show_toast(true, "コピーに失敗しました");
                }
            }

        }

        @Override public void onDismiss(boolean byUser) {
            // isClosingShareDialog is true only during this method. The finally block resets it
            // even if restoring playback throws.
            isClosingShareDialog = true;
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
                            new PlayStartOptions(env.getSolvolor(), before_share_area_id, before_share_station)
                                    .timeshift(
                                            before_share_program_start,
                                            before_share_program_end,
                                            before_share_seek_time)
                                    .fmFrequencyPlace(new SolvolorFmApi.FrequencyAndPlace(before_fm_frequency,before_fm_place))
                                    .autoFmFrequency(false)
                                    .dummyStopReason(PlayStopReason.Stopper)
                                    .start();
                        } else {
                            env.getSolvolor().play_stop(PlayStopReason.Stopper);
                        }
                    } else{
                        if (before_share_station != null) {
                            // A player that was playing resumes the saved program and position
                            // with the saved FM settings.
                            new PlayStartOptions(env.getSolvolor(), before_share_area_id, before_share_station)
                                    .timeshift(
                                            before_share_program_start,
                                            before_share_program_end,
                                            before_share_seek_time)
                                    .fmFrequencyPlace(new SolvolorFmApi.FrequencyAndPlace(before_fm_frequency,before_fm_place))
                                    .start();
                        }
                     }
                    header_player.showPlayStatus(true);
                }
            } finally {
                isClosingShareDialog = false;
            }
        }
    };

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

    final RadioWeb.List events_list = new RadioWeb.List();
    final SolvolorFeed.List topics_list = new SolvolorFeed.List();

    final long footer_hide_animation_duration = 333;

    final SolvolorFeed.List timeline_list = new SolvolorFeed.List();
    final TimelineClickable.ClickListener timeline_click_listener = new TimelineClickable.ClickListener() {
        @Override public boolean isBlue() {
            return is_blue;
        }

        @Override public void onClick(String caption, String url) {
            // Solvolor URLs are opened directly. For any other link the caption is opened instead.
            if( env.act().isSolvolorUrl(url) ){
                env.act().open_browser(url);
            }else{
                env.act().open_browser(caption);
            }
        }
    };

    boolean is_blue;

    final SolvolorFeed.List song_list = new SolvolorFeed.List();

    // ######################################################
    // プレミアム関係

    final V6DlgPurchase.Callback purchase_dialog_callback = new V6DlgPurchase.Callback() {
        @Override
        public void onClick(String url) {
            env.act().open_browser(url);
        }
    };

    // ######################################################
    // FM関係

    final private Runnable procFmToggleEnabler = new Runnable() {
        @Override public void run() {
            env.handler.removeCallbacks(procFmToggleEnabler);
            btnFmEnabled.setEnabled(true);
            btnFmEnabled.setAlpha(1f);
        }
    };

}
