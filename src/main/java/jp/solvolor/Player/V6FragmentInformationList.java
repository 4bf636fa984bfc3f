/*
 * Shows a list of information items from the data that getInfoXML returns for id 303. The list
 * reloads on every resume and whenever the Solvolor object sends event 303 to solvolor_listener.
 * update_info parses the XML and posts the swap of info_list and the adapter refresh to
 * env.handler. Tapping a row pushes a V6FragmentInformationDetail page for that entry.
 */
package jp.solvolor.Player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import java.util.ArrayList;

import jp.solvolor.LibBase.SolvolorInformation;
import jp.solvolor.LibBase.SolvolorTime;
import jp.solvolor.LibClient.DataUtil;
import jp.solvolor.LibClient.InfoDataStatus;
import jp.solvolor.LibClient.SolvolorEventListener;

public class V6FragmentInformationList extends SolvolorFragmentBase implements View.OnClickListener
{
	//==============================================================================================
	// Static
	//==============================================================================================

	public static V6FragmentInformationList create() {
		Bundle args = new Bundle();
		V6FragmentInformationList fragment = new V6FragmentInformationList();
		fragment.setArguments(args);
		return fragment;
	}


	//==============================================================================================
	// Variables
	//==============================================================================================

	ListView lvListUI;
	InformationListAdapter adapter;

	/**
	 * Registered in onViewCreated and removed in onDestroyView, so it stays active while the view
	 * exists, even when the fragment is paused.
	 */
	final SolvolorEventListener solvolor_listener = new SolvolorEventListener() {
		@Override
		public void onEvent(int event)
		{
			switch(event) {
				case 303:
					update_info();
					break;
			}
		}
	};

	/**
	 * Starts empty, so the list shows no rows until update_info succeeds; it is only ever replaced
	 * as a whole.
	 */
	ArrayList<SolvolorInformation> info_list = new ArrayList<SolvolorInformation>();

	

	//==============================================================================================
	// Callbacks
	//==============================================================================================

	//--- LifeCycle ------------------------------------------------------------

	@Override public void onResume() {
		super.onResume();
		trackState("information");
		update_info();
	}

	@Override public void onPause() {
		super.onPause();
	}



	//==============================================================================================
	// LifeCycle
	//==============================================================================================

	@Override public void onClick(View view)
	{
		switch(view.getId()) {
		}
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.v6_frag_information_list, container, false);
		return view;
	}

	@Override public void onViewCreated(View view, @Nullable final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		V6Styler.updateHeaderClose(env, view, true, "お知らせ", 1);

		lvListUI = view.findViewById(R.id.lvInformationList);
		adapter = new InformationListAdapter();
		lvListUI.setAdapter(adapter);
		lvListUI.setSelector(ContextCompat.getDrawable(env.act(), R.drawable.info_list_selector_state));
		lvListUI.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Guards against a click index outside the current info_list, since the list can
				// be swapped between layout and the click.
				if (position < 0 || position >= info_list.size()) return;

				SolvolorInformation entry = info_list.get(position);
				if (entry != null) {
					// Opens the detail page, which receives the entry serialized into its
					// arguments by create.
					env.act().page_push(V6FragmentInformationDetail.create(entry), 1);
				}
			}
		});

		// Paired with removeEventListener in onDestroyView, so the listener does not outlive the
		// view it refreshes.
		env.getSolvolor().addEventListener(solvolor_listener);
	}

	@Override public void onViewStateRestored(@Nullable Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);
	}

	@Override public void onDestroyView()
	{
		env.getSolvolor().removeEventListener(solvolor_listener);
		if (getView() != null) V6Styler.disposeHeaderClose(getView());
		super.onDestroyView();
	}



	//==============================================================================================
	// Loader
	//==============================================================================================

	void update_info()
	{
		final InfoDataStatus ds = env.getSolvolor().getInfoXML(303);
		final String xml = ds.getData();
		// Missing data only logs the error, and the list already shown stays as it is.
		if(xml == null) {
			log.w("cannot get info : %s", ds.getError());
			return;
		}

		final ArrayList<SolvolorInformation> arr = SolvolorInformation.parseXML(xml);
		// A parse result of null also keeps the current list.
		if(arr == null) {
			return;
		}

		// The swap is deferred through the handler and applied only if the fragment is resumed
		// when it runs; results that arrive while paused are dropped, and the next onResume loads
		// again.
		env.handler.post(new Runnable() {
			@Override public void run()
			{
				if (!isResumed()) return;
				info_list = arr;
				adapter.notifyDataSetChanged();
			}
		});
	}



	//==============================================================================================
	// Adapter
	//==============================================================================================

	static class ViewHolder {
		TextView tvDate;
		TextView tvTitle;
		TextView tvSummary;
	}

	class InformationListAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			return info_list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			if (convertView == null) {
				view = env.getLayoutInflater().inflate(R.layout.v6_lv_information_list, null);
				holder = new ViewHolder();
				view.setTag(holder);

				holder.tvDate = view.findViewById(R.id.tvDate);
				holder.tvTitle = view.findViewById(R.id.tvTitle);
				holder.tvSummary = view.findViewById(R.id.tvSummary);
			}
			else {
				view = convertView;
				holder = (ViewHolder)view.getTag();
			}

			SolvolorInformation entry = info_list.get(position);

			holder.tvDate.setText(SolvolorTime.formatDateForInformation(entry.getDataLong()));
			holder.tvTitle.setText(DataUtil.font_taisaku(entry.title, false));
			// Converts the HTML body to plain text and collapses each whitespace run to one space,
			// so "a\n\n  b" becomes the summary "a b".
			holder.tvSummary.setText(DataUtil.font_taisaku(HtmlCompat.fromHtml(entry.body, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().replaceAll("\\s+", " "), false));

			return view;
		}
	}

}
