/*
 * Shows one how-to page chosen by id from a map of pages carried in the arguments. Entries with an
 * empty id become lines of the label text, and entries with an id become tappable rows separated
 * by dividers. create stores the encoded map and the id, and onViewCreated decodes them and builds
 * the content. Tapping a row calls openHowto with the same map and that row's id, so every nested
 * page receives the full map again.
 */
package jp.solvolor.Player;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import jp.solvolor.LibClient.SolvolorHowto;

public class V6FragmentHowto extends SolvolorFragmentBase implements View.OnClickListener
{
	//==============================================================================================
	// Static
	//==============================================================================================

	static final String ARG_MAP = "map";
	static final String ARG_ID = "id";

	/**
	 * The map is stored as a Bundle in the arguments and decoded in onViewCreated, so it is
	 * rebuilt whenever the view is created.
	 */
	public static V6FragmentHowto create(SolvolorHowto.Map map, String id)
	{
		Bundle args = new Bundle();
		V6FragmentHowto frag = new V6FragmentHowto();

		args.putBundle(ARG_MAP, map.encodeBundle());
		args.putString(ARG_ID, id);

		frag.setArguments(args);
		return frag;
	}


	//==============================================================================================
	// Callbacks
	//==============================================================================================

	@Override public void onClick(View view)
	{
		switch(view.getId()) {

		}
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}



	//==============================================================================================
	// LifeCycle
	//==============================================================================================

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.v6_frag_howto, container, false);
		return view;
	}

	@Override public void onViewCreated(View view, @Nullable final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Sets the header with an empty title first, so the header is present even when the id is
		// not in the map; a found entity replaces the title below.
		V6Styler.updateHeaderClose(env, view, true, "", 1);

		final Bundle args = getArguments();

		final LinearLayout contentLayout = view.findViewById(R.id.llContent);

		final SolvolorHowto.Map map = SolvolorHowto.decodeMap(args.getBundle(ARG_MAP));
		// An id missing from the map gives a null entity, and the page is left with an empty
		// header and no content.
		SolvolorHowto entity = map.get(args.getString(ARG_ID));

		if (entity != null) {
			V6Styler.updateHeaderClose(env, view, true, entity.title, 1);

			final ArrayList<SolvolorHowto.Entry> et_list = entity.list_entry;

			if (et_list != null) {
				StringBuilder sb = new StringBuilder();
				int cnt_child = 0;

				for (final SolvolorHowto.Entry et : et_list) {
					// Entries without an id are plain text, joined with newlines: titles "A" then
					// "B" give "A\nB".
					if (TextUtils.isEmpty(et.id)) {
						if (sb.length() > 0) sb.append("\n");
						sb.append(et.title);
					}
					else {
						//add divider
						if (cnt_child == 0) {
							env.getLayoutInflater().inflate(R.layout.inc_howto_divider, contentLayout, true);
						}

						// Inflated without attaching so the returned view is the row itself, which
						// gets the click listener before addView puts it in the layout.
						final View entry_view = env.getLayoutInflater().inflate(R.layout.inc_howto_child, contentLayout, false);

						entry_view.setOnClickListener(new View.OnClickListener()
						{
							@Override public void onClick(View v)
							{
								// et is a final loop variable captured fresh on each iteration, so
								// each row opens its own id.
								env.act().openHowto(map, et.id);
							}
						});

						((TextView)entry_view.findViewById(R.id.tvText)).setText(et.title);
						contentLayout.addView(entry_view);

						//add divider
						env.getLayoutInflater().inflate(R.layout.inc_howto_divider, contentLayout, true);

						cnt_child += 1;
					}
				}

				((TextView)view.findViewById(R.id.tvLabel)).setText(sb);
			}
		}
	}

	@Override public void onViewStateRestored(@Nullable Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);
	}

	@Override public void onDestroyView()
	{
		if (getView() != null) V6Styler.disposeHeaderClose(getView());
		super.onDestroyView();
	}



}
