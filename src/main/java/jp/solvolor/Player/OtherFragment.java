/*
 * Shows a menu screen with a header and three link rows that open app information, a privacy
 * policy page or a guidelines page. onViewCreated sets this fragment as the click listener of each
 * id in linkButtonIds, and onDestroyView removes it, so both rely on the same table. onClick
 * pushes a new fragment through the delegate's activity. The two web pages use a different address
 * when FmApi.hasFmProvider returns true. Each resume logs an "other" event.
 */
package jp.solvolor.Player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.obnotor.FmApi;

public class OtherFragment
        extends BaseFragment
        implements View.OnClickListener
{
    /**
     * These rows are wired and unwired as a group; an id whose view is missing is skipped in both
     * places.
     */
    static final int[] linkButtonIds = {
            ViewIds.appInfo,
            ViewIds.privacyPolicy,
            ViewIds.guidelines,
    };

    public static OtherFragment newInstance() {

        Bundle bundle = new Bundle();

        OtherFragment f = new OtherFragment();
        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onClick(View v) {

        // Taps are ignored when no activity is attached, because no fragment can be pushed.
        if (delegate.getActivity() == null) return;

        int id = v.getId();

        if (id == ViewIds.appInfo) {

            delegate.getActivity().addFragment(
                    AppInfoFragment.newInstance(),
                    1);

        } else if (id == ViewIds.privacyPolicy) {

            // The hybrid page is chosen when FmApi.hasFmProvider returns true for the app context.
            // The page title comes from a delegate message.
            String url;
            if (FmApi.hasFmProvider(delegate.appContext)) {
                url = "https://player.example/rg/app/sp_pp_hybrid.html";
            } else {
               url = "https://player.example/rg/app/sp_pp.html";
            }

            delegate.getActivity().addFragment(
                    WebFragment.newInstance(url,
                            delegate.getMessage(
                                    StringIds.privacyPolicyTitle), true),
                    1);

        } else if (id == ViewIds.guidelines) {

            String url;
            if (FmApi.hasFmProvider(delegate.appContext)) {
                url = "https://player.example/rg/app/sp_guidelines_hybrid.html";
            } else {
                url = "https://player.example/rg/app/sp_guidelines.html";
            }

            delegate.getActivity().addFragment(
                    WebFragment.newInstance(url,
                            delegate.getMessage(
                                    StringIds.guidelinesTitle), true),
                    1);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(
                LayoutIds.fragmentOther,
                container, false);
    }

    @Override
    public void onDestroyView() {

        View root = getView();
        if (root != null) {

            // Header listeners and then the link rows are cleared before the base class destroys
            // the view.
            HeaderViews.clearClickListeners(getView());

            int[] ids = linkButtonIds;
            for (int id : ids) {

                View item = root.findViewById(id);
                if (item != null) {
                    item.setOnClickListener(null);
                }
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        logEvent("other");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        HeaderViews.bindHeader(delegate, view, true, "その他", 1);

        int[] ids = linkButtonIds;
        for (int id : ids) {
            View item = view.findViewById(id);
            if (item != null) {
                item.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

}
