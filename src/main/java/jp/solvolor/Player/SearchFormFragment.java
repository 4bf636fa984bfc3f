/*
 * Search form screen: a keyword field with live suggestions, date and area picker buttons, and a
 * search button that builds a query string and opens the result fragment. Suggestions run on three
 * threads: the Filter's worker posts the typed text, after a short delay, to a lazily started
 * background HandlerThread. That thread's loadSuggest answers from a 20-entry cache or an HTTP
 * POST and hands the FeedPage to resultHandler on the main thread. The main thread then fills the
 * adapter and suggestList, which startSearch checks to set action_id. Picker results return
 * through static pending values matched by the timestamp in timePickerOpen and are read in
 * onResume. keyword, date, area, timestamp and suggestList survive in the saved-state bundle.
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

import jp.solvolor.LibUtil.TextUtil;

import app.obnotor.ObnoTorInfo;
import app.obnotor.ApiEndpoints;
import app.obnotor.Prefecture;
import app.obnotor.ProgramTime;
import app.feed.FeedPage;
import app.feed.ListenLogger;
import app.feed.MediaTracker;
import jp.solvolor.LibUtil.HttpRequest;
import jp.solvolor.LibUtil.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import jp.solvolor.LibUtil.CancelChecker;

import org.json.JSONObject;

/**
 * 検索トップ画面
 */
public class SearchFormFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener {
	/**
	 * Each of these gets this fragment as click listener in onViewCreated, and is released again
	 * in onDestroyView.
	 */
	static final int[] buttonIds = { R.id.btn_date, R.id.btn_area, R.id.btn_search };

	AutoCompleteTextView keywordView;
	Button dateButton;
	Button areaButton;

	/**
	 * Read from the "is_blue" argument in onViewCreated; picks every themed drawable and color and
	 * is passed on to the picker and result fragments.
	 */
	boolean isBlue;
	//ピッカーを開いた時刻
	long timePickerOpen;

	/**
	 * Holds the keyword while no view exists: onDestroyView copies it out of the field, and
	 * onViewStateRestored puts it back only if the field is still empty.
	 */
	String keyword = "";
	//選択された日付
	long date = 0;
	//選択された地域ID
	String areaId = "";
	//選択された地域名
	String areaName = "全国";

	SuggestAdapter suggestAdapter;
	SuggestFilter suggestFilter;
	/**
	 * Last non-empty suggestion list shown, searched by startSearch to decide action_id and
	 * action_rank.
	 */
	FeedPage.ActionList suggestList = new FeedPage.ActionList();
	SuggestResultHandler resultHandler;

	SuggestApiHandler apiHandler;
	/**
	 * Guards apiHandler, which is created on the Filter thread and cleared on the API thread.
	 */
	final Object lock = new Object();
	/**
	 * Only touched from loadSuggest on the API thread; stays at most 20 entries after each insert.
	 */
	final ArrayList<SuggestCacheEntry> suggestCache = new ArrayList<SuggestCacheEntry>();

	public static SearchFormFragment newInstance(boolean isBlue) {
		Bundle args = new Bundle();
		args.putBoolean("is_blue", isBlue);

		SearchFormFragment fragment = new SearchFormFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only restoring from a bundle; on a fresh start the field defaults above remain, 0 for
		// date, empty for area.
		if (savedInstanceState != null) {
			keyword = savedInstanceState.getString("keyword");
			date = savedInstanceState.getLong("date", date);
			areaId = savedInstanceState.getString("area_id");
			areaName = savedInstanceState.getString("area_name");
			timePickerOpen = savedInstanceState.getLong("time_picker_open", timePickerOpen);

			Bundle bundle = savedInstanceState.getBundle("suggest_list");
			if (bundle != null) {
				suggestList = FeedPage.ActionList.fromBundle(bundle);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(LayoutIds.search_form2, container, false);
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Reads the live field when the view exists; otherwise it falls back to the copy made in
		// onDestroyView.
		outState.putString("keyword", keywordView != null ? keywordView.getText().toString() : keyword);
		outState.putLong("date", date);
		outState.putString("area_id", areaId);
		outState.putString("area_name", areaName);
		outState.putLong("time_picker_open", timePickerOpen);
		outState.putBundle("suggest_list", suggestList.toBundle());
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		applyTheme();
		// Only on a fresh start does a user without area-free access get the current area as the
		// default filter. Area-free users and restored states keep the current selection.
		if (savedInstanceState == null && firstInitialize && delegate.getController() != null) {
			if (!delegate.getController().getLoginState().isAccountValid()) {
				//初期値が設定されている場合は更新する
				Prefecture pref = delegate.getController().getCurrentArea();
				if (pref != null) {
					areaId = pref.id;
					areaName = pref.name;
				}
			}
		}

		// The field's own view state may already have restored the text, in which case the saved
		// keyword is not applied over it.
		if (TextUtils.isEmpty(keywordView.getText())) {
			if (!TextUtils.isEmpty(keyword))
				keywordView.setText(keyword);
		}
		log.debug("onViewStateRestored date=%s %s", date, ProgramTime.formatYmdMillis(date));
		// A date of 0 or less means no date filter and is shown as "すべて".
		dateButton.setText(date > 0 ? ProgramTime.formatDisplayDate(date, true) : "すべて");
		areaButton.setText(areaName);

		// Lowered only now; while the threshold was MAX_VALUE, text restored or set above could
		// not start a suggestion request. From here on, one typed character starts filtering.
		keywordView.setThreshold(1);

	}

	/**
	 * 日付・地域選択ボタンのスタイルをテーマカラーに合わせる。
	 */
	private void styleButton(Button btn) {
		btn.setBackgroundResource(isBlue ? R.drawable.button_bg_blue : R.drawable.button_bg_red);
		btn.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				isBlue ? R.drawable.button_arrow_blue : R.drawable.button_arrow_red, 0);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		isBlue = getArguments().getBoolean("is_blue");

		for (int buttonId : buttonIds) {
			View v = view.findViewById(buttonId);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}

		HeaderViews.bindHeader(delegate, view, isBlue, "検索", 3);

		keywordView = (AutoCompleteTextView) view.findViewById(R.id.textView);
		dateButton = (Button) view.findViewById(R.id.btn_date);
		areaButton = (Button) view.findViewById(R.id.btn_area);

		// Created here on the main thread, so its messages, and thus showSuggestResult, run on the
		// main thread.
		resultHandler = new SuggestResultHandler(this);
		suggestAdapter = new SuggestAdapter();
		keywordView.setAdapter(suggestAdapter);
		keywordView.setCompletionHint(null); //候補ヘッダーを表示しない
		// Keeps suggestions off until onViewStateRestored has restored the field and lowered the
		// threshold to 1.
		keywordView.setThreshold(Integer.MAX_VALUE);
	}

	@Override
	public void onResume() {
		super.onResume();
		logEvent("search_form");

		//日付ピッカー
		long value = DateSelectFragment.consumePendingDate(timePickerOpen);
		// Long.MIN_VALUE means no pending result for this timestamp. Any other value, including 0
		// or less for no date filter, replaces the date.
		if (value != Long.MIN_VALUE) {
			date = value;
			dateButton.setText(value <= 0 ? "すべて" : ProgramTime.formatDisplayDate(value, true));
			log.debug("V6FragmentDatePicker result handled time_picker_open=%s", timePickerOpen);
		}

		//地域ID選択ピッカー
		String regionId = RegionSelectFragment.takePendingValue(timePickerOpen);
		if (regionId != null) {
			Prefecture pff = Prefecture.findById(regionId);
			// An id the Prefecture table does not know resets the filter to nationwide, with an
			// empty areaId.
			if (pff == null) {
				areaId = "";
				areaName = "全国";
			} else {
				areaId = pff.id;
				areaName = pff.name;
			}
			areaButton.setText(areaName);
			log.debug("V6FragmentAreaPicker2 result handled time_picker_open=%s", timePickerOpen);
		}

		// showKeyboardTask shows the keyboard after 444 ms, if the fragment is still resumed.
		// hideKeyboard cancels it.
		delegate.handler.postDelayed(showKeyboardTask, 444);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Also cancels a pending delayed keyboard show, through the hideKeyboard override.
		hideKeyboard(keywordView);
	}

	@Override
	public void onDestroyView() {
		View view = getView();
		if (view != null) {
			HeaderViews.clearClickListeners(view);
			for (int buttonId : buttonIds) {
				View v = view.findViewById(buttonId);
				if (v != null) {
					v.setOnClickListener(null);
				}
			}
		}
		if (keywordView != null) {
			// Saved before keywordView is nulled, since onSaveInstanceState may still run after
			// the view is gone.
			keyword = keywordView.getText().toString();
			keywordView.setOnEditorActionListener(null);
			keywordView = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onClick(View view) {
		if (delegate.getActivity() == null)
			return;
		int id = view.getId();
		if (id == R.id.btn_date) {
			// Each picker gets the fresh timePickerOpen timestamp, which onResume later hands back
			// to collect that picker's result.
			hideKeyboard(keywordView);
			//時間を記録し、復帰時に照合する
			timePickerOpen = System.currentTimeMillis();
			//日付ピッカー
			delegate.getActivity().addFragment(
					DateSelectFragment.newInstance(getString(R.string.forth_tab_param), isBlue, date, true,
							timePickerOpen), 3);
		} else if (id == R.id.btn_area) {
			hideKeyboard(keywordView);
			//時間を記録し、復帰時に照合する
			timePickerOpen = System.currentTimeMillis();
			//地域ID選択ピッカー
			delegate.getActivity().addFragment(RegionSelectFragment.newInstance(isBlue, areaId, timePickerOpen),
					3);
		} else if (id == R.id.btn_search) {
			hideKeyboard(keywordView);
			startSearch();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// DONE only closes the keyboard and the suggestion list without searching; returning true
		// consumes the action.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			hideKeyboard(keywordView);
			keywordView.dismissDropDown();
			return true;
		}

		return false;
	}

	private void startSearch() {
		//キーワードを確認
		String keyword = keywordView.getText().toString().trim();
		// An empty or all-whitespace keyword does not search: focus goes back to the field and the
		// keyboard task runs at once, which shows the keyboard only while resumed.
		if (TextUtils.isEmpty(keyword)) {
			keywordView.requestFocus();
			showKeyboardTask.run();
			return;
		}

		if (delegate.getActivity() == null) {
			return;
		}

		StringBuilder b = new StringBuilder();

		//キーワード
		b.append("key=").append(Uri.encode(keyword));

		//actionリストの文字列とユーザー入力が一致する場合、action_id=1と送信する
		boolean flgAction = false;
		// The first suggestion whose trimmed key equals the trimmed keyword sets action_id=1 with
		// its rank. Example: keyword "news", no match, date 0, no area chosen and current area
		// "A1" builds "key=news&action_id=0&area_id=A1&region_id=all".
		for (Object entry : suggestList) {
			FeedPage.ActionEntry o = (FeedPage.ActionEntry) entry;
			if (!keyword.equals(o.key.trim()))
				continue;
			flgAction = true;
			log.debug("startSearch: suggest found.");
			b.append("&action_id=").append(1);
			b.append("&action_rank=").append(Uri.encode(Integer.toString(o.actionRank)));
			break;
		}
		//見つからない場合はaction_id=0と送信し、action_rankは送信しない
		if (!flgAction) {
			b.append("&action_id=").append(0);
			log.debug("startSearch: suggest not found.");
		}

		//日付を指定
		String dateStr = "";
		if (date > 0) {
			dateStr = ProgramTime.formatIsoDateMillis(date);
			b.append("&start_day=").append(dateStr);
			b.append("&end_day=").append(dateStr);
		}

		//地域ID
		String areaId2;
		// No chosen area sends the current area with region_id=all and logs "all,全国"; a chosen
		// area sends only area_id and logs "id,name".
		if (TextUtils.isEmpty(areaId)) {
			//現在の地域ID を指定
			ObnoTorInfo info = delegate.getController().getDataStore();
			b.append("&area_id=").append(Uri.encode(info.getArea().id));
			b.append("&region_id=").append("all");
			areaId2 = "all,全国";
		} else {
			//ユーザー選択の地域ID を指定
			b.append("&area_id=").append(Uri.encode(areaId));
			areaId2 = areaId + "," + areaName;
		}

		//検索ログ送信 (日付から"-"を削除)
		dateStr = dateStr.replaceAll("-", "");
		// dateStr is empty here when no date is chosen, so both loggers get an empty date.
		MediaTracker.getInstance().sendSearchLog(delegate.getController(), keyword, dateStr, areaId2);
		ListenLogger.getInstance().sendSearchLog(delegate.getController(), keyword, dateStr, areaId2);

		// After this, suggestList is emptied so suggestions from this search cannot set action_id
		// on the next one.
		log.debug("startSearch: %s", b);

		//result
		suggestList = new FeedPage.ActionList(); //reset list
		delegate.getActivity().addFragment(V6FragmentSearchResult.newInstance(isBlue, true, b.toString()), 3);
	}

	//キーボードの遅延表示
	final Runnable showKeyboardTask = new Runnable() {
		@Override
		public void run() {
			// The task is posted with a delay, so the fragment may have paused in between; the
			// check keeps the keyboard from showing on a hidden screen.
			if (isResumed()) {
				showKeyboard(keywordView);
			}
		}
	};

	@Override
	public void hideKeyboard(EditText et) {
		// Removing the task first stops a delayed show from reopening the keyboard just hidden.
		delegate.handler.removeCallbacks(showKeyboardTask);
		super.hideKeyboard(et);
	}

	@Override
	public boolean isAbnormalStateIgnored() {
		// Closes this screen itself by hiding the keyboard and popping the back stack, then
		// returns true.
		HeaderController.leftFadePending = true;
		hideKeyboard(keywordView);
		if (null != delegate.getActivity()) {
			delegate.getActivity().popBackStack(3);
		}
		return true;
	}

	/**
	 * Called from onViewStateRestored, after onViewCreated has set isBlue and found keywordView
	 * and both buttons. The editor listener attached here is removed in onDestroyView.
	 */
	void applyTheme() {
		View view = getView();
		if (view == null)
			return;
		((ImageView) view.findViewById(R.id.left_pulldown_image_view)).setImageResource(isBlue
				? R.drawable.left_pulldown_blue
				: R.drawable.left_pulldown_red);
		((ImageView) view.findViewById(R.id.right_pulldown_image_view)).setImageResource(isBlue
				? R.drawable.right_pulldown_blue
				: R.drawable.right_pulldown_red);
		view.findViewById(R.id.left_pulldown_button).setBackgroundColor(
				isBlue ? -8406833 : -2122323);
		view.findViewById(R.id.btn_search).setBackgroundResource(
				isBlue ? R.drawable.search_button_bg_blue : R.drawable.search_button_bg_red);
		view.setBackgroundColor(isBlue ? -1443588 : -134414);

		keywordView.setBackgroundResource(isBlue ? R.drawable.keyword_bg_blue : R.drawable.keyword_bg_red);
		keywordView.setOnEditorActionListener(this);

		styleButton(dateButton);
		styleButton(areaButton);
	}

	/**
	 * Last good suggestion result, returned when a later request fails or throws.
	 */
	FeedPage lastSuggest;

	/**
	 * サジェストAPIからサジェストを取得する（取得済みの結果はキャッシュを使う）
	 *
	 * @return サジェストの文字列リスト
	 */
	FeedPage loadSuggest(CharSequence input) {
		// Runs on the suggest_api thread only. Empty input returns a new empty FeedPage and leaves
		// lastSuggest as it is.
		if (TextUtils.isEmpty(input)) {
			log.debug("loadSuggest: empty input.");
		} else {
			try {
				ObnoTorInfo info = delegate.getController().getDataStore();
				ApiEndpoints api = delegate.getController().getTimeFormatter();
				StringBuilder b = new StringBuilder();
				b.append("key=").append(Uri.encode(input.toString()));
				b.append("&app_id=").append(Uri.encode(api.getAppId()));
				b.append("&uid=").append(Uri.encode(api.getOsVersion()));
				b.append("&token=").append(Uri.encode(info.getAuthToken()));
				b.append("&cur_area_id=").append(Uri.encode(info.getArea().id));

				//日付を指定
				if (date > 0) {
					String dateStr = ProgramTime.formatIsoDateMillis(date);
					b.append("&start_day=").append(dateStr);
					b.append("&end_day=").append(dateStr);
				}

				//地域ID
				if (TextUtils.isEmpty(areaId)) {
					//現在の地域ID を指定
					b.append("&area_id=").append(Uri.encode(info.getArea().id));
					b.append("&region_id=").append("all");
				} else {
					//ユーザー選択の地域ID を指定
					b.append("&area_id=").append(Uri.encode(areaId));
				}

				// The full query, including token, date and area, is the cache key, so changing
				// date or area misses the cache even for the same text.
				String query = b.toString();
				FeedPage list = null;
				// A hit refreshes the entry's timestamp so it becomes the newest and is kept
				// longest.
				for (SuggestCacheEntry ent : suggestCache) {
					if (query.equals(ent.query)) {
						log.debug("loadSuggest: cached data found.");
						list = ent.result;
						ent.timestamp = System.currentTimeMillis();
						break;
					}
				}

				//キャッシュに未登録の場合はAPI実行
				if (list == null) {
					// The checker always answers false, so the checker never cancels this request.
					HttpRequest request = new HttpRequest(30000, 3, "search-suggest", new CancelChecker() {
						@Override
						public boolean isCancelled() {
							return false;
						}
					});
					// The query is sent as a UTF-8 POST body rather than in the URL.
					request.postData = TextUtil.encodeUTF8(query);

					String apiurl = delegate.getConfig().getUrl(50) + "/v3/api/program/search/suggest";
					byte[] ret = request.fetch(apiurl);
					if (ret == null) {
						log.debug("loadSuggest: network error %s", request.lastError);
					} else {
						list = FeedPage.parse(new JSONObject(TextUtil.decodeUTF8(ret)), log);
						if (list == null) {
							log.debug("loadSuggest: parse error");
						} else {
							//成功したらキャッシュにも入れる
							SuggestCacheEntry suggestCacheEntry = new SuggestCacheEntry();
							suggestCacheEntry.query = query;
							suggestCacheEntry.result = list;
							suggestCacheEntry.timestamp = System.currentTimeMillis();
							suggestCache.add(suggestCacheEntry);
							int size = suggestCache.size();
							log.debug("suggest API :got data. cache size=%s", size);
							// Adding makes at most 21 entries; sorting puts the newest first, so
							// removing the last index drops the oldest timestamp and leaves 20.
							if (size > 20) {
								Collections.sort(suggestCache);
								suggestCache.remove(size - 1);
							}
						}
					}
				}

				// Successful results replace lastSuggest. A null list from a network or parse
				// error, or a throw, falls through to lastSuggest and then to an empty page.
				if (list != null) {
					lastSuggest = list;
					return list;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

			if (lastSuggest != null) {
				return lastSuggest;
			}
		}

		return new FeedPage();
	}

	/**
	 * Ordered by descending timestamp: with timestamps 100 and 200, the entry with 200 sorts
	 * first.
	 */
	static class SuggestCacheEntry implements Comparable {

		String query;
		FeedPage result;
		long timestamp;

		@Override
		public int compareTo(Object o) {
			return compareByTimestamp((SuggestCacheEntry) o);
		}

		public int compareByTimestamp(SuggestCacheEntry o) {
			return Long.compare(o.timestamp, timestamp);
		}
	}

	/**
	 * Serves the current FeedPage's action keys as suggestion rows; only showSuggestResult
	 * replaces suggestions.
	 */
	class SuggestAdapter extends BaseAdapter implements Filterable {
		FeedPage suggestions = new FeedPage();

		@Override
		public int getCount() {
			return suggestions.actions.size();
		}

		@Override
		public Object getItem(int position) {
			if (position < 0 || position >= suggestions.actions.size())
				return null;
			// The key string is what the field uses as the selected row's text; out-of-range
			// positions give null.
			return ((FeedPage.ActionEntry) suggestions.actions.get(position)).key;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when given, and otherwise inflates a new row; out-of-range
			// positions show empty text.
			TextView view = (TextView) convertView;
			if (view == null)
				view = (TextView) delegate.getLayoutInflater2().inflate(LayoutIds.auto_const2, parent, false);
			view.setText((position < 0 || position >= suggestions.actions.size()) ? ""
					: ((FeedPage.ActionEntry) suggestions.actions.get(position)).key);
			return view;
		}

		@Override
		public Filter getFilter() {
			// One filter per fragment, kept in the fragment field shared by all adapter calls.
			if (suggestFilter == null) {
				suggestFilter = new SuggestFilter();
			}
			return suggestFilter;
		}
	}

	/**
	 * 入力変更をAPIスレッドに転送するだけ
	 */
	class SuggestFilter extends Filter {
		/**
		 * Length of the previous input, used to tell deleting from typing.
		 */
		int lastLength = 0;

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			log.debug("performFiltering:%s", constraint);

			//結果はAPIスレッドから別途通知するため、ここでは空の値を返す。
			FilterResults result = new FilterResults();
			// Pending START and IDLE messages are dropped, so only the latest text is requested
			// and the thread's idle exit is pushed back.
			synchronized (lock) {
				//スレッドが無ければ起動
				if (apiHandler == null) {
					HandlerThread t = new HandlerThread("suggest_api", Process.THREAD_PRIORITY_BACKGROUND);
					t.start();
					apiHandler = new SuggestApiHandler(t.getLooper(), SearchFormFragment.this);
				}
				//まだ処理されていない要求はキャンセルする
				apiHandler.removeMessages(MSG_API_START);
				apiHandler.removeMessages(MSG_API_IDLE);
				//文字数が減った場合はリクエストを長めに遅延させる
				int length = constraint == null ? 0 : constraint.length();
				// Example: going from "abcd" to "abc" (4 to 3) waits 500 ms, and going from "abc"
				// to "abcd" waits 50 ms.
				long delay = length < lastLength ? CONTINUOUS_INPUT_DELAY : INPUT_DELAY;
				lastLength = length;
				Message msg = apiHandler.obtainMessage(MSG_API_START);
				msg.obj = constraint;
				apiHandler.sendMessageDelayed(msg, delay);
			}
			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the main thread and only copies the adapter's count, which showSuggestResult
			// has already filled.
			if (results != null)
				results.count = suggestAdapter.getCount();
		}
	}

	static final int CONTINUOUS_INPUT_DELAY = 500;
	static final int INPUT_DELAY = 50;
	//変換後の入力待ちタイムアウト時間
	static final int KEEP_ALIVE_MS = 3000;

	/**
	 * START is only sent to apiHandler and FINISH only to resultHandler, so sharing the value 2
	 * does not mix them.
	 */
	static final int MSG_API_IDLE = 1;
	static final int MSG_API_START = 2;
	static final int MSG_API_FINISH = 2;

	/**
	 * Runs on the suggest_api HandlerThread. After each request it schedules MSG_API_IDLE for
	 * KEEP_ALIVE_MS (3000 ms) later; if no input arrives by then, the thread quits and
	 * performFiltering starts a new one.
	 */
	static class SuggestApiHandler extends Handler {
		final static Logger log = new Logger("suggest:ApiHandler");

		/**
		 * Weak, so the background thread does not keep a destroyed fragment alive; once it is
		 * gone, the next message ends the looper.
		 */
		final WeakReference fragmentRef;

		SuggestApiHandler(Looper looper, SearchFormFragment frag) {
			super(looper);
			fragmentRef = new WeakReference(frag);
		}

		@Override
		public void handleMessage(Message msg) {
			SearchFormFragment fragment = (SearchFormFragment) fragmentRef.get();
			if (fragment == null) {
				log.debug("exit (lost weak reference to fragment)");
				Looper.myLooper().quit();
				return;
			}

			switch (msg.what) {
				case MSG_API_START:
					// A null text still reaches loadSuggest, which returns an empty page for it.
					if (msg.obj == null || msg.obj instanceof CharSequence) {
						FeedPage result = fragment.loadSuggest((CharSequence) msg.obj);
						// An older result not yet delivered is dropped, so only the newest one
						// reaches the adapter.
						fragment.resultHandler.removeMessages(MSG_API_FINISH);
						Message msg2 = fragment.resultHandler.obtainMessage(MSG_API_FINISH);
						msg2.obj = result;
						fragment.resultHandler.sendMessage(msg2);

						// apiHandler may already be null or replaced, so it is read under the lock
						// before the idle message is scheduled.
						synchronized (fragment.lock) {
							Handler handler = fragment.apiHandler;
							if (handler != null) {
								handler.sendMessageDelayed(handler.obtainMessage(MSG_API_IDLE), KEEP_ALIVE_MS);
							}
						}
					}
					break;
				case MSG_API_IDLE:
					log.debug("exit (idle timeout)");
					// Quitting and nulling under the same lock as performFiltering means that a
					// new request either lands before the quit or sees null and starts a fresh
					// thread.
					synchronized (fragment.lock) {
						Looper.myLooper().quit();
						fragment.apiHandler = null;
					}
					break;
			}
		}
	}

	/**
	 * Handler bound to the creating thread's looper, the main thread; drops messages once the
	 * fragment is gone.
	 */
	static class SuggestResultHandler extends Handler {
		final static Logger log = new Logger("suggest:ResultHandler");

		final WeakReference fragmentRef;

		SuggestResultHandler(SearchFormFragment frag) {
			fragmentRef = new WeakReference(frag);
		}

		@Override
		public void handleMessage(Message msg) {
			SearchFormFragment fragment = (SearchFormFragment) fragmentRef.get();
			if (fragment == null) {
				log.debug("missing fragment");
				return;
			}

			// Anything but a FeedPage in obj, including null, is ignored.
			FeedPage result = msg == null || !(msg.obj instanceof FeedPage) ? null : (FeedPage) msg.obj;
			if (result == null) {
				log.debug("missing result");
				return;
			}
			fragment.showSuggestResult(result);
		}
	}

	/**
	 * Main-thread end of the suggestion path: it fills the adapter and tells the field how many
	 * rows there are.
	 */
	void showSuggestResult(FeedPage result) {
		if (result.actions == null) {
			log.debug("showSuggestResult: data is null");
			return;
		}
		int count = result.actions.size();
		log.debug("showSuggestResult: count=%s", count);
		// An empty result keeps the previous suggestList, so a search can still match a keyword
		// suggested earlier.
		if (count > 0) {
			// 後で検索実行時のaction_id判定に使う
			suggestList = result.actions;
		}
		suggestAdapter.suggestions = result;
		suggestAdapter.notifyDataSetChanged();
		// Since performFiltering reports nothing, this call is what opens or closes the dropdown
		// for the new count.
		if (keywordView != null) {
			keywordView.onFilterComplete(count);
		}
	}
}
