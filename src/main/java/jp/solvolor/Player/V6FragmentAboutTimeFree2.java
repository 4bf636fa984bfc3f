/*
 * Shows a how-to page with two tabs, each a content region that holds pictures at full screen
 * width. onViewCreated finds the tab buttons and both regions, loads four drawables into their
 * ImageViews and keeps each returned Bitmap, sets this fragment as the click listener for each id
 * in btn_id_list, and then shows the first tab. onClick sends each tab button to updateTab, which
 * stores the index in showing_tab, highlights the matching button, shows its region and hides the
 * other. onDestroyView removes the listeners, detaches each picture and recycles its Bitmap.
 */
package jp.solvolor.Player;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import jp.solvolor.LibUtil.ThreadUtil;

/**
 *	Second how-to page about time-free, opened from ImageLinkFragment.
 *	タイムフリーについて
 */
public class V6FragmentAboutTimeFree2 extends BaseFragment implements View.OnClickListener
{

//---------------------------------------------------------------------------------------------
//	Factory
//---------------------------------------------------------------------------------------------

	public static V6FragmentAboutTimeFree2 newInstance()
	{
		Bundle args = new Bundle();
		V6FragmentAboutTimeFree2 frag = new V6FragmentAboutTimeFree2();
		frag.setArguments(args);
		return frag;
	}

//---------------------------------------------------------------------------------------------
//	View Vars
//---------------------------------------------------------------------------------------------

	ImageView ivImage1;
	ImageView ivImage1b;
	ImageView ivImage2;
	ImageView ivImage2b;
	/**
	 * Holds the Bitmaps returned by loadMaxWidth, one for each ImageView above and in the same
	 * order; onDestroyView recycles and nulls each one.
	 */
	Bitmap b1;
	Bitmap b1b;
	Bitmap b2;
	Bitmap b2b;

//---------------------------------------------------------------------------------------------
//	Tabs
//---------------------------------------------------------------------------------------------

	Button btnTab1;
	Button btnTab2;
	/**
	 * These are the content regions for tab 0 and tab 1; updateTab makes one of them VISIBLE and
	 * the other GONE.
	 */
	View sv1;
	View sv2;
	/**
	 * Stores the index of the selected tab, 0 or 1. It is not written to onSaveInstanceState, so a
	 * recreated view starts again on tab 0, because onViewCreated calls updateTab(0).
	 */
	int showing_tab=0;

//---------------------------------------------------------------------------------------------
//	View general Events
//---------------------------------------------------------------------------------------------

	@Override public void onClick(View v)
	{
		int id=v.getId();
		switch(id)
		{
		// The first button selects tab 0 and the second selects tab 1; a click from any other view
		// matches no case and changes nothing.
		case R.id.btnTab1:	updateTab(0); break;
		case R.id.btnTab2:	updateTab(1); break;
		}
	}

//---------------------------------------------------------------------------------------------
//	Fragment Events
//---------------------------------------------------------------------------------------------

	@Override public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.v6_frag_about_timefree_2, container, false);
	}

	@Override public void onViewCreated(View v, Bundle savedInstanceState)
	{
		super.onViewCreated(v, savedInstanceState);
		Resources res = getResources();

		HeaderViews.bindHeader(delegate, v, true, "タイムフリーとは?", 1);

		btnTab1= (Button) v.findViewById(R.id.btnTab1);
		btnTab2= (Button) v.findViewById(R.id.btnTab2);
		sv1=v.findViewById(R.id.sv1);
		sv2=v.findViewById(R.id.sv2);

		ivImage1 = (ImageView) v.findViewById(R.id.ivImage1);
		b1 = ThreadUtil.loadMaxWidth(res, ivImage1, R.drawable.about_timefree_2, res.getDisplayMetrics().widthPixels);
		ivImage1b = (ImageView) v.findViewById(R.id.ivImage1b);
		b1b = ThreadUtil.loadMaxWidth(res, ivImage1b, R.drawable.about_timefree_2b, res.getDisplayMetrics().widthPixels);
		ivImage2 = (ImageView) v.findViewById(R.id.ivImage2);
		b2 = ThreadUtil.loadMaxWidth(res, ivImage2, R.drawable.about_timefree_3, res.getDisplayMetrics().widthPixels);
		ivImage2b = (ImageView) v.findViewById(R.id.ivImage2b);
		b2b = ThreadUtil.loadMaxWidth(res, ivImage2b, R.drawable.about_timefree_3b, res.getDisplayMetrics().widthPixels);

		// The null check lets btn_id_list hold an id that this layout does not contain without
		// failing.
		for(int id : btn_id_list)
		{	View btn = v.findViewById(id);
			if(btn!=null){
				btn.setOnClickListener(this);
			}
		}

		// This call must come after the buttons and regions are looked up above, because updateTab
		// dereferences all four of those fields.
		updateTab(0);
	}

	@Override public void onViewStateRestored(Bundle savedInstanceState){
		super.onViewStateRestored(savedInstanceState);
	}

	@Override public void onDestroyView()
	{
		View v = getView();
		if(v!=null)
		{	HeaderViews.clearClickListeners(v);
			// The listeners are cleared so the detached buttons no longer hold a reference to this
			// fragment.
			for(int id : btn_id_list)
			{	View btn = v.findViewById(id);
				if(btn!=null){
					btn.setOnClickListener(null);
				}
			}
		}

		// Each drawable is cleared before its Bitmap is recycled, so no view holds a recycled
		// Bitmap.
		if(ivImage1!=null){
			ivImage1.setImageDrawable(null); ivImage1=null;
		}
		if(b1!=null){
			b1.recycle(); b1=null;
		}
		if(ivImage1b!=null){
			ivImage1b.setImageDrawable(null); ivImage1b=null;
		}
		if(b1b!=null){
			b1b.recycle(); b1b=null;
		}
		if(ivImage2!=null){
			ivImage2.setImageDrawable(null); ivImage2=null;
		}
		if( b2!=null){
			b2.recycle(); b2=null;
		}
		if(ivImage2b!=null){
			ivImage2b.setImageDrawable(null); ivImage2b=null;
		}
		if( b2b!=null){
			b2b.recycle(); b2b=null;
		}

		super.onDestroyView();
	}

	/**
	 * Lists the ids that get this fragment as their click listener in onViewCreated and lose it in
	 * onDestroyView; an id added here also needs a case in onClick to have any effect.
	 */
	static final int[] btn_id_list = {
		R.id.btnTab1,
		R.id.btnTab2,
	};

	private void updateTab(int tabi)
	{
		showing_tab = tabi;
		// Swapping the backgrounds marks the selected tab; for example, updateTab(1) gives btnTab1
		// tab_background and btnTab2 tab_selected_background.
		btnTab1.setBackgroundResource(showing_tab==0 ? R.drawable.tab_selected_background : R.drawable.tab_background);
		btnTab2.setBackgroundResource(showing_tab==1 ? R.drawable.tab_selected_background : R.drawable.tab_background);
		// Padding is set again after each background change, because setting a background drawable
		// can replace a view's padding with the drawable's own. The values are dp that delegate
		// converts to pixels: left 15.25, top 8, right 9.5, bottom 3.
		btnTab1.setPadding(delegate.dipToPixels(15.25f),delegate.dipToPixels(8f),delegate.dipToPixels(9.5f),delegate.dipToPixels(3f));
		btnTab2.setPadding(delegate.dipToPixels(15.25f),delegate.dipToPixels(8f),delegate.dipToPixels(9.5f),delegate.dipToPixels(3f));

		// Only 0 and 1 are passed here; any other value would leave both regions GONE and neither
		// button highlighted.
		sv1.setVisibility(showing_tab==0 ? View.VISIBLE : View.GONE);
		sv2.setVisibility(showing_tab==1 ? View.VISIBLE : View.GONE);
	}

}
