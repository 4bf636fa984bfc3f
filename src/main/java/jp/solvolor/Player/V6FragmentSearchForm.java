/*
 * Builds a search form in which a keyword is typed with live suggestions, and a date and an area
 * are picked on pushed picker pages whose results are read back in onResume by a timestamp token.
 * Typed text goes from SuggestFilter to ApiHandler on a background HandlerThread, which queries
 * the suggest API through a small cache and passes the result to ResultHandler on the thread that
 * created the view, where showSuggestResult fills the adapter. startSearch turns the keyword, the
 * date, the area and whether the keyword matches a suggestion into a query string for the result
 * page. Keyword, date, area, picker token and the suggestion list are saved and restored across
 * instance state.
 */
package jp.solvolor.Player;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.LibBase.ObnoTorResult;
import jp.solvolor.LibBase.SolvolorArea;
import jp.solvolor.LibBase.SolvolorMeta;
import jp.solvolor.LibBase.SolvolorTime;
import jp.solvolor.LibBase.TreasureDataManager;
import jp.solvolor.LibClient.SolvolorSearchSuggest;
import jp.solvolor.LibUtil.CancelChecker;
import jp.solvolor.LibUtil.HTTPClient;
import jp.solvolor.LibUtil.LogCategory;

import org.json.JSONObject;

public class V6FragmentSearchForm extends SolvolorFragmentBase implements View.OnClickListener, TextView.OnEditorActionListener{
	
	// サジェストのキャッシュ件数
	static final int SUGGEST_CACHE_MAX= 20;

	public static final int PAGE_ANIMATION_POP = 3;
	public static final int PAGE_ANIMATION_PUSH = 3;
	
	///////////////////////////////////////////////////////
	// 状態情報

	static final int[] btn_id_list = new int[]{
		R.id.btnDate,
		R.id.btnArea,
		R.id.btnSearch,
	};

	static final String ARG_IS_BLUE = "is_blue";
	static final String STATE_KEYWORD = "keyword";
	static final String STATE_DATE = "date";
	static final String STATE_AREA_ID = "area_id";
	static final String STATE_AREA_NAME = "area_name";
	static final String STATE_TIME_PICKER_OPEN = "time_picker_open";
	static final String STATE_SUGGEST_LIST = "suggest_list";
	
	boolean is_blue;
	
	/**
	 * The flag goes into the arguments rather than a field, so it is still present when the system
	 * recreates the fragment; onViewCreated reads it back.
	 */
	public static V6FragmentSearchForm create (boolean is_blue){
		Bundle args = new Bundle();
		args.putBoolean(ARG_IS_BLUE,is_blue);
		V6FragmentSearchForm f = new V6FragmentSearchForm();
		f.setArguments(args);
		return f;
	}
	@Override
	public void onResume() {
		super.onResume();
		trackState( "search_form" );

		// エリア・日付選択画面の返り値がある場合はそれを反映する
		// 日付選択
		{
    		// The picker was opened with time_picker_open as its token, so only a result for that
    		// same token is applied; Long.MIN_VALUE means there is none, and a date of zero or
    		// less shows "すべて".
    		long new_date = V6FragmentDatePicker.getResult( time_picker_open);
    		if( new_date != Long.MIN_VALUE ){
    			date = new_date;
                btnDate.setText( new_date<=0
                	? "すべて"
                	: SolvolorTime.formatDateCaption(new_date,true)
                );
                log.d("V6FragmentDatePicker result handled time_picker_open=%s",time_picker_open);
    		}
		}
		// エリア選択
		{
			String new_area;
			// A null result means no area was chosen; an id that findArea cannot resolve falls
			// back to an empty area_id with "全国", which startSearch later treats as the local area
			// with region_id=all.
			new_area = V6FragmentAreaPicker2.getResult( time_picker_open);
    		if( new_area != null ){
    			SolvolorArea a = SolvolorArea.findArea(new_area);
    			if( a == null ){
    				area_id = "";
    				area_name = "全国";
    			}else{
    				area_id = a.id;
    				area_name = a.name;
    			}
				btnArea.setText( area_name );
                log.d("V6FragmentAreaPicker2 result handled time_picker_open=%s",time_picker_open);
    		}
		}
		// The keyboard is shown after a delay, and only if the fragment is still resumed when the
		// Runnable runs; hideKeyboard cancels it if the page is left first.
		env.handler.postDelayed(proc_show_keyboard,444);
	}
	final Runnable proc_show_keyboard = new Runnable() {
		@Override
		public void run() {
			if( isResumed() ){
				showKeyboard(etKeyword);
			}
		}
	};
	public void hideKeyboard(EditText v){
		// Removing the pending Runnable stops the delayed show from onResume reopening the
		// keyboard after a picker or the result page has been pushed.
		env.handler.removeCallbacks(proc_show_keyboard);
		super.hideKeyboard(v);
	}
	@Override
	public void onPause() {
		super.onPause();
		hideKeyboard(etKeyword);
	}
	@Override
	public boolean handleBackPressed(){
		V6HeaderPlayer.back_from_search = true;
		hideKeyboard(etKeyword);
		env.act().page_pop(PAGE_ANIMATION_POP);
		return true;
	}
	
	// ボタンタップ
	@Override
	public void onClick(final View v) {
		int id = v.getId();
		if( id == R.id.btnDate ) {
			hideKeyboard(etKeyword);
			// Each picker opening gets a new token, so onResume ignores results meant for an
			// earlier opening.
			time_picker_open = System.currentTimeMillis();
			env.act().page_push(
				V6FragmentDatePicker.create(
					getString(R.string.search_filter_date),
					is_blue,
					date,
					true
					,time_picker_open
				)
				,PAGE_ANIMATION_PUSH
			);
		} else if( id == R.id.btnArea ) {
			hideKeyboard(etKeyword);
			time_picker_open = System.currentTimeMillis();
			env.act().page_push(
					V6FragmentAreaPicker2.create(is_blue
						,area_id
						,time_picker_open
					)
				,PAGE_ANIMATION_PUSH
			);
		} else if( id == R.id.btnSearch) {
			hideKeyboard(etKeyword);
			startSearch();
		}
	}
	
	// エディットテキストで特殊動作
	// OnEditorAction リスナ
	@Override
	public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
		// Only the Done action is consumed, and it closes both the keyboard and the suggestion
		// drop-down; any other action returns false so the default handling still runs.
		if ( actionId==EditorInfo.IME_ACTION_DONE){
			hideKeyboard(etKeyword);
			etKeyword.dismissDropDown();
			return true;
		}
		return false;
	}

	static final int HANDLER_EXIT = 1; // アイドルタイムアウト
	static final int SUGGEST_UPDATE = 2; // サジェスト画面更新

	/**
	 * Runs on the looper of the thread that created it in onViewCreated; the weak reference lets
	 * the fragment be collected while messages are still queued, in which case the result is
	 * dropped.
	 */
	static class ResultHandler extends Handler {
		static final LogCategory log = new LogCategory("suggest:ResultHandler");
		final WeakReference<V6FragmentSearchForm> fragment_ref;
		ResultHandler( V6FragmentSearchForm f){
			fragment_ref = new WeakReference<>(f);
		}
		@Override
		public void handleMessage( final Message msg ){
			final V6FragmentSearchForm f = fragment_ref.get();
			if( f == null ){
				log.d("missing fragment");
			}else if(msg == null || ! (msg.obj instanceof SolvolorSearchSuggest ) ) {
				log.d("missing result");
			}else {
				f.showSuggestResult( (SolvolorSearchSuggest)msg.obj );
			}
		}
	}
	ResultHandler result_handler;
	
	/**
	 * Runs loadSuggest on the background looper so the network call stays off the UI thread; the
	 * weak reference lets that thread quit once the fragment is gone instead of keeping it alive.
	 */
	static class ApiHandler extends Handler{
		static final LogCategory log = new LogCategory("suggest:ApiHandler");
		final WeakReference<V6FragmentSearchForm> fragment_ref;
		ApiHandler(Looper looper, V6FragmentSearchForm f){
			super(looper);
			fragment_ref = new WeakReference<>(f);
		}
		@Override
		public void handleMessage(final Message msg){
			final V6FragmentSearchForm f = fragment_ref.get();
			if( f == null ){
				log.d("exit (lost weak reference to fragment)");
				Looper.myLooper().quit();
				return;
			}
			switch(msg.what){
			default:
				break;

			case HANDLER_EXIT: // アイドルタイムアウト
				log.d("exit (idle timeout)");
				// api_handler is cleared under mLock, the same lock performFiltering holds, so the
				// next filter pass sees null and starts a new thread rather than posting to a
				// looper that has quit.
				synchronized( f.mLock ){
					Looper.myLooper().quit();
					f.api_handler = null;
				}
				break;
			case SUGGEST_UPDATE:
				if(msg.obj == null || msg.obj instanceof CharSequence) {
					SolvolorSearchSuggest suggest_result = f.loadSuggest((CharSequence)msg.obj);
					Handler result_handler =   f.result_handler;
					// Removing an older queued result first means the UI applies only the newest
					// answer.
					result_handler.removeMessages(SUGGEST_UPDATE);
					Message m = result_handler.obtainMessage(SUGGEST_UPDATE);
					m.obj = suggest_result;
					result_handler.sendMessage(m);
					// Each finished lookup schedules an exit 3000 ms later; performFiltering
					// removes that message whenever new text arrives, so the thread only quits
					// after 3 seconds with no typing.
					synchronized( f.mLock ){
						if( f.api_handler != null){
							Handler handler = f.api_handler;
							handler.sendMessageDelayed(
								handler.obtainMessage( HANDLER_EXIT )
								,3000 // idle timeout
							);
						}
					}
				}
				break;
			}
		}
	}
	
	ApiHandler api_handler;
	
	
	static class SuggestCacheEntry implements Comparable<SuggestCacheEntry> {
		String key;
		long last_used;
		SolvolorSearchSuggest data;
		@Override
		public int compareTo(SuggestCacheEntry o){
			// Arguments are swapped so the sort runs by last_used from newest to oldest; entries
			// used at 300, 100 and 200 sort as 300, 200, 100, which puts the least recently used
			// entry last.
			return Long.compare( o.last_used, last_used );
		}
	}

	/**
	 * Read and written only inside loadSuggest, that is, on the background suggestion thread.
	 */
	final ArrayList<SuggestCacheEntry> api_suggest_cache = new ArrayList<SuggestCacheEntry>();
	
	
	Button btnDate;
	Button btnArea;
	AutoCompleteTextView etKeyword;
	
	@Override
	public void onViewStateRestored( final Bundle savedInstanceState ){
		super.onViewStateRestored( savedInstanceState );
		setUIColor();
		
		if( savedInstanceState == null ){
			// Only on a fresh start, and only when the login state is not area-free, does the area
			// default to the device's local area; otherwise it stays at "全国".
			if( is_first_initialize ){
				if( ! env.getSolvolor().getLoginState().isAreaFree() ){
					SolvolorArea fa =  env.getSolvolor().getLocalArea();
					if( fa != null){
						area_id = fa.id;
						area_name = fa.name;
					}
				}
			}
		}
		{
			// The text is restored while the threshold set in onViewCreated is still
			// Integer.MAX_VALUE, so filling the field does not start a suggestion query; only
			// afterwards does the threshold drop to 1.
			if(TextUtils.isEmpty(etKeyword.getText()) && ! TextUtils.isEmpty(keyword) ){
				etKeyword.setText( keyword );
			}
			log.d("onViewStateRestored date=%s %s",date ,SolvolorTime.formatDateSpec(date));
        	btnDate.setText(date<=0 ? "すべて" : SolvolorTime.formatDateCaption(date,true) );
        	
    		btnArea.setText( area_name );

			etKeyword.setThreshold(1);
		}
		
	}
    
	@Override
	public void onSaveInstanceState( final Bundle outState ){
		super.onSaveInstanceState( outState );
		// After onDestroyView the field is null, and the keyword it copied out of the view before
		// clearing it is saved instead.
		outState.putString( STATE_KEYWORD, etKeyword!=null ?etKeyword.getText().toString() : keyword );
		outState.putLong( STATE_DATE, date );
		outState.putString( STATE_AREA_ID, area_id );
		outState.putString( STATE_AREA_NAME, area_name );
		outState.putLong( STATE_TIME_PICKER_OPEN, time_picker_open );
		outState.putBundle( STATE_SUGGEST_LIST, suggest_list.encodeBundle() );
	}

	@Override
	public void onCreate( final Bundle savedInstanceState ){
		super.onCreate( savedInstanceState );
		if( savedInstanceState != null ){
			keyword = savedInstanceState.getString(STATE_KEYWORD);
			date = savedInstanceState.getLong( STATE_DATE,date );
			area_id = savedInstanceState.getString( STATE_AREA_ID );
			area_name = savedInstanceState.getString( STATE_AREA_NAME );
			// Restoring the token lets onResume still match a picker result that arrives after the
			// fragment has been recreated.
			time_picker_open = savedInstanceState.getLong(STATE_TIME_PICKER_OPEN,time_picker_open);
			Bundle b = savedInstanceState.getBundle(STATE_SUGGEST_LIST);
			if( b != null ){
				suggest_list = SolvolorSearchSuggest.List.decodeBundle(b);
			}
		}
	}
	
	@Override
	public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState ){
		return inflater.inflate(R.layout.v6_frag_search, container, false);
	}
	
	@Override
	public void onViewCreated( final View view, final Bundle savedInstanceState ){
		super.onViewCreated( view, savedInstanceState);
		// is_blue must be set here, before onViewStateRestored calls setUIColor, which picks every
		// drawable and color from it.
		this.is_blue  = getArguments().getBoolean(ARG_IS_BLUE);
		
		for( final int id : btn_id_list){
			View v = view.findViewById(id);
			if( v != null ) v.setOnClickListener(this);
		}
		V6Styler.updateHeaderClose(env,view,is_blue,"検索", PAGE_ANIMATION_POP);
		this.etKeyword = view.findViewById(R.id.etKeyword);
		
    	this.btnDate = view.findViewById(R.id.btnDate);
		this.btnArea = view.findViewById(R.id.btnArea);
		
		// Created on the UI thread, so ResultHandler posts its results back to that thread's
		// looper.
		this.result_handler = new ResultHandler( V6FragmentSearchForm.this );

		this.suggest_adapter = new SuggestAdapter();
		etKeyword.setAdapter( this.suggest_adapter );
		etKeyword.setCompletionHint(null);
		// Suggestions are kept off until restore completes; onViewStateRestored then sets the
		// threshold to 1.
		etKeyword.setThreshold(Integer.MAX_VALUE);
	}

    @Override
	public void onDestroyView(){
		final View v = getView();
		if( v != null ){
			V6Styler.disposeHeaderClose(v);
			for( final int id : btn_id_list){
				final View view = v.findViewById(id);
				if( view != null ) view.setOnClickListener(null);
			}
		}
		if( etKeyword !=null ){
			// The typed text is copied before the view reference is cleared, so
			// onSaveInstanceState and a later restore still have it.
			keyword = this.etKeyword.getText().toString();
			this.etKeyword.setOnEditorActionListener(null);
			this.etKeyword = null;
		}
		super.onDestroyView();
	}

	
	/**
	 * Returns early when there is no view; it also registers the editor action listener, which
	 * onDestroyView removes again.
	 */
	void setUIColor(){

		final View view =getView();
		if(view == null) return;
		((ImageView)view.findViewById(R.id.ivDate)).setImageResource(is_blue?R.drawable.search_date_blue:R.drawable.search_date_pink);
		((ImageView)view.findViewById(R.id.ivArea)).setImageResource(is_blue?R.drawable.search_area_blue:R.drawable.search_area_pink);
		
		view.findViewById(R.id.vDivider).setBackgroundColor(is_blue?0xff7fb8cf:0xffdf9dad);
		view.findViewById(R.id.btnSearch).setBackgroundResource( is_blue ? R.drawable.state_button_bg_round17_blue : R.drawable.state_button_bg_round17_pink );
		
		view.setBackgroundColor( is_blue ? 0xffe9f8fc : 0xfffdf2f2);
		
		etKeyword.setBackgroundResource(
			is_blue? R.drawable.state_bg_edittext_nofocus_blue :R.drawable.state_bg_edittext_nofocus_pink
		);
		etKeyword.setOnEditorActionListener(this); // OnEditorActionListener
		
		setFilterButtonColor(btnDate);
		setFilterButtonColor(btnArea);
	}
	private void setFilterButtonColor(Button b){
		b.setBackgroundResource( is_blue ?  R.drawable.state_bg_edittext_blue : R.drawable.state_bg_edittext_pink );
		b.setCompoundDrawablesWithIntrinsicBounds(0, 0, is_blue ?  R.drawable.arrow_right_2854_blue : R.drawable.arrow_right_2854_pink, 0);
	}
	

	private void startSearch(){

		// An empty or blank keyword does not search; it focuses the field and shows the keyboard
		// at once instead.
		String keyword = etKeyword.getText().toString().trim();
		if( TextUtils.isEmpty(keyword) ){
			etKeyword.requestFocus();
			proc_show_keyboard.run();
			return;
		}
		
		StringBuilder query = new StringBuilder();
		query.append("key=").append( Uri.encode( keyword) );

		boolean suggest_match = false;
		// Only an exact match after trimming counts; typing "abc " when a suggestion key is "abc"
		// sends action_id=1 with that item's action_rank, otherwise action_id=0 is sent.
		for( final SolvolorSearchSuggest.Item item : suggest_list ) {
			if( ! keyword.equals(item.key.trim())) continue;
			log.d("startSearch: suggest found.");
			suggest_match = true;
			query.append("&action_id=1");
			query.append("&action_rank=").append(Uri.encode( Integer.toString( item.action_rank)));
			break;
		}
		if( ! suggest_match ){
			query.append("&action_id=0");
			log.d("startSearch: suggest not found.");
		}
		
		String tmp_search_date="";
		if( date > 0){
			tmp_search_date = SolvolorTime.formatSearchDateSpec(date);
			query.append("&start_day=").append(tmp_search_date);
			query.append("&end_day=").append(tmp_search_date);
		}
		String tmp_search_area="";
		// With no area chosen, the area from getObnoTorResult is sent together with region_id=all;
		// for example "key=abc&action_id=0&area_id=13&region_id=all" when that area id is 13.
		if( TextUtils.isEmpty( area_id ) ){
			ObnoTorResult aar = env.getSolvolor().getObnoTorResult();
			query.append("&area_id=").append( Uri.encode(aar.getLocalArea().id) );
			query.append("&region_id=").append( "all" );
			tmp_search_area = "all,全国";
		}else{
			query.append("&area_id=").append( Uri.encode(area_id) );
			tmp_search_area = area_id +","+area_name;
		}
		
		// The date is sent with its dashes removed, or as an empty string when no date is set; the
		// area is sent as "id,name", or as "all,全国".
		TreasureDataManager.postProgramSearch(env.act(), keyword, tmp_search_date.replaceAll("-",""), tmp_search_area);
		
		log.d("startSearch: %s",query);

		// 検索を実行したらサジェスト結果をクリアする
		this.suggest_list = new SolvolorSearchSuggest.List();
		
		env.act().page_push(
			V6FragmentSearchResult.create(is_blue,true,query.toString() )
			,PAGE_ANIMATION_PUSH
		);
	}
	
	/**
	 * Guards api_handler, which both the filter's worker thread and the background suggestion
	 * thread create, read and clear.
	 */
	final Object mLock = new Object();
	SuggestFilter suggest_filter;

	SolvolorSearchSuggest loadSuggest( final CharSequence constraint ) {
		// Empty input skips the network and the fallback alike and returns an empty result, which
		// clears the shown list.
		if( TextUtils.isEmpty( constraint ) ){
			log.d("loadSuggest: empty input.");
			// 何も入力してねえ
		}else {
			SolvolorSearchSuggest suggest_result = null;
			try {
				ObnoTorResult obnoTorResult = env.getSolvolor().getObnoTorResult();
				SolvolorMeta meta = env.getSolvolor().getMeta();

				StringBuilder query = new StringBuilder();
				query.append("key=").append(Uri.encode(constraint.toString()));
				query.append("&app_id=").append(Uri.encode(meta.getAppID()));
				query.append("&uid=").append(Uri.encode(meta.getInstallID()));
				query.append("&token=").append(Uri.encode(obnoTorResult.getAuthToken()));
				query.append("&cur_area_id=").append(Uri.encode(obnoTorResult.getLocalArea().id));
				if (date > 0) {
					String tmp_search_date = SolvolorTime.formatSearchDateSpec(date);
					query.append("&start_day=").append(tmp_search_date);
					query.append("&end_day=").append(tmp_search_date);
				}
				if (TextUtils.isEmpty(area_id)) {
					query.append("&area_id=").append(Uri.encode(obnoTorResult.getLocalArea().id));
					query.append("&region_id=").append("all");
				} else {
					query.append("&area_id=").append(Uri.encode(area_id));
				}

				// The whole query string is both the cache key and the POST body, so text, date
				// and area must all match for a hit.
				String api_key = query.toString();
				// キャッシュを検索
				for (SuggestCacheEntry entry : api_suggest_cache) {
					if (api_key.equals(entry.key)) {
						log.d("loadSuggest: cached data found.");
						// キャッシュヒット
						suggest_result = entry.data;
						entry.last_used = System.currentTimeMillis();
						break;
					}
				}
				if (suggest_result == null) {
					// キャッシュになければネットアクセス
					HTTPClient http = new HTTPClient(
						30000,3,"search-suggest"
						,new CancelChecker(){
							@Override
							public boolean isCancelled(){
								return false;
							}
						}
					);
					http.post_content = TextUtil.encodeUTF8(api_key); // 送信内容をメソッドPOSTのパラメータとみなす
					byte[] ba = http.getHTTP(env.getMeta().getURL(50) + "/v3/api/program/search/suggest");
					if (ba == null) {
						log.d("loadSuggest: network error %s", http.last_error);
					} else {
						suggest_result = SolvolorSearchSuggest.parseRoot(new JSONObject(TextUtil.decodeUTF8(ba)), log);
						if (suggest_result == null) {
							log.d("loadSuggest: parse error");
						} else {
							// 新しいデータをキャッシュ
							SuggestCacheEntry entry = new SuggestCacheEntry();
							entry.key = api_key;
							entry.data = suggest_result;
							entry.last_used = System.currentTimeMillis();
							api_suggest_cache.add(entry);
							int size = api_suggest_cache.size();
							log.d("suggest API :got data. cache size=%s", size);
							// The cache grows to 21 entries at most before this sort-and-remove
							// brings it back to 20 by dropping its oldest entry.
							if (size > SUGGEST_CACHE_MAX) {
								Collections.sort(api_suggest_cache);
								api_suggest_cache.remove(size - 1);
							}
						}
					}
				}

				if ( suggest_result != null) {
					// The last good result is kept so that a later network or parse failure, or
					// any throwable, can show it instead of nothing.
					this.api_last_result = suggest_result;
					return suggest_result;
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			// とりあえずエラーが起きたら前回のを使う
			if (api_last_result != null) return api_last_result;
		}
		// エラーなら空データを入れる
		return new SolvolorSearchSuggest();
	}
	
	class SuggestFilter extends Filter {
		int pre_length=0;
		/**
		 * Runs on the Filter's own worker thread and returns an empty result at once; the real
		 * suggestions arrive later through ApiHandler and ResultHandler.
		 */
		@Override protected FilterResults performFiltering(final CharSequence constraint) {
			log.d("performFiltering:%s", constraint);
			synchronized( mLock) {
				if( api_handler == null ){
        			final HandlerThread th = new HandlerThread( "suggest_api", Process.THREAD_PRIORITY_BACKGROUND);
        			th.start();
        			api_handler = new ApiHandler( th.getLooper(), V6FragmentSearchForm.this );
				}
				// Dropping the queued lookup debounces typing, so only the newest text reaches the
				// API, and dropping the exit keeps the thread alive while input is still arriving.
				api_handler.removeMessages(SUGGEST_UPDATE);
				api_handler.removeMessages(HANDLER_EXIT);
				int new_length = constraint == null ? 0 : constraint.length();
				// Shrinking input waits longer: going from "abc" to "ab" gives length 2 below the
				// previous 3, so the delay is 500 ms, while growing to "abcd" waits 50 ms.
				long delay = new_length < pre_length ?500 :50;
				pre_length = new_length;
				Message m = api_handler.obtainMessage( SUGGEST_UPDATE );
				m.obj =constraint;
				api_handler.sendMessageDelayed(
					m
					,delay
				);
			}
			return new FilterResults();
		}

		@Override
		protected void publishResults(final CharSequence constraint, final FilterResults results) {
			 // Reports the adapter's current size, since the new data has not arrived yet;
			 // showSuggestResult later calls onFilterComplete with the real count.
			 if(results != null) results.count = suggest_adapter.getCount();
		}
	}
	
	class SuggestAdapter extends BaseAdapter implements Filterable {
		/**
		 * Starts as an empty result and is replaced only by showSuggestResult; positions outside
		 * its data get null or empty text instead of an exception.
		 */
		SolvolorSearchSuggest  showing_list= new SolvolorSearchSuggest();
		@Override public int getCount(){
			return showing_list.data.size();
		}
		@Override public Object getItem( final int position ) {
			if( position < 0 || position>= showing_list.data.size() ) return null;
			return showing_list.data.get( position ).key;
		}
		@Override public long getItemId( final int position ) {
			return 0;
		}
		@Override public View getView( final int position, final View convertView, final ViewGroup parent) {
			TextView view = (TextView) convertView;
			if ( view == null) {
				view = (TextView) env.getLayoutInflater().inflate( R.layout.v6_lv_search_suggest, parent, false );
			}
			view.setText(
				( position >=0 && position < showing_list.data.size() )
				? showing_list.data.get(position).key
				: ""
			);
			return view;
		}
		@Override public Filter getFilter(){
			// Created lazily and reused, so pre_length carries from one filter pass to the next.
			if( suggest_filter ==null ) suggest_filter = new SuggestFilter();
			return suggest_filter;
		}
	}
	
	void showSuggestResult( final SolvolorSearchSuggest result){
		if( result.data==null ){
			log.d("showSuggestResult: data is null");
			return;
		}
		int data_count = result.data.size();
		log.d("showSuggestResult: count=%s", data_count);
		// An empty result updates the display but leaves suggest_list as it was, so startSearch
		// can still match against the last non-empty list.
		if( data_count>0 ){
			suggest_list =result.data; // 検索実行時に参照される
		}
		suggest_adapter.showing_list = result;
		suggest_adapter.notifyDataSetChanged();
		// etKeyword is null once the view is destroyed, while a result can still arrive after
		// that.
		if( etKeyword !=null) etKeyword.onFilterComplete(data_count);
	}
	
	String keyword="";
	long date =0;
	String area_id ="";
	String area_name ="全国";
	/**
	 * The token handed to the picker last opened; zero until a picker has been opened.
	 */
	long time_picker_open;
	SolvolorSearchSuggest.List suggest_list = new SolvolorSearchSuggest.List();
	/**
	 * Written on the background thread, and returned by loadSuggest when a lookup fails.
	 */
	SolvolorSearchSuggest api_last_result;
	
	SuggestAdapter suggest_adapter;
}
