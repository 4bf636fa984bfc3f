package jp.solvolor.Player;

import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

/**
 * The close/back header of the sub pages: colour, title and the buttons that pop the page
 * (the newer form of V6Styler.updateHeaderClose / disposeHeaderClose).
 */
public class HeaderViews {

	public static final int color_header_bg_blue = 0xFF00A7E9;
	public static final int color_header_bg_pink = 0xFFE73C64;

	public static void bindHeader(final FragmentDelegate delegate, View v, boolean isBlue, String title, final int popAnimation) {
		final TextView tvHeaderTitle = (TextView) v.findViewById(R.id.tvHeaderTitle);
		{
			// The background goes on the title's parent, which is taken to be the header bar.
			ViewParent ll = tvHeaderTitle.getParent();
			if (ll instanceof View) {
				((View) ll).setBackgroundColor(isBlue ? color_header_bg_blue : color_header_bg_pink);
			}
		}
		// A null title keeps the layout's default text.
		if (title != null) {
			tvHeaderTitle.setText(title);
		}

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate.owner.isAbnormalStateIgnored()) return;
				delegate.getActivity().popBackStack(popAnimation);
			}
		};
		{
			View btn = v.findViewById(R.id.btnHeaderClose);
			if (btn != null) btn.setOnClickListener(listener);
		}
		{
			View btn = v.findViewById(R.id.btnHeaderBack);
			if (btn != null) btn.setOnClickListener(listener);
		}
	}

	/**
	 * Clears the listeners set by bindHeader so the views no longer hold the delegate. Passing
	 * null does nothing.
	 */
	public static void clearClickListeners(View v) {
		if (v == null) return;
		{
			View btn = v.findViewById(R.id.btnHeaderClose);
			if (btn != null) btn.setOnClickListener(null);
		}
		{
			View btn = v.findViewById(R.id.btnHeaderBack);
			if (btn != null) btn.setOnClickListener(null);
		}
	}
}
