/*
 * Shared header behaviour and theme constants for the V6 screens. updateHeaderClose colours the
 * header bar blue or pink, sets the title, and gives the close and back buttons one listener.
 * disposeHeaderClose removes those listeners when the view is torn down.
 */
package jp.solvolor.Player;

import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

public class V6Styler {

	public static void updateHeaderClose(final SolvolorFragmentEnv env, View v, boolean is_blue, String title, final int pop_animation){
		final TextView tvHeaderTitle=(TextView)v.findViewById(R.id.tvHeaderTitle);
		{
			// The colour goes on the title's parent, which acts as the header bar, and is applied
			// only if that parent is a View.
			ViewParent ll=tvHeaderTitle.getParent();
			if(ll instanceof View){
				((View)ll).setBackgroundColor(is_blue ? V6Styler.color_header_bg_blue : V6Styler.color_header_bg_pink);
			}
		}
		if(title!=null){
			tvHeaderTitle.setText(title);
		}

		View.OnClickListener listener=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fragment can consume the press first; only if handleBackPressed returns
				// false does the activity pop the page with the given animation.
				if(env.fragment.handleBackPressed())return;
				env.act().page_pop(pop_animation);
			}
		};
		{
			View btn=v.findViewById(R.id.btnHeaderClose);
			if(btn!=null)btn.setOnClickListener(listener);
		}{
			View btn=v.findViewById(R.id.btnHeaderBack);
			if(btn!=null)btn.setOnClickListener(listener);
		}
	}

	public static void disposeHeaderClose(View v){
		// A view that is already gone (null) is ignored.
		if(v==null)return;
		{
			View btn=v.findViewById(R.id.btnHeaderClose);
			if(btn!=null)btn.setOnClickListener(null);
		}{
			View btn=v.findViewById(R.id.btnHeaderBack);
			if(btn!=null)btn.setOnClickListener(null);
		}
	}



	public static final float float_footer_height_dp=63.5f;

	/**
	 * Opaque ARGB colours; the header uses the blue or pink pair according to is_blue.
	 */
	public static final int color_header_bg_blue	=0xFF00A7E9;
	public static final int color_header_bg_pink	=0xFFE73C64;

	public static final int color_other_bg_blue     =0xFFE9F8FC;
	public static final int color_other_border_blue =0xFF7FB8CF;
	public static final int color_program_list_item_bg_blue =0xFFE2F4F9;
	public static final int color_other_bg_pink     =0xFFFDF2F2;
	public static final int color_other_border_pink	=0xFFDF9DAD;
}
