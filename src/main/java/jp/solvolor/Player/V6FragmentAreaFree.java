/*
 * Shows region program lists in a looping ViewPager with one page per region. The start page comes
 * from saved state, the region and station arguments, the last region stored in preferences, or
 * chance. The fragment keeps per-page scroll arrays and the initial station selection. Pages read
 * these back through the V6PageAreaFree.Callback methods, together with the region list and the
 * latest program info. The live-program tracker is registered in onViewCreated and removed in
 * onDestroyView, and the info it pushes is fanned out to all live pages. The image downloader
 * callback is only registered between onResume and onPause.
 */
package jp.solvolor.Player;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.LiveTopPagerStrip;
import androidx.viewpager.widget.ViewPager;

import jp.galdenia.view.ViewGroupTraverser;
import jp.solvolor.LibBase.SolvolorRegion;
import jp.solvolor.LibClient.ImageDownloader;
import jp.solvolor.Player.loader.CurrentProgramInfo;
import jp.solvolor.Player.loader.LiveProgramTracker;
import jp.solvolor.Player.view.PagerAdapterBase;

// エリアフリーの番組表画面
public class V6FragmentAreaFree extends SolvolorFragmentBase implements V6PageAreaFree.Callback{
	/**
	 * These argument keys are read only on a first creation, when there is no saved state and no
	 * remembered page index.
	 */
	static final String ARG_REGION_ID="region_id";
	static final String ARG_STATION_ID="station_id";


	/**
	 * Either id may be null; onViewCreated then falls back to the stored last region or a random
	 * one.
	 */
	public static V6FragmentAreaFree create(String region_id,String station_id){
		Bundle args = new Bundle();
		args.putString(ARG_REGION_ID, region_id);
		args.putString(ARG_STATION_ID, station_id);
		V6FragmentAreaFree fragment= new V6FragmentAreaFree();
		fragment.setArguments(args);
		return fragment;
	}
	
	V6HeaderPlayer header_player;
	ViewPager pager;
	LiveTopPagerAdapter pager_adapter;
	LiveTopPagerStrip pager_strip;
	SolvolorRegion.List region_list;


	@Override public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Scroll arrays and the page index are restored before the view exists, so onViewCreated
		// can check their length against the page count.
		if(savedInstanceState != null){
			scroll_y = savedInstanceState.getIntArray(STATE_SCROLL_Y);
			scroll_pos = savedInstanceState.getIntArray(STATE_SCROLL_POS);
			page_idx_tmp = savedInstanceState.getInt(STATE_PAGE_IDX,page_idx_tmp);
		}
	}
	@Override public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		return inflater.inflate(R.layout.v6_frag_areafree, container, false);
	}
	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		header_player = new V6HeaderPlayer( env ,view ,true,true,2, new V6HeaderPlayer.Callback());

		region_list = env.getRegionList();
		
		
		pager = (ViewPager) view.findViewById(R.id.areafree_pager);
		pager_strip = (LiveTopPagerStrip) view.findViewById(R.id.areafree_pager_strip);
		
		pager_adapter = new LiveTopPagerAdapter(env) ;
		pager_adapter.loop_mode = true;
		// Pages are added in region-list order, so page i shows region i and the page count equals
		// region_list.size().
		for(SolvolorRegion r :region_list){
			pager_adapter.addPage(r.name,R.layout.v6_page_areafree, V6PageAreaFree.PageProgramList.class);
		}
		
		// プログラムアダプタのposition数 位置調整前のもの
		int count_real = pager_adapter.getCountReal();
		
		// スクロールポジション初期化
		if( null == scroll_y || scroll_y.length != count_real  ){
			scroll_y   = new int[ count_real   ];
			scroll_pos = new int[ count_real   ];
			for(int i=0;i<scroll_y.length  ;++i){
				scroll_y[i] = Integer.MAX_VALUE;
				scroll_pos[i]= Integer.MAX_VALUE;
			}
		}
		
////// ページの位置復元 エリアidを未指定ならランダム
		int current_page = page_idx_tmp;
		
		// After a state restore the saved page wins, and the initial selection is cleared so unset
		// pages get a random station rather than the argument's one.
		if( savedInstanceState != null ){
			current_page = savedInstanceState.getInt( STATE_PAGE_IDX );
			initial_selection_page = Integer.MAX_VALUE;
			initial_selection_station = Integer.MAX_VALUE;
		}else if( current_page == -1 ){
			
			// ランダムな位置から開始
			current_page =  env.getRandom().nextInt( region_list.size() );
			
			// 最後に開いたリージョンID
			final String last_region_id = env.getSolvolor().pref().getString("areafree_last_region_id", null);
			// The region id written in onPause overrides the random start when it still names a
			// region; a null or unknown id keeps the random page.
			for(int i=0,ie=region_list.size();i<ie;++i){
				if( region_list.get(i).id.equals(last_region_id) ){
					current_page = i;
					break;
				}
			}
			
			initial_selection_page = Integer.MAX_VALUE;
			initial_selection_station = Integer.MAX_VALUE;
			
			// 指定エリアIDがあるなら開始時の位置を計算
			final String station_id = getArguments().getString(ARG_STATION_ID);
			final String region_id  = getArguments().getString(ARG_REGION_ID);
			// A known region_id plus a station found there points both the page and the initial
			// selection at it. A known region_id with no station_id only moves the page. If that
			// region lacks the station, the page stays as chosen above and the search below takes
			// over.
			int idx_r = region_list.findRegionIndex( region_id );
			if( idx_r != -1 ){
				if( ! TextUtils.isEmpty( station_id ) ){
					int idx_s = region_list.get(idx_r).station_list.findStationIndex( station_id );
					if( idx_s != -1 ){
						initial_selection_page = idx_r;
						initial_selection_station = idx_s;
						current_page = idx_r;
					}
				}else{
					current_page = idx_r;
				}
			}
			
			// 指定エリアIDがない場合、指定局IDを持つリージョンを探す
			if( initial_selection_station == Integer.MAX_VALUE ){
				// The current page's region is checked first, then all regions in order, and the
				// first region that lists the station gets the page. Example: the station exists
				// only in region 4 while page 2 is current, so the page becomes 4 and the station
				// index is taken from region 4.
				if( ! TextUtils.isEmpty( station_id ) ){
					// オープン時点の位置の局を探す
					int idx_s = region_list.get(current_page).station_list.findStationIndex( station_id );
					if( idx_s != -1 ){
						initial_selection_page = current_page;
						initial_selection_station = idx_s;
					}
					if( initial_selection_station == Integer.MAX_VALUE ){
						// 他のリージョンも探す
						for(int i=0,ie=region_list.size();i<ie;++i){
							idx_s = region_list.get(i).station_list.findStationIndex( station_id );
							if( idx_s != -1 ){
								initial_selection_page = i;
								initial_selection_station = idx_s;
								current_page = i;
								break;
							}
						}
					}
				}
			}
		}
		
		pager.setAdapter(pager_adapter);
		// 循環スクロールのためのページ位置補正
		int page_limit = 1073741823;
		// Subtracting the remainder gives a multiple of count_real, so item % count_real maps back
		// to the region index. Example: with 8 regions the remainder is 7 and the offset is
		// 1073741816; page 3 becomes item 1073741819, and 1073741819 % 8 = 3.
		int page_offset = page_limit - ( page_limit % count_real );
		pager.setCurrentItem( page_offset + (current_page % count_real ) );

		// Paired with removeCallback in onDestroyView, so the tracker only calls back while this
		// view exists.
		env.act().program_now_tracker.addCallback(program_callback);

	}
	@Override public void onViewStateRestored(Bundle savedInstanceState){
		super.onViewStateRestored(savedInstanceState);
		
		pager_strip.setDrawFullUnderline(true);
		pager_strip.setTabIndicatorColor(0xff00a7e9);
		pager_strip.setTextColor(0xff00a7e9);
		pager_strip.setIndicatorImage( ContextCompat.getDrawable(env.act(),R.drawable.areafree_pager_strip_indicator), false );
		pager_strip.setBackgroundColor(0xffe2f4f9);
	}
	@Override public void onDestroyView() {
		header_player.onDestroyView(getView());
		env.act().program_now_tracker.removeCallback(program_callback);
		// Remembered so that a view rebuilt from the same fragment instance starts on this page
		// instead of running the start-page choice again.
		int tmp = getShowingPageIndex();
		if( tmp != -1 ) page_idx_tmp = tmp;
		super.onDestroyView();
	}
	
	@Override public void onDestroy(){
		super.onDestroy();
		// The pager is null if no view was ever created; otherwise its adapter is detached and it
		// is taken out of its parent.
		if( pager != null){
			pager.setAdapter(null);
			removeViewFromParent(pager);
		}
		
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(pager_adapter!=null){
			// Each live page holder saves its scroll position before the arrays are written to the
			// bundle.
			pager_adapter.saveScrollPosAll();
		}
		
		if(scroll_y != null   ) outState.putIntArray( STATE_SCROLL_Y, scroll_y);
		if(scroll_pos != null) outState.putIntArray( STATE_SCROLL_POS, scroll_pos);
		int tmp = getShowingPageIndex();
		// With no pager or no regions, the index kept at the last view teardown is saved instead,
		// and that can still be -1.
		if( tmp == -1 ) tmp = page_idx_tmp;
		outState.putInt( STATE_PAGE_IDX, tmp );
	}
	
	static final String STATE_SCROLL_Y   = "scroll_y";
	static final String STATE_SCROLL_POS = "scroll_POS";
	static final String STATE_PAGE_IDX = "page_idx";
	int page_idx_tmp = -1;
	int[] scroll_pos;
	int[] scroll_y;
	int initial_selection_page    = Integer.MAX_VALUE;
	int initial_selection_station = Integer.MAX_VALUE;
	
	// 現在表示中のページのインデックス ページがない場合-1
	int getShowingPageIndex(){
		if(pager == null) return -1;
		if(region_list == null || region_list.isEmpty() ) return -1;
		// Loop-mode items run far past the region count, and the modulo maps them back; for
		// example, item 1073741826 with 7 regions gives page 3.
		return pager.getCurrentItem() % region_list.size();
	}
	

	
	@Override public void onResume() {
		super.onResume();
		trackState("areafree");
		header_player.onResume();
		// Registered here and removed in onPause, which matches the isResumed check inside the
		// callback.
		ActCustomSchema.image_downloader.addCallback( image_downloader_callback );
	}
	
	@Override public void onPause(){
		super.onPause();
		header_player.onPause();
		ActCustomSchema.image_downloader.removeCallback( image_downloader_callback );

		// 最後に開いたリージョンID
		try{
			SolvolorRegion current =  getShowingPage();
			if( current != null){
				// Read back in onViewCreated as the preferred start region; commit writes
				// synchronously, and any failure is printed and ignored.
				env.getSolvolor().pref().edit().putString("areafree_last_region_id", current.id).commit();
			}
		}catch(Throwable ex){
			ex.printStackTrace();
		}
	}
	
	// 現在表示中のリージョンを返す リージョンがないときnull
	SolvolorRegion getShowingPage(){
		if( pager == null || region_list == null || region_list.isEmpty() ) return null;
		return region_list.get(  pager.getCurrentItem() % region_list.size() );
	}
	
	
	// トラッカーが更新を伝えるコールバック
	final LiveProgramTracker.Callback2 program_callback = new LiveProgramTracker.Callback2() {
		@Override
		public void showCurrentProgram(CurrentProgramInfo result,
				int delay_seconds) {
			// An update that arrives without a view is dropped and is not stored either.
			if (! has_view) return;
			// Stored so pages can read it through AreaFreePage_getProgramInfo, including pages
			// created after this update.
			program_info = result;

			pager_adapter.updateCurrentProgramAll();
		}
	};
	CurrentProgramInfo program_info;


	
	static class LiveTopPagerAdapter extends PagerAdapterBase{

		public LiveTopPagerAdapter(SolvolorFragmentEnv env) {
			super(env);
		}
		
		/**
		 * Only page holders currently in holder_list are refreshed, and holders of other types are
		 * skipped.
		 */
		public void updateCurrentProgramAll(){
			int count = holder_list.size();
			for(int i=0;i<count;++i){
				PageViewHolder v = holder_list.valueAt(i);
				if( v instanceof V6PageAreaFree.PageProgramList){
					V6PageAreaFree.PageProgramList s = (V6PageAreaFree.PageProgramList) v;
					s.updateCurrentProgram();
				}
			}
		}
		
		public void saveScrollPosAll(){
			int count = holder_list.size();
			for(int i=0;i<count;++i){
				PageViewHolder v = holder_list.valueAt(i);
				if( v instanceof V6PageAreaFree.PageProgramList){
					V6PageAreaFree.PageProgramList s = (V6PageAreaFree.PageProgramList) v;
					s.saveScrollPos();
				}
			}
		}
		
		
	}

	// エリアフリーページ用のインタフェース
	@Override public boolean AreaFreePage_is_blue(){ return true; }
	@Override public SolvolorRegion.List AreaFreePage_getRegionList(){
		return region_list;
	}
	@Override public CurrentProgramInfo AreaFreePage_getProgramInfo(){
		return program_info;
	}
	/**
	 * position is the real page index, from 0 to count_real - 1, which indexes the arrays sized in
	 * onViewCreated.
	 */
	@Override public void AreaFreePage_saveScrollPos( int position,int pos,int y){
		scroll_pos[position] = pos;
		scroll_y[position] = y;
	}
	@Override public V6PageAreaFree.ScrollPos AreaFreePage_loadScrollPos(int position){
		V6PageAreaFree.ScrollPos pos = new V6PageAreaFree.ScrollPos();
		pos.pos = scroll_pos[position];
		pos.y = scroll_y[position];
		// MAX_VALUE in either slot means nothing was saved, so the page starts at the top on a
		// random station, or on the initial selection if this is its page. Example: with initial
		// page 2 and station 5, page 2 gets pos 5 and y 0, while page 3 gets a random station.
		if( pos.pos == Integer.MAX_VALUE|| pos.y == Integer.MAX_VALUE){
			// ポジション未指定なら初期位置
			int station_index = env.getRandom().nextInt( region_list.get(position).station_list.size() );
			if( initial_selection_station != Integer.MAX_VALUE
			 && initial_selection_page == position ){	// ページのidは指定されたものと一致していなければならない
				station_index = initial_selection_station;
			}
			pos.pos = station_index;
			pos.y   = 0;
		}
		return pos;
	}
	@Override public boolean AreaFreePage_isLocal(){
		return false;
	}
	
	// 画像ダウンローダのコールバック
	final ImageDownloader.Callback image_downloader_callback = new ImageDownloader.Callback(){
		@Override public void onUpdate() {
			// Walks every view under the pager and refreshes the image of each ImageView whose id
			// is ivProgram.
			if( ! isResumed() )return;
			ViewGroupTraverser.traverse( pager, new ViewGroupTraverser.Callback(){
				@Override public void onView(View v) {
					if( R.id.ivProgram == v.getId() && v instanceof ImageView){
						ActCustomSchema.image_downloader.updateImageView( (ImageView)v );
					}
				}
			});
		}
	};



}
