package jp.solvolor.Player;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import jp.galdenia.social.TwitterClient;
import jp.galdenia.view.TimeSeekBar;
import jp.solvolor.LibBase.SolvolorProgram;
import jp.solvolor.LibBase.SolvolorStation;
import jp.solvolor.LibClient.LoginState;
import jp.solvolor.LibClient.SolvolorFeed;
import jp.solvolor.LibClient.RadioWeb;
import jp.solvolor.LibClient.ui_helper.WebViewWrapper;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.Player.helper.ShareInfo;
import jp.solvolor.Player.helper.ShareType;
import jp.solvolor.Player.loader.LoadRequest;
import jp.solvolor.Player.table.OnAirClip;
import jp.solvolor.Player.view.TextViewMultilineEllipsize;

public class V6FragmentProgramDetail extends SolvolorFragmentBase
    implements View.OnClickListener,TimeSeekBar.OnSeekBarChangeListener
{
    SolvolorStation station;
    SolvolorProgram.Item showing_program;
    V6FeedLoader feed_loader;
    V6FeedLoader.FeedState feed_state;
    ListView lvEvents;
    
    EventsAdapter events_adapter;
    TimelineAdapter timeline_adapter;
    SongAdapter song_adapter;

    LoadRequest  last_program_request;
    LocalStationTask local_station_task;


    View ibBannerTab;
    View vBannerBorder;

    View flBanner;
    boolean banner_hidden;
    SolvolorFeed banner_feed;
    ImageView btnBanner;
    boolean banner_animation_progress;
    int banner_height;

    View btnTwitter;
    View btnFacebook;
    View panelTopicsBrowser;
    WebViewWrapper wvTopicsBrowser;
    PopupWindow performer_popup;
    String performer_popup_text;
    TextViewMultilineEllipsize tvPerformer;

    TimeSeekBar seekbar;

    final RadioWeb.List events_list;
    final SolvolorFeed.List topics_list;
    final SolvolorFeed.List timeline_list;
    final SolvolorFeed.List song_list;
    boolean is_live;
    
    ///////////////////////////////////////////////////////////////
    
    private void addMylistSong(SolvolorFeed feed) {
        long idx = OnAirClip.save( env.act() , feed );
        if( idx != -1L ){
            env.show_toast(false,"マイリストに追加しました");
        }else{
            env.show_toast(false,"既にマイリストに登録済みです");
        }
    }

    public void showCommentTarget(ShareType c) {
        // The button for the currently selected target is disabled, so the other button shows as
        // the one to switch to.
        btnTwitter.setEnabled(!(c == ShareType.TwitterTweet));
        btnFacebook.setEnabled(!(c == ShareType.FacebookShare));
    }
    
    void check_account(){
        LoginState state = env.getSolvolor().getLoginState();
        // Runs after returning from the Twitter auth page started by btnTwitter_click. Twitter is
        // selected only if auth has since succeeded.
        if( env.act().isStartCommentTargetAuth(ShareType.TwitterTweet) ){
            if(state.isLogin() || TwitterClient.hasAccessToken( env.act())){
                env.act().setCommentTarget( ShareType.TwitterTweet);
            }
        }
    }

    private void btnTwitter_click(){
        LoginState state = env.getSolvolor().getLoginState();
        if( state.isLogin() || TwitterClient.hasAccessToken( env.act()) ){
            env.act().setCommentTarget( ShareType.TwitterTweet );
        }else{
            env.act().startCommentTargetAuth(ShareType.TwitterTweet);
            // If not logged in and no Twitter token exists, auth is marked as started before the
            // page is pushed, so check_account can finish the selection later.
            env.act().page_push(V6FragmentTwitterAuth.create(ShareType.TwitterTweet),1);
        }
    }

    private void btnFacebook_click(){
        env.act().setCommentTarget( ShareType.FacebookShare);
    }

    private void btnComment_click(){
        if( showing_program == null ) return;
        // When ShareInfo cannot build a share for this program, the tap does nothing, without any
        // message.
        ShareInfo share = ShareInfo.createShare( env.getSolvolor() , showing_program , showing_program.time_start , is_live );
        if( share == null ) return;

        ShareType c = env.act().getCommentTarget();
        if( c == null ){
            env.show_toast(true,"左のアイコンでコメント先を選択してください");
        }else if( c == ShareType.TwitterTweet){
            env.act().page_push(V6FragmentShare.create(share,c),1);
        }else{
            Intent myIntent = new Intent(Intent.ACTION_SEND);
            myIntent.setType("text/plain");
            myIntent.addCategory(Intent.CATEGORY_DEFAULT);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // 事前に項目をセットしてしまう
            myIntent.putExtra(Intent.EXTRA_TEXT,share.url_share);
            try{
                for( ResolveInfo r : env.appContext.getPackageManager().queryIntentActivities(myIntent,0) ){
                    ActivityInfo actInfo = r.activityInfo;
                    // Only the Facebook app is targeted. The first matching activity is started
                    // and the method returns. If none match, or the lookup throws, the method
                    // falls through to the "not installed" toast.
                    if( !actInfo.packageName.equals("com.facebook.katana") ) continue;
                    myIntent.setComponent( new ComponentName(actInfo.packageName,actInfo.name) );
                    env.act().startActivity(myIntent);
                    return;
                }
            }catch(Throwable ex){
                ex.printStackTrace();
            }
            env.show_toast(true,"Facebookアプリがインストールされていません");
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
                env.getSolvolor().sendBeaconView(banner_feed.station_id,banner_feed.evid);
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

    private void banner_update(SolvolorFeed.List item){
        if( item == null || item.size() == 0 ) return;

        SolvolorFeed feed = item.get(0);
        if( TextUtils.isEmpty(feed.evid) ) return;
        // A feed whose evid matches the banner already shown is ignored, so the view beacon and
        // image load happen only once per distinct banner. With no current banner the comparison
        // is against null, and a non-empty evid never equals it.
        if( feed.evid.equals(banner_feed == null ? null : banner_feed.evid) ) return;

        banner_feed = feed;
        vBannerBorder.setVisibility(View.VISIBLE);
        btnBanner.setVisibility(View.VISIBLE);
        btnBanner.setContentDescription(feed.desc != null ? feed.desc : "広告バナー");
        if(!banner_hidden){
            env.getSolvolor().sendBeaconView(feed.station_id,feed.evid);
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
        String image_url = (303 <= width && !TextUtils.isEmpty(feed.img_large))
            ? feed.img_large
            : feed.img;

        ActCustomSchema.image_downloader.bindImageView(btnBanner,image_url,null);
    }

    private void banner_click(){
        SolvolorFeed feed = banner_feed;
        if(feed == null ) return;

        env.getSolvolor().sendBeaconClick(feed.station_id,feed.evid);
        env.act().open_browser(feed.href);
    }

    /**
     * Static, so it lasts across fragment instances: each synchro ad evid is shown at most once
     * per process. The value is the time it was shown, then the time it was dismissed. Entries are
     * never removed here.
     */
    static final HashMap<String,Long> extra_map = new HashMap<>();

    private void extra_update(SolvolorFeed.List item){
        long now = System.currentTimeMillis();
        // While another dialog is up, the ad is not recorded, so it can still be shown on a later
        // poll.
        if( env.act().isDialogShown() ) return;

        SolvolorFeed ad = item == null ? null : item.findSynchroAd();
        if(ad==null)return;

        if( TextUtils.isEmpty(ad.content_url) ) return;
        if( TextUtils.isEmpty(ad.evid) ) return;
        // The key is stored before the dialog opens, so a poll arriving while the dialog is
        // visible cannot open a second one.
        if( extra_map.containsKey(ad.evid) ){
            // 以前にも同じ広告を出した
            return;
        }
        extra_map.put(ad.evid,now);

        env.getSolvolor().sendBeaconView(ad.station_id,ad.evid);

        final SolvolorFeed feed = ad;

        env.show_dialog(V6DlgSynchroAd.create(env.act(), ad.content_url, new V6DlgSynchroAd.Callback(){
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
            feed_loader.joinASync(log,"resetFeedLoader");
            feed_loader = null;
        }
        
        env.handler.removeCallbacks(proc_timeline_time);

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
            feed_loader.joinASync(log,"restartFeedLoader");
            feed_loader = null;
        }
        // With no station no URLs can be built. feed_state is null, so a later resume stays idle.
        if( station == null ){
            feed_state = null;
            log.d("restartFeedLoader: station is null");
            return;
        }

        feed_state = new V6FeedLoader.FeedState();

        {
            V6FeedLoader.FeedTask task;

            if( is_live ){
                task = new FeedTaskCM();
                task.url = String.format("%s/v3/feed/%s/cm/%s.xml"
                    , env.getMeta().getURL(51)
                    , env.getMeta().getAppID()
                    , station.id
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
                    , env.getMeta().getURL(51)
                    , env.getMeta().getAppID()
                    , station.id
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
                , env.getMeta().getURL(51)
                , env.getMeta().getAppID()
                , station.id
            );
            feed_state.add(task);
        }
        
        {
            FeedTaskTimeline task;
            if( is_live ){
                task = new FeedTaskTimeline();
                task.url = String.format("%s/v3/feed/%s/sns/%s.xml"
                    , env.getMeta().getURL(51)
                    , env.getMeta().getAppID()
                    , station.id
                );
                feed_state.add(task);
            }
        }

        {
            FeedTaskEvent task;
            task = new FeedTaskEvent();
            task.url = String.format("%s/v3/radioweb/bansen/station/%s.xml"
                , env.getMeta().getURL(51)
                , station.id
            );
            feed_state.add(task);
        }

        feed_loader = new V6FeedLoader(env,log,feed_state);
        feed_loader.start();
    }

    private void resumeFeedLoader() {
        log.d("resumeFeedLoader");
        // A new loader is started only if there is none, or the current one is cancelled, and a
        // feed state from restartFeedLoader exists. The loader then continues with the existing
        // per-task state.
        if( (feed_loader==null || feed_loader.bCancelled.get()) && feed_state !=null ){
            feed_loader = new V6FeedLoader(env,log,feed_state);
            feed_loader.start();
            proc_timeline_time.run();
        }
    }

    private void pauseFeedLoader() {
        log.d("pauseFeedLoader");
        if( feed_loader!= null ){
            feed_loader.joinASync(log,"pauseFeedLoader");
            feed_loader = null;
        }
        env.handler.removeCallbacks(proc_timeline_time);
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
            env.handler.post(new Runnable() {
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
            env.handler.postDelayed(new Runnable() {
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
            View v = env.getLayoutInflater().inflate(R.layout.performer_popup,null,false);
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

            performer_popup = new PopupWindow(env.act());
            performer_popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            performer_popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            performer_popup.setContentView(v);
            performer_popup.setBackgroundDrawable(null);
            // The popup is placed over the performer text: moved up by the view's height plus 15
            // dp from the usual spot below the anchor.
            performer_popup.showAsDropDown(tvPerformer,0,-tvPerformer.getHeight() - env.dp2px_int(15));
        }catch(NullPointerException ex){
            ex.printStackTrace();
        }
    }

    void backTopicsBrowser() {
        // Back first moves back through the web view's history. The panel closes only when there
        // is no history left.
        if( wvTopicsBrowser.getView().canGoBack() ){
            wvTopicsBrowser.getView().goBack();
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

    class FeedTaskExtra extends V6FeedLoader.FeedTask{
        FeedTaskExtra(){
            // Synchro ads are polled every 5 s, whether or not the last fetch succeeded.
            wait_after_ok = 5000L;
            wait_after_ng = 5000L;
        }
        @Override public V6FeedLoader.FeedTask clone() {
            FeedTaskExtra r = new FeedTaskExtra();
            r.copyFrom(this);
            return r;
        }
        @Override public Object parse(File file) throws Throwable {
            return SolvolorFeed.parseRoot(
                  TextUtil.xml_document(file)
                , file.lastModified()
                , log
            );
        }
        
        @Override public void postBackground(V6FeedLoader.FeedState feed_state, Object result) {
            extra_update((SolvolorFeed.List)result);
            // The loader's state is written back after each fetch, so a restart through
            // resumeFeedLoader continues from it.
            V6FragmentProgramDetail.this.feed_state = feed_state;
        }
    }

    class FeedTaskCM extends V6FeedLoader.FeedTask{
        FeedTaskCM(){
            // The banner feed is polled every 11 s, whether or not the last fetch succeeded.
            wait_after_ok = 11000L;
            wait_after_ng = 11000L;
        }
        @Override public V6FeedLoader.FeedTask clone() {
            FeedTaskCM r = new FeedTaskCM();
            r.copyFrom(this);
            return r;
        }
        @Override public Object parse(File file) throws Throwable {
            return SolvolorFeed.parseRoot(
                  TextUtil.xml_document(file)
                , file.lastModified()
                , log
            );
        }

        @Override public void postBackground(V6FeedLoader.FeedState feed_state, Object result) {
            banner_update((SolvolorFeed.List)result);
            V6FragmentProgramDetail.this.feed_state = feed_state;
        }
    }

    class FeedTaskTopics extends V6FeedLoader.FeedTask{
        FeedTaskTopics(){
            wait_after_ok = 5000L;
            wait_after_ng = 5000L;
        }
        @Override
        public V6FeedLoader.FeedTask clone() {
            FeedTaskTopics r = new FeedTaskTopics();
            r.copyFrom(this);
            return r;
        }
        @Override public Object parse(File file) throws Throwable {
            return SolvolorFeed.parseRoot(
                  TextUtil.xml_document(file)
                , file.lastModified()
                , log
            );
        }

        @Override public void postBackground(V6FeedLoader.FeedState feed_state, Object result) {
            // The whole topics list is replaced on each fetch, not merged, so an empty result
            // clears the topics.
            V6FragmentProgramDetail.this.feed_state = feed_state;
            topics_list.clear();
            topics_list.addAll((SolvolorFeed.List)result);
            updateTopics();
        }
    }
}
