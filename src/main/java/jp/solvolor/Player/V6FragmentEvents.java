/*
 * Shows the program and event entries for the user's local area, reloaded each time the fragment
 * resumes. onResume registers image_callback with the shared image downloader and starts
 * update_info. Its background task downloads the area's XML through HTTPClient into a cache
 * directory and parses it into a RadioWeb.List. Back on the UI thread, the task swaps info_list
 * and refreshes InformationListAdapter, which draws each row from info_list. Tapping a row opens
 * that entry's detail_url in a browser, and onPause unregisters the image callback.
 */
package jp.solvolor.Player;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.solvolor.LibClient.DataUtil;
import jp.solvolor.LibClient.ImageDownloader;
import jp.solvolor.LibClient.RadioWeb;
import jp.solvolor.LibUtil.HTTPClient;
import jp.solvolor.LibUtil.UIUtil;
import jp.solvolor.Player.common.SolvolorMeta1;

public class V6FragmentEvents extends SolvolorFragmentBase
{
	//==============================================================================================
	// Static
	//==============================================================================================

	public static V6FragmentEvents create() {
		Bundle args = new Bundle();
		V6FragmentEvents fragment = new V6FragmentEvents();
		fragment.setArguments(args);
		return fragment;
	}


	//==============================================================================================
	// Variables
	//==============================================================================================

	ListView lvListUI;
	InformationListAdapter adapter;

	/**
	 * Redraws the list when the shared downloader reports an update, so rows whose images were
	 * requested in getView pick up their bitmaps; the isResumed check skips the redraw while the
	 * fragment is not in the foreground.
	 */
	final ImageDownloader.Callback image_callback = new ImageDownloader.Callback() {
		@Override
		public void onUpdate() {
			if (!isResumed()) return;
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Starts empty, so getCount returns 0 until the first successful load; the list is only ever
	 * replaced as a whole, never edited in place.
	 */
	RadioWeb.List info_list = new RadioWeb.List();


	//==============================================================================================
	// Callbacks
	//==============================================================================================

	//--- LifeCycle ------------------------------------------------------------

	@Override public void onResume() {
		super.onResume();
		trackState("event_info");
		// Paired with removeCallback in onPause, so image updates reach this fragment only between
		// resume and pause.
		ActCustomSchema.image_downloader.addCallback(image_callback);
		// Runs on every resume; the previous list stays on screen until the new one arrives.
		update_info();
	}

	@Override public void onPause() {
		super.onPause();
		ActCustomSchema.image_downloader.removeCallback(image_callback);
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}



	//==============================================================================================
	// LifeCycle
	//==============================================================================================

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.v6_frag_information_list, container, false);
		return view;
	}

	@Override public void onViewCreated(View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		V6Styler.updateHeaderClose(env, view, true, "番組・イベント情報", 1);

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

				RadioWeb entry = info_list.get(position);
				if (entry != null) {
					env.act().open_browser(entry.detail_url);
				}
			}
		});
	}

	@Override public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@Override public void onDestroyView() {
		if (getView() != null) V6Styler.disposeHeaderClose(getView());
		super.onDestroyView();
	}



	//==============================================================================================
	// Loader
	//==============================================================================================

	void update_info()
	{
		// doInBackground runs off the main thread for the network and parsing work, and
		// onPostExecute runs on the main thread, where touching the adapter is allowed.
		new AsyncTask<Void, Void, RadioWeb.List>() {
			final AtomicBoolean is_cancelled = new AtomicBoolean();
			final HTTPClient client = new HTTPClient(30000, 10, "events", is_cancelled);

			@Override
			protected RadioWeb.List doInBackground(Void... params) {
				// {meta URL 51}/v3/radioweb/bansen/{area id}.xml
				final String url = String.format("%s/v3/radioweb/bansen/%s.xml",
						env.getMeta().getURL(51),
						env.getSolvolor().getLocalArea().id);

				// Downloads into the cache directory for this log's category; a null file means
				// the download failed, and the task then returns null instead of parsing.
				File file = client.getFile(SolvolorMeta1.getCacheDir(env.appContext, log.getCategory()),
						new String[]{url}, null);
				return (file == null) ? (null) : (RadioWeb.parseList(file, log));
			}

			@Override
			protected void onPostExecute(RadioWeb.List list) {
				// A failed or empty result leaves the current list in place, so a network error
				// does not clear entries that are already shown.
				if (list == null || list.size() <= 0) return;
				info_list = list;
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}



	//==============================================================================================
	// Adapter
	//==============================================================================================

	static class ViewHolder {
		/**
		 * Child views of one row, kept in the row's tag so recycled rows skip the findViewById
		 * lookups.
		 */
		TextView tvType;
		TextView tvTitle;
		TextView tvDesc;
		TextView tvOnAir;
		ImageView ivStation;
		ImageView ivImage;
	}


	/**
	 * Reads info_list at call time, so every swap of info_list must be followed by
	 * notifyDataSetChanged for the rows to change.
	 */
	class InformationListAdapter extends BaseAdapter
	{
		@Override public int getCount() {
			return info_list.size();
		}

		@Override public Object getItem(int position) {
			return null;
		}

		@Override public long getItemId(int position) {
			return 0;
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			// Inflates and tags a new row only when ListView has no recycled view to offer; a
			// recycled view already carries its holder in its tag.
			if (convertView == null) {
				view = env.getLayoutInflater().inflate(R.layout.v6_lv_events, parent, false);
				holder = new ViewHolder();
				view.setTag(holder);

				holder.tvType = view.findViewById(R.id.tvType);
				holder.tvTitle = view.findViewById(R.id.tvTitle);
				holder.tvDesc = view.findViewById(R.id.tvDesc);
				holder.tvOnAir = view.findViewById(R.id.tvOnAir);
				holder.ivStation = view.findViewById(R.id.ivStation);
				holder.ivImage = view.findViewById(R.id.ivImage);
			}
			else {
				view = convertView;
				holder = (ViewHolder)view.getTag();
			}

			RadioWeb entry = info_list.get(position);

			// Only the type "event" gets the EVENT badge; any other value, including null, falls
			// to INFO, because "event".equals accepts null.
			if ("event".equals(entry.type)) {
				holder.tvType.setText("EVENT");
				UIUtil.setBackground(holder.tvType, ContextCompat.getDrawable(env.act(), R.drawable.events_event_bg));
			}
			else {
				holder.tvType.setText("INFO");
				UIUtil.setBackground(holder.tvType, ContextCompat.getDrawable(env.act(), R.drawable.events_info_bg_blue));
			}

			holder.tvTitle.setText(DataUtil.font_taisaku(entry.title, false));

			// Converts the HTML description to plain text and collapses each whitespace run to one
			// space, so "a\n\n  b" shows as "a b".
			holder.tvDesc.setText(
					DataUtil.font_taisaku(HtmlCompat.fromHtml(entry.description, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().replaceAll("\\s+", " "), false)
			);

			// Both branches set visibility because rows are recycled; otherwise a view hidden for
			// one entry would stay hidden for the next.
			if (TextUtils.isEmpty(entry.onair)) {
				holder.tvOnAir.setVisibility(View.GONE);
			}
			else {
				holder.tvOnAir.setVisibility(View.VISIBLE);
				holder.tvOnAir.setText(entry.onair);
			}

			// A missing logo clears the image, so a recycled row does not keep the logo of the
			// station it showed before.
			Bitmap bitmap = env.act().station_logo_1.get(entry.station_id);
			if (bitmap == null) {
				holder.ivStation.setImageDrawable(null);
			}
			else {
				holder.ivStation.setImageBitmap(bitmap);
			}

			// Hands loading of the entry image to the shared downloader, whose updates arrive
			// through image_callback.
			ActCustomSchema.image_downloader.bindImageView(holder.ivImage, entry.image_url, null);

			return view;
		}
	}

}
