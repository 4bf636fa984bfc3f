/*
 * Shows one web page under a header with a title and close/back buttons. create() stores the URL,
 * title and blue flag in the arguments, and onCreate reads them from there on first creation or
 * from the saved state after recreation. onViewCreated styles the header and builds the web view
 * wrapper, and onViewStateRestored then loads the URL. onDestroyView detaches the header listeners
 * and disposes the wrapper.
 */
package jp.solvolor.Player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import jp.solvolor.LibClient.ui_helper.WebViewWrapper;

public class V6FragmentWeb extends SolvolorFragmentBase {
	static final String STATE_URL="url";
	static final String STATE_TITLE="title";
	static final String STATE_IS_BLUE="is_blue";
	String url,title;
	boolean is_blue;
	WebViewWrapper wvwContent;

	/**
	 * The values go into the arguments Bundle rather than constructor fields, so they are still
	 * there when the system recreates the fragment with the no-argument constructor.
	 */
	public static V6FragmentWeb create( String url, String title, boolean is_blue){
		Bundle args=new Bundle();
		args.putString(STATE_URL, url);
		args.putString(STATE_TITLE, title);
		args.putBoolean(STATE_IS_BLUE, is_blue);

		V6FragmentWeb result=new V6FragmentWeb();
		result.setArguments(args);

		return result;
	}
	// ---------- Fragment基本機能 ----------
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putString(STATE_URL, url);
		state.putString(STATE_TITLE, title);
		state.putBoolean(STATE_IS_BLUE,is_blue);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState==null){
			Bundle args=getArguments();
			// A URL or title already set on the fields takes precedence over the arguments; only
			// null fields are filled.
			if(url  ==null) url  =args.getString(STATE_URL);
			if(title==null) title=args.getString(STATE_TITLE);
			is_blue=args.getBoolean(STATE_IS_BLUE);
		}else{
			// After recreation the saved state is used instead, so the arguments are not consulted
			// again.
			url  =savedInstanceState.getString(STATE_URL);
			title=savedInstanceState.getString(STATE_TITLE);
			is_blue=savedInstanceState.getBoolean(STATE_IS_BLUE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.v6_frag_web, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		V6Styler.updateHeaderClose(env, v, is_blue, title, 1);

		// Browser requests are passed to the activity; title updates and close requests from the
		// page are ignored.
		wvwContent=new WebViewWrapper(env.act().env, env.getSolvolor(), env.getMeta(), false, v.findViewById(R.id.wvContent), "frag_web", new WebViewWrapper.Callback() {
			@Override public void openBrowser(String url) {
				env.act().open_browser(url);
			}
			@Override public void updateTitle(String title) {
			}
			@Override public void onRequestClosing() {
			}
		});
		WebSettings ws = wvwContent.getView().getSettings();
		//PC表示
		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(true);

	}
	@Override
	public void onViewStateRestored(Bundle savedInstanceState){
		super.onViewStateRestored(savedInstanceState);

		// onViewStateRestored runs after onViewCreated, so the wrapper already exists; the page is
		// reloaded every time the view is recreated.
		wvwContent.showPage(url);
	}

	@Override
	public void onDestroyView() {
		V6Styler.disposeHeaderClose(getView());
		super.onDestroyView();
		// The wrapper is released together with the view, and the next onViewCreated builds a new
		// one.
		wvwContent.dispose();
		wvwContent=null;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
