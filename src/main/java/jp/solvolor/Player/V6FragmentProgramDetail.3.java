package jp.solvolor.Player;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import jp.galdenia.view.FlickLinearLayout;
import jp.galdenia.view.TickerTextView2;
import jp.galdenia.view.TimeSeekBar;
import jp.solvolor.LibBase.SolvolorProgram;
import jp.solvolor.LibBase.SolvolorStation;
import jp.solvolor.LibBase.SolvolorTime;
import jp.solvolor.LibClient.SolvolorManager;
import jp.solvolor.LibClient.SolvolorPreRoll;
import jp.solvolor.LibClient.ui_helper.WebViewWrapper;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.Player.alarm.AlarmData;
import jp.solvolor.Player.loader.CurrentProgramInfo;
import jp.solvolor.Player.loader.LoadRequest;
import jp.solvolor.Player.table.ProgramClip;
import jp.solvolor.Player.view.TextViewMultilineEllipsize;

public class V6FragmentProgramDetail extends SolvolorFragmentBase
implements View.OnClickListener, TimeSeekBar.OnSeekBarChangeListener{
	private BroadcastReceiver cmBroadcastReceiver;
	int mode;
	boolean is_blue;
	V6HeaderPlayer header_player;
	// 対象の放送局リスト
	SolvolorStation.List station_list;
	int station_index;
	SolvolorStation station;
	// ライブ再生の場合、現在再生中の番組情報
	CurrentProgramInfo live_program_map;
	// 現在表示中の番組情報
	SolvolorProgram.Item showing_program;
	// 前回表示した番組のタイトル（文字列の変化を検出してTickerを再初期化するか判断するのに使う）
	String title_text_last;

	// UIパーツ
	FlickLinearLayout llFlicker;
	View llNotError;
	TextView tvError;
	TextView tvTime;

	ImageView ivProgram;
	TextViewMultilineEllipsize tvPerformer;
	TickerTextView2 tvProgramTitle;

	ImageView ivStation;

	private View mView;
	View btnLogin;
	View tvLogin;
	View buffer_indicator_inner;
	View buffer_indicator_outer;
	View panelTopicsBrowserHeader;
	PopupWindow performer_popup;
	LocalStationTask local_station_task;
	LoadRequest last_program_request;

	boolean is_aa_sent;
	boolean mIsCurrentStream;
	boolean mIsPlaying;
	long mStreamTime;
	long mStreamTimeUpdate;
	long program_duration;
	long program_end;
	long program_start;

	SolvolorPreRoll next_jacket_item;
	long jacket_next_show = 0L;
	final Runnable proc_updateSeekbar;

	@Override public void onDestroyView(){
		disposeDetailMenu();
		if(mView != null ){
			header_player.onDestroyView(mView);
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
			wvwProgramDetail.dispose();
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

		// The receiver is unregistered but the field is kept, so this path must run only once per
		// registration.
		if(cmBroadcastReceiver != null){
			env.act().unregisterReceiver(cmBroadcastReceiver);
		}

		super.onDestroyView();
	}

	@Override public void onDestroy(){
		if(llFlicker != null){
			llFlicker.setCallback(null);
			removeViewFromParent(llFlicker);
		}
		super.onDestroy();
	}
	void setUIColor(View parent){

		header_player.setUIColor(mode,is_live,is_blue,getAreaOrRegionId());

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
		lvEvents.setDividerHeight(env.dp2px_int(0.5f));

		btnComment.setBackgroundResource(is_blue ? R.drawable.state_button_bg_round17_blue :  R.drawable.state_button_bg_round17_pink);

		vTimelineHeaderBorder.setBackgroundColor(	is_blue ? 0xff7fb8cf : 0xffdf9dad );

		vWebSiteButtonBorder1.setBackgroundColor( is_blue ? 0xff7fb8cf : 0xffdf9dad );
		vWebSiteButtonBorder2.setBackgroundColor( is_blue ? 0xff7fb8cf : 0xffdf9dad );
		tvWebSiteURL.setTextColor( is_blue ? 0xff00a7e9 : 0xffe73c64 );
		tvWebSiteURL.setCompoundDrawablesWithIntrinsicBounds((is_blue?R.drawable.detail_website_blue:R.drawable.detail_website_pink) ,0,0,0);
		tvWebSiteURL.setCompoundDrawablePadding(env.dp2px_int(8f));
		tvWebSiteURL.setGravity(Gravity.CENTER_VERTICAL);
		tvAreaError.setTextColor( is_blue ? 0xff00a7e9 : 0xffe73c64 );
		panelTopicsBrowserHeader.setBackgroundColor( is_blue ? 0xff00a7e9 : 0xffe73c64);
		btnLogin.setBackgroundResource(is_blue ?R.drawable.state_button_bg_round17_blue : R.drawable.state_button_bg_round17_pink);
	}

	Button  btnDetailBack
	, btnShare
	, btnMyList
	;
	View  btnComment
	, btnWebSite
	;
	View vTimelineHeaderBorder;
	View vWebSiteButtonBorder1,vWebSiteButtonBorder2;
	View vBannerBorder;

	TextView tvWebSiteURL;
	ListView lvEvents;
	WebViewWrapper wvwProgramDetail;
	TimeSeekBar seekbar;


	View btnLeft,btnRight;
	TextView tvAreaError;
	View llAreaError ;
	TextView tvFuture;
	View llScrollInner;

	View ibBannerTab;

	float  ticker_scroll_speed;
	String share_url;

	boolean is_future ;
	boolean is_live;

	boolean preroll_checked=false;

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
		env.handler.removeCallbacks(proc_updateSeekbar);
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
		tvProgramTitle.clearSpanAll();
		tvPerformer.setVisibility(View.INVISIBLE);
		ivProgram.setImageDrawable(env.act().getProgramFallbackDrawable(is_blue));
		ivProgram.setTag(null);

		wvwProgramDetail.setContent(renderHTMLError("番組情報がありません"), "text/html");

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
	synchronized void showProgram(SolvolorProgram.Item program) {
		if(getActivity() == null) return;

		// The tracking state is sent only once per is_aa_sent reset, using the first program
		// shown; later programs do not send again.
		if(!is_aa_sent){
			trackState(is_live ? ("live:"+station.id) : ("ts:"+station.id+":"+SolvolorTime.formatAATime(program.time_start)));
			is_aa_sent=true;
		}

		showing_program = program;
		program_start = program.time_start;
		program_end = program.time_end ;
		// Duration is held to at least 1 ms so the seek bar never gets a zero or negative range,
		// and to at most Integer.MAX_VALUE ms.
		program_duration = clipLong(1,Integer.MAX_VALUE,program.time_end - program.time_start);

		btnShare.setVisibility(View.VISIBLE);
		btnMyList.setVisibility(View.VISIBLE);
		if(ProgramClip.hasDuplicate(env.appContext.getContentResolver(), program)){
			btnMyList.setCompoundDrawablesWithIntrinsicBounds(is_blue ? R.drawable.detail_mylist_blue:R.drawable.detail_mylist_pink,0,0,0) ;
		}else{
			btnMyList.setCompoundDrawablesWithIntrinsicBounds(is_blue ? R.drawable.detail_mylist_plus_blue:R.drawable.detail_mylist_plus_pink,0,0,0) ;
		}

		llNotError.setVisibility(View.VISIBLE);
		tvError.setVisibility(View.GONE);
		final SolvolorTime.TimeRangeString tr = SolvolorTime.formatTimeRange(program.time_start,program.time_end,0);
		tvTime.setText(String.format("%s %s-%s", tr.date,tr.timeStart,tr.timeEnd));

		final String title = program.title;
		// The ticker is rebuilt only when the title text changes, so a repeated showProgram for
		// the same title keeps its scroll position. Reset title_text_last to null to force a
		// rebuild.
		if( ! title.equals( title_text_last)){
			title_text_last = title;
			tvProgramTitle.clearSpanAll();
			tvProgramTitle.addSpan(title,0xff000000, env.dp2px(12.5f),0f,0f);
			tvProgramTitle.setScollX(0f,ticker_scroll_speed);
		}

		String performer = program.pfm == null ? null : program.pfm.trim();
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
			wvwProgramDetail = new WebViewWrapper(
				env.act().env,env.getSolvolor(),env.getMeta()
				,true
				,mView.findViewById(R.id.wvwProgramDetail)
				,"program-detail"
				,new WebViewWrapper.Callback(){
					@Override  public void onRequestClosing(){}
					@Override  public void updateTitle(String title){}
					@Override  public void openBrowser(String url){
						V6FragmentProgramDetail.this.env.act().open_browser(url);
					}
				}
			);
		}

		wvwProgramDetail.setContent(renderHTML(program),"text/html");

		if(TextUtils.isEmpty(program.url)){
			tvWebSiteURL.setText("");
			btnWebSite.setVisibility(View.GONE);
		}else{
			tvWebSiteURL.setText(program.url);
			btnWebSite.setVisibility(View.VISIBLE);
		}

		ActCustomSchema.image_downloader.bindImageView(
			ivProgram
			,program.img
			,env.act().getProgramFallbackDrawable(is_blue)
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
			env.handler.removeCallbacks(proc_updateSeekbar);
		}else{
			seekbar.setEnabled(true);
			seekbar.setDisableText(null);
			seekbar.setTimeRange(program_start,0,program_duration);
		}

		updateAreaErrorMessage();

		updatePlayButton();

		updateDetailMenu();
	}


	// 実際に再生して良いかの判断。
	public PlayRestriction getAreaErrorMessage(boolean end_program){
		return getAreaErrorMessage(env.appContext,env.getSolvolor(),station, showing_program, end_program,is_live);
	}
	public static PlayRestriction getAreaErrorMessage(Context context,SolvolorManager solvolor,SolvolorStation station,SolvolorProgram.Item showing_program,boolean end_program,boolean is_live){
		// ライブ再生中の番組ならタイムフリーの制限は見ない
		final boolean allow_current = is_live && ! end_program;

		// 一週間以上前の番組はエリアOKでも再生できない
		if( !allow_current
		&&TextUtil.parse_int(SolvolorTime.formatDateSpec(showing_program.time_start),0)
		< TextUtil.parse_int(SolvolorTime.formatDateSpec(System.currentTimeMillis()-604800000L),0)
		){
			return new PlayRestriction(
				2
				,context.getString(R.string.timefree_program_too_old)
			);
		}

		// 放送局自体がタイムフリー対応していないパターン
		if( ! allow_current && ! station.timefree ){
			return new PlayRestriction(
				3
				,context.getString(R.string.timefree_station_unsupported)
			);
		}

		// 契約エリア内からのアクセスか
		SolvolorStation.List in_list = solvolor.getStationList(solvolor.getLocalArea().id);
		boolean in_area = in_list!=null && in_list.findStation(station.id)!=null;

		if(in_area ){
			// 契約エリア内の放送局の場合、ts_in_ng=2は再生できない
			if( ! allow_current && showing_program.ts_in_ng.equals("2")) {
				return new PlayRestriction(
					3
					,context.getString(R.string.timefree_program_ng_in_area)
				);
			}
		}else{
			// 契約エリアではない放送局のとき、エリア外再生に対応していない場合は、
			// 会員の種類に関わらず再生エラーにする
			if( ! station.areafree ){
				return new PlayRestriction(
					4
					,context.getString(R.string.areafree_station_unsupported)
				);
			}
			// Outside the contract area, a program barred out of area whose in-area flag is also
			// "2" reports the in-area message, so the in-area reason wins when both apply.
			if( ! allow_current && showing_program.ts_out_ng.equals("2")){
				if(showing_program.ts_in_ng.equals("2")){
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
			if( ! solvolor.getLoginState().isAreaFree() ){
				if( solvolor.getLoginState().isUnpaid() ){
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
			tvFuture.setText(String.format("この番組は%s～配信予定です",SolvolorTime.formatLong(showing_program.time_start)));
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
		SolvolorProgram.Item program = live_program_map.get(station.id);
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
		if(ProgramClip.hasDuplicate(env.appContext.getContentResolver(), showing_program)){
			env.show_toast(true,"既に登録されています");
			return;
		}
		AlarmData alarm = V6FragmentAlarmForm.createFromProgram(env,showing_program,null);
		alarm.last = System.currentTimeMillis();
		showing_program.alarm_enabled = alarm.enabled = true;
		showing_program.alarm_id = alarm.save(env.act());
		log.d("alarm saved: id=%s",showing_program.alarm_id);

		long id = ProgramClip.save(env.appContext,showing_program);
		env.show_toast(false,"マイリストに追加しました");
		log.d("mylist saved: id=%s",id);
		// After saving, the ids on the shown item are set back to -1, so it does not keep the
		// saved record ids.
		showing_program.db_id = -1L;
		showing_program.alarm_id = -1L;
	}

	void setStation(SolvolorStation station_new,int new_station_index){
		// Changing station clears the stopper and auto-stop mode before the new station is shown.
		env.getSolvolor().setStopper(0L);

		stopAutoStopMode("setStation");
		station = station_new;
		station_index = new_station_index;

		if(station==null){
			ivStation.setImageDrawable(null);
		}else{
			Bitmap b = env.act().station_logo_1.get(station.id);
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
		resetPrerollChecked();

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
		setStation(station_list.get(new_station_index),new_station_index);
	}
	boolean chooseStationFromId(String station_id){
		int i,size;
		SolvolorStation item;
		// Assumes station_list is non-null; flickToLive always builds it before calling this.
		size = station_list.size();
		for(i=0;i<size;++i){
			item=station_list.get(i);
			if(item.id.equals(station_id)){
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

	SolvolorManager.AreaOrRegion aor;

	// 新しくライブ再生の表示を開始する
	public void flickToLive(int mode,String station_id,String area_or_region_id) {
		// 広告再生済みフラグをリセットする
		if(!preroll_checked){
			resetPrerollChecked();
		}
		log.d("flickToLive: mode=%s,station=%s,area_or_region=%s",mode,station_id,area_or_region_id);

		resetFeedLoader();

		resetTimefreeLimiter();
		
		// resolve area_or_region
		aor = env.getSolvolor().strictAreaOrRegion(area_or_region_id,station_id,0);
		// An unresolvable area or station shows a dialog and returns to the live top screen; the
		// fields below are left unchanged.
		if(aor==null){
			AlertDialog dialog= new AlertDialog.Builder(env.act())
			.setMessage("放送局の指定が無効です")
				.setCancelable(true)
				.setNegativeButton(R.string.close,null)
				.create();
			env.show_dialog(dialog);
			env.act().openLiveTop(null,9,8);
			return;
		}else{
			log.d("flickToLive: resolved area_or_region=%s",aor.getAreaOrRegionId());
		}

		station_list = new SolvolorStation.List();
		boolean in = env.getSolvolor().getLoginState().isAreaFree();
		SolvolorStation.List in_list = env.getSolvolor().getStationList(env.getSolvolor().getLocalArea().id);
		for(SolvolorStation s : aor.station_list){
			// A station is listed when it is in the local area's list, or when it supports
			// area-free and the user is area-free; the requested station is always kept so the
			// choice below can find it.
			boolean areafree_available = in_list!=null && in_list.findStation(s.id)!=null || ( s.areafree && in);
			// areafree available , or matched station
			if(areafree_available || s.id.equals(station_id)){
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
	void resetPrerollChecked(){
		preroll_checked=false;
		env.handler.removeCallbacks(proc_jacket_show );
		next_jacket_item = null;
		jacket_next_show = 0;
	}

}
