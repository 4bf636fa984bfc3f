package jp.solvolor.Player;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import jp.galdenia.view.TimeSeekBar;
import jp.solvolor.LibBase.PlayStopReason;
import jp.solvolor.LibBase.SolvolorFmApi;
import jp.solvolor.LibBase.SolvolorStation;
import jp.solvolor.LibBase.SolvolorTime;
import jp.solvolor.LibClient.PlayStartOptions;
import jp.solvolor.LibClient.PlayStatusReceiver;
import jp.solvolor.LibClient.SolvolorFeed;
import jp.solvolor.LibClient.ui_helper.WebViewWrapper;
import jp.solvolor.LibService.SolvolorServiceBase;
import jp.solvolor.Player.helper.TimelineClickable;

public class V6FragmentProgramDetail extends SolvolorFragmentBase implements View.OnClickListener, TimeSeekBar.OnSeekBarChangeListener {

    static final AccelerateDecelerateInterpolator acc_dec_interpolator = new AccelerateDecelerateInterpolator();

    final SolvolorFeed.List timeline_list;
    final SolvolorFeed.List song_list;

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
        public void bindData(final SolvolorFragmentEnv env, final TimelineAdapter adapter, final SolvolorFeed item){
            if(item == null) return;

            final SolvolorFeed.SnsExtra sns_extra = item.sns_extra;

            ActCustomSchema.image_downloader.bindImageView(ivImage,item.img,null);

            // The parsed timestamp is kept, so updateTime can refresh the relative age later
            // without binding the row again.
            time = SolvolorTime.parseFeedStamp(item.stamp);
            updateTime(System.currentTimeMillis());

            tvUser.setText( item.name );

            final SolvolorFeed.SnsTwitterRetweet sns_twitter_retweet = (sns_extra==null ? null : sns_extra.twitter_retweet );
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
                tvText.setText(TimelineClickable.getSnsTextAsClickable(item,((V6FragmentProgramDetail) env.fragment).timeline_click_listener));
                viewRoot.setOnClickListener(null);
            }else {
                tvText.setMovementMethod(null);
                tvText.setText(TimelineClickable.getSnsTextAsClickable(item,((V6FragmentProgramDetail) env.fragment).timeline_click_listener).toString());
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

        public void bindData(final SolvolorFragmentEnv env, final SolvolorFeed item){
            if(item == null) return;

            ActCustomSchema.image_downloader.bindImageView(ivImage,item.img,null);
            tvArtist.setText(item.artist);
            tvTitle.setText(item.title);

            // If the stamp cannot be parsed or formatted, the raw stamp text is shown instead.
            try{
                String stamp = item.stamp;
                long time = SolvolorTime.parseFeedStamp( stamp );
                tvTime.setText(SolvolorTime.formatSongTimeProgramDetail(time));
            }catch(Throwable ex){
                tvTime.setText(item.stamp);
            }



            final V6FragmentProgramDetail fragment = (V6FragmentProgramDetail) env.fragment;
            final SolvolorStation station = env.getSolvolor().findStationFromID( item.station_id );

            tvProgram.setText( station == null ? "" : station.name );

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
                        fragment.env.act().show_dialog(V6DlgPurchase.create( fragment.env, fragment.is_blue ,item , fragment.purchase_dialog_callback));
                    }
                });
                tvPurchase.setTextColor( fragment.is_blue ? 0xff00a7e9 : 0xffe73c64);
                tvPurchase.setCompoundDrawablesWithIntrinsicBounds( fragment.is_blue ? R.drawable.onair_purchase_blue : R.drawable.onair_purchase_pink , 0,0,0);
            }

        }
    }

    class TimelineAdapter extends BaseAdapter{

        SolvolorFeed last_tap_item;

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

            SolvolorFeed item = (SolvolorFeed) getItem(position);
            // Recycled views already carry their holder as a tag from the constructor. Fresh views
            // are inflated and tagged here.
            if(convertView != null){
                TimelineViewHolder holder = (TimelineViewHolder)convertView.getTag();
                holder.bindData(env,TimelineAdapter.this,item);
            }else{
                convertView = env.getLayoutInflater().inflate(R.layout.v6_lv_timeline,parent,false);
                TimelineViewHolder holder = new TimelineViewHolder(convertView);
                holder.bindData(env,TimelineAdapter.this,item);
            }


            return convertView;
        }
    }

    public static class PlayRestriction{

        public final int type;

        public final String msg;

        PlayRestriction(int type, String msg) {
            this.type = type;
            this.msg = msg;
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
            SolvolorFeed item = (SolvolorFeed)getItem(position);
            if(convertView != null){
                SongViewHolder holder = (SongViewHolder)convertView.getTag();
                holder.bindData(env,item);
            }else{
                convertView = env.getLayoutInflater().inflate(R.layout.v6_lv_song,parent,false);
                SongViewHolder holder = new SongViewHolder(convertView);
                holder.bindData(env,item);
            }


            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    }

    ImageButton btnFmTuner;
    TextView tvTime;
    ImageButton btnFmEnabled;
    V6HeaderPlayer header_player;
    boolean is_blue;
    View panelTopicsBrowser;
    WebViewWrapper wvTopicsBrowser;
    TextView tvTopicsBrowserTitle;

    SolvolorStation station;
    boolean is_live;
    View llScrollInner;
    View llFmBar;
    View panelProgramInfo;
    TextView tvFmStatus;

    /**
     * Loads the URL into the topics browser and slides that panel in over the program info. The
     * title shows a loading text until the page supplies its own.
     */
    void openTopicsBrowser(String url){
        tvTopicsBrowserTitle.setText("読み込み中です…");

        wvTopicsBrowser.showPage(url);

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

        SolvolorFmApi.FrequencyAndPlace fp = station == null ? null : SolvolorFmApi.getFrequencyFromId(env.appContext,station.id);

        // The FM bar is hidden unless an FM provider exists, a station is set, the view is live
        // and the station has a known frequency.
        if( !SolvolorFmApi.hasFmProvider(getContext()) || station == null || !is_live || fp == null ){
            llFmBar.setVisibility(View.GONE);
            return;
        }

        llFmBar.setVisibility(View.VISIBLE);

        PlayStatusReceiver play_status = env.getSolvolor().getPlayStatus();

        boolean fm_enabled = play_status.isFmEnabled();
        btnFmEnabled.setImageResource(fm_enabled ? R.drawable.ic_fm_on : R.drawable.ic_fm_off);

        // The frequency readout and tuner button appear only while this same station is playing
        // live over FM. Playback of another station or a time-shifted program shows the prompt
        // instead.
        boolean b = play_status.isPlaying() &&
                play_status.isLive() &&
                play_status.isFmListening() &&
                play_status.getStation().id.equals(station.id);

        if( b ){
            int frequency = play_status.getFmFrequency();
            String place = play_status.getFmPlace();
            tvFmStatus.setText(String.format(
                    "FM受信中 %sMHz %s",
                    SolvolorFmApi.formatFrequency(frequency),
                    TextUtils.isEmpty(place) ? "" : place
                    ));
            btnFmTuner.setVisibility(View.VISIBLE);
        }else{
            tvFmStatus.setText("FM放送で聴く");
            btnFmTuner.setVisibility(View.GONE);
        }
    }

    void toggleFmEnabled(){

        PlayStatusReceiver play_status = env.getSolvolor().getPlayStatus();
        SolvolorStation current_station = play_status.getStation();

        // block repeated taps until procFmToggleEnabler runs
        btnFmEnabled.setEnabled(false);
        btnFmEnabled.setAlpha(0.4f);
        // The pending re-enable is removed before posting again, so repeated toggles keep only one
        // 2-second timer.
        env.handler.removeCallbacks(procFmToggleEnabler);
        env.handler.postDelayed(procFmToggleEnabler, 2000);

        // When FM is off, this turns FM on and restarts live play using the station's frequency.
        // Stations without a frequency only get a toast.
        if( ! play_status.isFmEnabled()){

            SolvolorFmApi.FrequencyAndPlace fp = SolvolorFmApi.getFrequencyFromId( env.appContext,station.id );

            if( fp == null ){
                env.show_toast(false ,"この局はFM受信できません");
            }else{

                SolvolorServiceBase.setSwitchFm(true);

                playLive(fp,false);
            }
        }else{

            // If switching back to IP fails, the error is logged and the playback handling below
            // still runs.
            try {
                SolvolorServiceBase.getInstance().switchToIP();
            }catch(Throwable ex){
                log.e(ex);
            }

            if(play_status.isPlaying()){
                // The tuner pseudo-station has no IP stream, so playback stops. Live play of this
                // page's station restarts over IP, and anything else restarts with automatic FM
                // frequency selection turned off.
                if( SolvolorFmApi.TUNER_STATION.equals(current_station) ){
                    env.getSolvolor().play_stop( PlayStopReason.UserControl );
                }else if(play_status.isLive() && this.station.equals(current_station) ){
                    playLive(null,true);
                }else{
                    new PlayStartOptions(env.getSolvolor(),play_status.getAreaOrRegionId(),play_status.getStation())
                            .autoFmFrequency(false)
                            .start();
                }
            }
        }
        // The page and the header both refresh here, because the toggle changed the play state.
        showPlayStatus();
        header_player.showPlayStatus(false);
    }

    private final Runnable procFmToggleEnabler;

    final V6DlgPurchase.Callback purchase_dialog_callback;

    void openFmTuner(){
        if(station != null) {
            env.act().page_push(V6FragmentTuner.create(station.id, getAreaOrRegionId()), 3);
        }
    }

    final TimelineClickable.ClickListener timeline_click_listener;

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

}
