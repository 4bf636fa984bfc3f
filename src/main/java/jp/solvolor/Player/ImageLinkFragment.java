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
 *	How-to page with pictures and links (was V6FragmentAboutTimeFree1); opened from HowToFragment.
 *	タイムフリーについて
 */
public class ImageLinkFragment extends BaseFragment implements View.OnClickListener
{

//---------------------------------------------------------------------------------------------
//	Factory
//---------------------------------------------------------------------------------------------

	public static ImageLinkFragment newInstance()
	{
		Bundle args = new Bundle();
		ImageLinkFragment frag = new ImageLinkFragment();
		frag.setArguments(args);
		return frag;
	}

//---------------------------------------------------------------------------------------------
//	View Vars
//---------------------------------------------------------------------------------------------

	ImageView ivImage;
	ImageView ivImage2;
	Bitmap b;

//---------------------------------------------------------------------------------------------
//	View general Events
//---------------------------------------------------------------------------------------------

	@Override public void onClick(View v)
	{
		int id=v.getId();
		switch(id)
		{
		// Pushes the second explanation page onto the page stack.
		case R.id.btnStart:	delegate.getActivity().addFragment(V6FragmentAboutTimeFree2.newInstance(),1); break;
		case R.id.btnDetail:	delegate.getActivity().openUrl("http://player-site.example/rg/restriction/"); break;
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
		return inflater.inflate(R.layout.v6_frag_about_timefree_1, container, false);
	}

	@Override public void onViewCreated(View v, Bundle savedInstanceState)
	{
		super.onViewCreated(v, savedInstanceState);
		Resources res = getResources();

		HeaderViews.bindHeader(delegate, v, true, "タイムフリーとは?", 1);

		ivImage = (ImageView) v.findViewById(R.id.ivImage);
		b = ThreadUtil.loadMaxWidth(res, ivImage, R.drawable.about_timefree_1, res.getDisplayMetrics().widthPixels);
		ivImage2 = (ImageView) v.findViewById(R.id.ivImage2);
		b = ThreadUtil.loadMaxWidth(res, ivImage2, R.drawable.about_timefree_1b, res.getDisplayMetrics().widthPixels);

		// Ids from btn_id_list that are missing from the layout are skipped rather than failing.
		for(int id : btn_id_list)
		{	View btn = v.findViewById(id);
			if(btn!=null){
				btn.setOnClickListener(this);
			}
		}
	}

	@Override public void onViewStateRestored(Bundle savedInstanceState){
		super.onViewStateRestored(savedInstanceState);
	}

	/**
	 * Listeners are detached and images released before super.onDestroyView(), while getView() can
	 * still return the view.
	 */
	@Override public void onDestroyView()
	{
		View v = getView();
		if(v!=null)
		{	HeaderViews.clearClickListeners(v);

			// Clears the listeners set in onViewCreated so the detached buttons no longer refer to
			// this fragment.
			for(int id : btn_id_list)
			{	View btn = v.findViewById(id);
				if(btn!=null){
					btn.setOnClickListener(null);
				}
			}
		}

		// Each ImageView drops its drawable before the Bitmap below is recycled.
		if( ivImage!=null )
		{	ivImage.setImageDrawable(null);
			ivImage=null;
		}
		if( ivImage2!=null )
		{	ivImage2.setImageDrawable(null);
			ivImage2=null;
		}

		if(b!=null){
			b.recycle(); b=null;
		}
		super.onDestroyView();
	}

	/**
	 * The same id list is used to attach and to detach click listeners, so a button added here
	 * gets both.
	 */
	static final int[] btn_id_list = {
		R.id.btnStart,
		R.id.btnDetail,
	};
}
