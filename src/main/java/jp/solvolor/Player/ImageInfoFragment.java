/*
 * Shows one picture at full screen width under a titled header, as a single how-to page.
 * onViewCreated binds the header, finds ivImage and loads the drawable for it, keeping the Bitmap
 * that is returned. onDestroyView undoes this: it clears the header listeners, detaches the image
 * from its view and recycles the Bitmap, all before calling super.
 */
package jp.solvolor.Player;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.solvolor.LibUtil.ThreadUtil;

/**
 *	How-to page with one picture (was V6FragmentAboutSolvolor); opened from HowToFragment.
 *	ラジコについて
 */
public class ImageInfoFragment extends BaseFragment implements View.OnClickListener
{

//---------------------------------------------------------------------------------------------
//	Factory
//---------------------------------------------------------------------------------------------

	public static ImageInfoFragment newInstance()
	{
		// The factory attaches an empty argument Bundle, and the shown code never reads arguments,
		// so every instance starts out the same.
		Bundle args = new Bundle();
		ImageInfoFragment frag = new ImageInfoFragment();
		frag.setArguments(args);
		return frag;
	}

//---------------------------------------------------------------------------------------------
//	View Vars
//---------------------------------------------------------------------------------------------

	ImageView ivImage;
	/**
	 * Holds the Bitmap returned by loadMaxWidth so that onDestroyView can recycle it; it is null
	 * before onViewCreated and again after onDestroyView.
	 */
	Bitmap b;

//---------------------------------------------------------------------------------------------
//	View general Events
//---------------------------------------------------------------------------------------------

	@Override public void onClick(View v)
	{
		v.getId();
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
		return inflater.inflate(R.layout.v6_frag_about_solvolor, container, false);
	}

	@Override public void onViewCreated(View v, Bundle savedInstanceState)
	{
		super.onViewCreated(v, savedInstanceState);
		Resources res = getResources();

		HeaderViews.bindHeader(delegate, v, true, "ラジコとは?", 1);

		ivImage = (ImageView) v.findViewById(R.id.ivImage);
		// The width limit is the display width in pixels, for example 1080 on a screen 1080 pixels
		// wide, so the picture is loaded for the full width of the screen.
		b = ThreadUtil.loadMaxWidth(res, ivImage, R.drawable.about_solvolor, res.getDisplayMetrics().widthPixels);
	}

	@Override public void onViewStateRestored(Bundle savedInstanceState){
		super.onViewStateRestored(savedInstanceState);
	}

	@Override public void onDestroyView()
	{
		View v = getView();
		if(v!=null){
			HeaderViews.clearClickListeners(v);
		}

		if( ivImage!=null )
		{
			// The drawable is detached before the Bitmap is recycled below, so the view never
			// keeps a recycled Bitmap to draw.
			ivImage.setImageDrawable(null);
			ivImage=null;
		}

		if(b!=null){
			b.recycle(); b=null;
		}
		// super runs last, after every field that still points into the view has been cleared.
		super.onDestroyView();
	}

}
