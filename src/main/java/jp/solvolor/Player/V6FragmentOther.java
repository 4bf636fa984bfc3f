/*
 * Shows a menu with three entries: app info, privacy policy and terms. App info pushes an info
 * page, and the other two push a web page whose address depends on SolvolorFmApi.hasFmProvider;
 * every page is pushed with animation 1. Click listeners are set on each listed row when the view
 * is created and cleared before the view is destroyed.
 */
package jp.solvolor.Player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.solvolor.LibBase.SolvolorFmApi;

public class V6FragmentOther extends SolvolorFragmentBase implements View.OnClickListener{
	public static V6FragmentOther create() {
		Bundle args = new Bundle();

		// create instance
		V6FragmentOther fragment = new V6FragmentOther();
		fragment.setArguments(args);
		return fragment;
	}


	public V6FragmentOther() {
		super();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// layout
		return inflater.inflate(R.layout.v6_frag_other, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		V6Styler.updateHeaderClose(env, view, true, "その他", 1);

		for (int btn_id : btn_id_list) {
			View btn = view.findViewById(btn_id);
			// Rows missing from the layout are skipped, so the layout can leave out any listed
			// entry without a crash.
			if (btn != null) {
				btn.setOnClickListener(this);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		trackState("other");
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}



	@Override
	public void onDestroyView() {
		// Clearing the listeners removes the rows' references to this fragment before the view is
		// torn down.
		View v = getView();
		if (v != null) {
			V6Styler.disposeHeaderClose(v);

			for (int btn_id : btn_id_list) {
				View btn = v.findViewById(btn_id);
				if (btn != null) {
					btn.setOnClickListener(null);
				}
			}
		}

		super.onDestroyView();
	}


	@Override
	public void onClick(View view) {
		// check button
		int id = view.getId();

		if (id == R.id.btnAppInfo) {
			env.act().page_push(V6FragmentAppInfo.create(), 1);

		} else if (id == R.id.btnPrivacyPolicy) {

			String url;
			// The hybrid page is chosen when hasFmProvider returns true, otherwise the plain page;
			// the terms entry below makes the same choice.
			if (SolvolorFmApi.hasFmProvider(env.appContext)) {
				url = "https://solvolor.jp/rg/app/sp_pp_hybrid.html";
			}else{
				url = "https://solvolor.jp/rg/app/sp_pp.html";
			}
			env.act().page_push(V6FragmentWeb.create(url,
					env.getString(R.string.privacy_policy_1), true), 1);

		} else if (id == R.id.btnTerms) {
			String url;
			if (SolvolorFmApi.hasFmProvider(env.appContext)) {
				url = "https://solvolor.jp/rg/app/sp_guidelines_hybrid.html";
			}else{
				url = "https://solvolor.jp/rg/app/sp_guidelines.html";
			}
			env.act().page_push(V6FragmentWeb.create(url, env.getString(R.string.terms), true), 1);
		}
	}

	/**
	 * onViewCreated and onDestroyView both use this list, so the rows whose listeners are set and
	 * cleared always match. A new menu row needs an entry here as well as a branch in onClick.
	 */
	static final int[] btn_id_list = {
			R.id.btnAppInfo,
			R.id.btnPrivacyPolicy,
			R.id.btnTerms,
	};
}
