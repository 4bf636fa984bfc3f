package jp.solvolor.Player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import jp.galdenia.view.TimeSeekBar;
import jp.solvolor.LibBase.SolvolorProgram;
import jp.solvolor.LibBase.SolvolorStation;
import jp.solvolor.LibBase.SolvolorTime;
import jp.solvolor.LibClient.SolvolorFeed;
import jp.solvolor.LibClient.SolvolorManager;
import jp.solvolor.LibClient.SolvolorPreRoll;
import jp.solvolor.LibUtil.HTTPClient;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.Player.helper.ShareInfo;
import jp.solvolor.Player.loader.LoadCallback;
import jp.solvolor.Player.loader.LoadRequest;
import jp.solvolor.Player.loader.LoadResult;
import jp.solvolor.Player.loader.ProgramListLoader;
import jp.solvolor.Player.table.TimefreeFailedRecord;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Program detail screen. Resolves the station a share link points at, loads the program that
 * covers target_time, positions the time-shift seek bar, and runs the topics, timeline, song and
 * extra feed loaders for it.
 */
public class V6FragmentProgramDetail extends SolvolorFragmentBase
        implements View.OnClickListener, TimeSeekBar.OnSeekBarChangeListener {

    private View mView;

    boolean disclaimer_closed;
    Dialog disclaimer_dialog;

    boolean preroll_checked = false;

    SolvolorManager.AreaOrRegion aor;

    String share_url;

    long recovery_seek_time;

    V6FeedLoader.FeedState feed_state;
    boolean is_blue;
    boolean is_future;
    boolean is_live;
    LoadRequest last_program_request;
    LocalStationTask local_station_task;
    boolean mIsCurrentStream;
    long mStreamTime;
    long program_end;
    long program_start;
    TimeSeekBar seekbar;
    SolvolorProgram.Item showing_program;
    SongAdapter song_adapter;
    SolvolorStation station;
    SolvolorStation.List station_list;
    long target_time;
    TimelineAdapter timeline_adapter;
    boolean TS_playing_current_strict;
    final SolvolorFeed.List topics_list;
    final SolvolorFeed.List timeline_list;
    final SolvolorFeed.List song_list;

    /**
     * Runs once per display request. When share_url is an unprocessed link it asks the
     * local_station API which area and station to use. Otherwise url stays null, doInBackground
     * returns null, and onPostExecute goes straight to loading the program for the current
     * station.
     */
    class LocalStationTask extends AsyncTask<Void, Void, JSONObject> {
        final HTTPClient client;
        final boolean bForceSeek;
        final String url;

        boolean __isCancelled() {
            return isCancelled();
        }

        LocalStationTask(boolean bForceSeek) {
            client = new HTTPClient(30000, 10, "local-station",
                    this::__isCancelled);
            this.bForceSeek = bForceSeek;

            // "share_url_processed1" and "share_url_processed2" mark a link that has already been
            // handled. Skipping them keeps the open beacon and the lookup from firing again for
            // the same link.
            if (!TextUtils.isEmpty(share_url) && !"share_url_processed1".equals(share_url)
                    && !"share_url_processed2".equals(share_url)) {
                ShareInfo.sendShareOpenBeacon(env.getSolvolor(), station.id,
                        SolvolorTime.formatTSTimeSpec(target_time));
                url = env.getMeta().getURL(51)
                        + "/v2"
                        + "/api/local_station"
                        + "?station_id=" + station.id
                        + "&area_id=" + env.getSolvolor().getLocalArea().id
                        + "&t=" + SolvolorTime.formatTSTimeSpec(target_time)
                        + "&areafree=" + (env.getSolvolor().getLoginState().isAreaFree() ? "1" : "0");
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
                byte[] data = client.getHTTP(url);
                if (data == null) {
                    log.d("local_station: %s %s",client.last_error,url);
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
            onPostExecute(null);
        }

        @Override
        protected void onPostExecute(final JSONObject item) {
            // Cleared before the has_view check so a finished task is never left referenced after
            // the view is gone.
            local_station_task = null;
            if (!has_view) return;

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
                aor = env.getSolvolor().strictAreaOrRegion(area_id, station_id, 1);

                if (aor == null) {
                    AlertDialog dialog = new AlertDialog.Builder(env.act())
                            .setMessage("放送局の指定が無効です")
                            .setCancelable(true)
                            .setNegativeButton(R.string.close, null).create();
                    env.show_dialog(dialog);

                    env.act().openTimefreeTop(null, null, 0L, 9, 8);
                    return;
                } else {
                    station_list = aor.station_list;
                    // The area resolved, but the station id is not in its list. Only a toast is
                    // shown, and the program load is abandoned.
                    if (!chooseStationFromId(station_id)) {
                        env.show_toast(false, "放送局の指定が無効です");
                        return;
                    }

                }
            }

            // The request handle is kept in last_program_request until either callback clears it.
            // Both callbacks return early when the view is gone.
            last_program_request = env.act().program_list_loader
                    .addRequest(station.id, target_time, new LoadCallback() {
                        @Override
                        public void onError(int result_code) {
                            last_program_request = null;
                            if (!has_view) return;

                            showProgramError("番組情報の読み込みに失敗");
                        }

                        @Override
                        public void onDataLoaded(LoadResult load_result) {
                            last_program_request = null;
                            if (!has_view) return;

                            SolvolorProgram.Station station_item =
                                    ProgramListLoader.castResult(load_result);

                            if (station_item == null) {
                                showProgramError("番組情報の読み込みに失敗");
                                return;
                            }

                            SolvolorProgram.Item match = null;
                            // Picks the first program whose half-open range [time_start, time_end)
                            // contains target_time. For example, a program from 10:00 to 11:00
                            // matches 10:59 but not 11:00, which belongs to the next program.
                            for (SolvolorProgram.Item item : station_item) {
                                if (item.time_start <= target_time && target_time < item.time_end) {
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
                            is_future = (match.time_start > env.getPlayStatus().getPseudoTime());
                            is_blue = is_live || is_future;
                            setUIColor(mView);

                            showProgram(match);

                            recovery_seek_time = 0;
                            TS_updateStatusUI(false);

                            log.d("flickToTimeShift: bForceSeek=%s,target_time=%s,TS_playing_current_strict=%s",
                                    bForceSeek,
                                    SolvolorTime.formatTSTimeSpec(target_time),
                                    TS_playing_current_strict);

                            // If the player is already on this stream, the player only seeks when
                            // bForceSeek is set, and the stream time is updated to match.
                            // Otherwise only the bar is moved, and the stream time is updated only
                            // for the current stream.
                            if (TS_playing_current_strict) {
                                if (bForceSeek) {
                                    log.d("force seek! t=%s", target_time);
                                    TS_seekTo(target_time, mStreamTime, true, false);
                                    env.getPlayStatus().setStreamTime(target_time);
                                }
                            } else {
                                // The bar position is an offset from the program start. For
                                // example, with a 10:00 start and a 10:15 target, the progress is
                                // 15 minutes in milliseconds.
                                seekbar.setProgress(target_time - program_start);
                                if (mIsCurrentStream) {
                                    env.getPlayStatus().setStreamTime(target_time);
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
                            seekbar.setOnSeekBarChangeListener(V6FragmentProgramDetail.this);

                            // The failed-record notice is shown once per program and station. It
                            // is recorded as seen only when OK is pressed, and the dialog cannot
                            // be cancelled, so OK is the only way out.
                            if (showing_program.failed_record) {
                                final ContentResolver cr = env.act().getContentResolver();
                                if (cr != null) {
                                    if (TimefreeFailedRecord.contains(cr,
                                            showing_program.time_start,
                                            showing_program.time_end,
                                            station.id)) {
                                        // notification already shown.
                                    } else {
                                        env.show_dialog(new AlertDialog.Builder(env.act())
                                                .setCancelable(false)
                                                .setMessage(R.string.failed_record)
                                                .setPositiveButton("OK",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                TimefreeFailedRecord.save(cr, showing_program.time_start,
                                                                        showing_program.time_end,
                                                                        station.id);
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
                            if (env.act().busy_openAreaCheck || is_future) {
                                // エリア判定中または未来の番組
                            } else {
                                if (env.getSolvolor().pref().getBoolean("suppress_timefree_disclaimer", false)) {
                                    // 非表示設定されてる
                                } else if (disclaimer_closed) {
                                    // 既に閉じられている
                                } else if (disclaimer_dialog != null && disclaimer_dialog.isShowing()) {
                                    // 既に表示中
                                } else {
                                    disclaimer_dialog = UnpaidWarning.showTimefreeDisclaimer(
                                            env.act(), new UnpaidWarning.TimefreeDisclaimerCallback() {
                                                @Override
                                                public void onOK() {
                                                    disclaimer_closed = true;
                                                }

                                                @Override
                                                public void onCloseButton() {
                                                    disclaimer_closed = true;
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
                                    env.getSolvolor().pref().edit()
                                            .putLong("preroll_next_shown", System.currentTimeMillis() + 60 * 60 * 1000)
                                            .commit();

                                    // ジャケット表示の予約を取り消す
                                    env.handler.removeCallbacks(proc_jacket_show);

                                    final String url = env.getMeta().getURL(51) + "/movie-list.xml";
                                    final String url_speed_test = env.getMeta().getURL(51) + "/rg/bandwidth-test.gz";

                                    ProgressDialog progress = new ProgressDialog(env.act());

                                    // 表示タスク
                                    final AsyncTask task = new AsyncTask<Void, Void, SolvolorPreRoll>() {
                                        HTTPClient client = new HTTPClient(30000, 10,
                                                "preroll", this::_isCancelled);

                                        boolean _isCancelled() {
                                            return isCancelled();
                                        }

                                        @Override
                                        protected SolvolorPreRoll doInBackground(Void... params) {
                                            try {
                                                byte[] data = client.getHTTP(url);
                                                if (data == null || data.length == 0) {
                                                    log.e("updateJacket(2): missing data: %s", url);
                                                    return null;
                                                }
                                                SolvolorPreRoll.List prerolls = SolvolorPreRoll.parse(data, log);
                                                if (prerolls != null && prerolls.size() > 0) {
                                                    SolvolorPreRoll item = prerolls.chooseItem(env.getRandom().nextFloat());
                                                    if (item != null) {
                                                        long timeStart = System.currentTimeMillis();
                                                        byte[] test_data = client.getHTTP(url_speed_test);
                                                        long timeEnd = System.currentTimeMillis();

                                                        if (test_data != null && test_data.length > 0) {
                                                            // The elapsed time is floored at 1 ms to avoid
                                                            // dividing by zero. For example, 250000 bytes in 500
                                                            // ms gives 250000 * 8 / 0.5 = 4000000 bps, rounded
                                                            // to the nearest integer.
                                                            float sec = ((timeEnd > timeStart) ? timeEnd - timeStart : 1L) / 1000f; // avoid zero-divide
                                                            item.bps_current = (int) ((test_data.length * 8) / sec + 0.5f);
                                                            log.d("speed test: %s bytes * 8 / %.2f seconds = %s bps.", test_data.length, sec, item.bps_current);
                                                        } else {
                                                            log.e("!! speed test failed. %s", client.last_error);
                                                            // A failed speed test still returns the item, with
                                                            // bps_current set to 0.
                                                            item.bps_current = 0;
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
                                                env.getSolvolor().pref().edit()
                                                        .putLong("preroll_next_shown", System.currentTimeMillis() + 24 * 60 * 60 * 1000)
                                                        .commit();
                                                env.show_dialog(DlgPreRoll.create(env.act(),
                                                        item, station == null ? "nazo" : station.id));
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
                                    env.show_dialog(progress);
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
    class FeedTaskTopics extends V6FeedLoader.FeedTask {
        FeedTaskTopics() {
            wait_after_ok = 5000L;
            wait_after_ng = 5000L;
        }

        /**
         * Each feed task's clone must copy its subclass-specific fields along with copyFrom, as
         * FeedTaskSong does.
         */
        @Override
        public V6FeedLoader.FeedTask clone() {
            FeedTaskTopics dst = new FeedTaskTopics();
            dst.copyFrom(this);
            return dst;
        }

        @Override
        public Object parse(File file) throws Throwable {
            return SolvolorFeed.parseRoot(TextUtil.xml_document(file), file.lastModified(),
                    V6FragmentProgramDetail.this.log);
        }

        @Override
        public void postBackground(V6FeedLoader.FeedState feed_state, Object data) {
            V6FragmentProgramDetail.this.feed_state = feed_state;

            topics_list.clear();
            topics_list.addAll((SolvolorFeed.List) data);
            updateTopics();
        }
    }

    /**
     * Timeline feed, refreshed every 2 minutes on success or failure.
     */
    class FeedTaskTimeline extends V6FeedLoader.FeedTask {
        FeedTaskTimeline() {
            wait_after_ok = 120000L;
            wait_after_ng = 120000L;
        }

        @Override
        public V6FeedLoader.FeedTask clone() {
            FeedTaskTimeline dst = new FeedTaskTimeline();
            dst.copyFrom(this);
            return dst;
        }

        @Override
        public Object parse(File file) throws Throwable {
            return SolvolorFeed.parseRoot(TextUtil.xml_document(file), file.lastModified(),
                    V6FragmentProgramDetail.this.log);
        }

        @Override
        public void postBackground(V6FeedLoader.FeedState feed_state, Object data) {
            V6FragmentProgramDetail.this.feed_state = feed_state;

            // The detail menu is rebuilt only when the timeline goes from empty to non-empty.
            boolean bChanged =  timeline_list.isEmpty();
            timeline_list.clear();
            timeline_list.addAll((SolvolorFeed.List) data);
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
    class FeedTaskSong extends V6FeedLoader.FeedTask {
        boolean is_history = false;

        FeedTaskSong() {
            wait_after_ok = 120000L;
            wait_after_ng = 120000L;
        }

        @Override
        public V6FeedLoader.FeedTask clone() {
            FeedTaskSong dst = new FeedTaskSong();
            dst.copyFrom(this);
            dst.is_history = is_history;
            // wait_after_ok is copied explicitly because parse changes it away from the
            // constructor value.
            dst.wait_after_ok = wait_after_ok;
            return dst;
        }

        @Override
        public Object parse(File file) throws Throwable {
            // 過去の番組の楽曲は再読み込みをほぼ行わない
            if (is_history) {
                // This interval is Long.MAX_VALUE / 4, large enough that a finished program's song
                // list is in effect never reloaded. It also leaves room to add to the time without
                // overflowing a long.
                wait_after_ok = 2305843009213693951L;
            } else {
                wait_after_ok = 120000L;
            }
            return SolvolorFeed.parseRoot(TextUtil.xml_document(file), file.lastModified(),
                    V6FragmentProgramDetail.this.log);
        }

        @Override
        public void postBackground(V6FeedLoader.FeedState feed_state, Object data) {
            V6FragmentProgramDetail.this.feed_state = feed_state;
            song_list.clear();
            song_list.addAll((SolvolorFeed.List) data);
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
                        env.getMeta().getURL(51),
                        station.id,
                        SolvolorTime.formatNoaTimeSpec(showing_program.time_start),
                        SolvolorTime.formatNoaTimeSpec(showing_program.time_end)
                );
            } else {
                url = String.format("%s/v3/feed/%s/noa/%s.xml",
                        env.getMeta().getURL(51),
                        env.getMeta().getAppID(),
                        station.id
                );
            }
            return true;
        }
    }

    /**
     * Extra feed, refreshed every 5 s. Its data goes to extra_update before feed_state is
     * recorded.
     */
    class FeedTaskExtra extends V6FeedLoader.FeedTask {
        FeedTaskExtra() {
            wait_after_ok = 5000L;
            wait_after_ng = 5000L;
        }

        @Override
        public V6FeedLoader.FeedTask clone() {
            FeedTaskExtra dst = new FeedTaskExtra();
            dst.copyFrom(this);
            return dst;
        }

        @Override
        public Object parse(File file) throws Throwable {
            return SolvolorFeed.parseRoot(TextUtil.xml_document(file), file.lastModified(),
                    V6FragmentProgramDetail.this.log);
        }

        @Override
        public void postBackground(V6FeedLoader.FeedState feed_state, Object data) {
            extra_update((SolvolorFeed.List) data);
            V6FragmentProgramDetail.this.feed_state = feed_state;
        }
    }
}
