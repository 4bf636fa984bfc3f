/*
 * Shows the full text of one information item. create serializes the SolvolorInformation into a
 * byte array in the arguments. onViewCreated decodes it, fills the date and title views, and loads
 * the HTML page built by renderInformationDetail into a WebViewWrapper. Links opened from that
 * page go to the browser through the wrapper's openBrowser callback.
 */
package jp.solvolor.Player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.solvolor.LibBase.SolvolorInformation;
import jp.solvolor.LibBase.SolvolorTime;
import jp.solvolor.LibClient.DataUtil;
import jp.solvolor.LibClient.ui_helper.WebViewWrapper;

public class V6FragmentInformationDetail extends SolvolorFragmentBase
{
	//==============================================================================================
	// Static
	//==============================================================================================

	static final String ARG_INFO = "info";

	public static V6FragmentInformationDetail create(SolvolorInformation info)
	{
		Bundle args = new Bundle();
		args.putByteArray(ARG_INFO, info.encode());

		V6FragmentInformationDetail frag = new V6FragmentInformationDetail();
		frag.setArguments(args);
		return frag;
	}


	//==============================================================================================
	// Variables
	//==============================================================================================

	WebViewWrapper wvw;



	//==============================================================================================
	// LifeCycle
	//==============================================================================================

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.v6_frag_information_detail, container, false);
		return view;
	}

	@Override public void onViewCreated(View view, @Nullable final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		V6Styler.updateHeaderClose(env, view, true, "お知らせ", 1);

		// The wrapper is built before the arguments are decoded, so it exists even when decoding
		// fails; close requests and title updates from the page are ignored.
		wvw = new WebViewWrapper(env.act().env, env.getSolvolor(), env.getMeta(), true,
				view.findViewById(R.id.wvContent), "information detail", new WebViewWrapper.Callback()
		{
			@Override public void openBrowser(String url) {
				env.act().open_browser(url);
			}

			@Override public void onRequestClosing() {
			}

			@Override public void updateTitle(String title) {
			}
		});


		// Any failure while decoding or rendering is printed and leaves only the header and an
		// empty page, instead of failing view creation.
		try {
			final Bundle args = getArguments();
			SolvolorInformation info = SolvolorInformation.decode(args.getByteArray(ARG_INFO));
			if (info != null) {
				((TextView)view.findViewById(R.id.tvDate)).setText(SolvolorTime.formatDateForInformation(info.getDataLong()));
				((TextView)view.findViewById(R.id.tvTitle)).setText(DataUtil.font_taisaku(info.title, false));

				wvw.setContent(renderInformationDetail(info), "text/html");
			}
		}
		catch(Throwable e) {
			e.printStackTrace();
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


	/**
	 * Builds a minimal document with a utf-8 meta tag and 1em of body padding, and wraps the body,
	 * passed through font_taisaku with true, in a single paragraph.
	 */
	public String renderInformationDetail(SolvolorInformation info)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<head><style>body{padding:1em}</style><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /></head>");
		sb.append("<body>");
		sb.append("<p>").append(DataUtil.font_taisaku(info.body, true)).append("</p>");
		sb.append("</body>");
		return sb.toString();
	}
}
