/*
 * Shows a two-level picker: a list of region groups from the fixed areaTable, then the prefectures
 * of the tapped group, with every row styled blue or red. The chosen prefecture goes back to the
 * caller through static fields keyed by a request id. newInstance clears the result and records
 * the id, a prefecture row click stores the result and pops the back stack, and takePendingResult
 * hands it out once for the matching id. The toggle view's visibility records which list is
 * showing, and isAbnormalStateIgnored uses it to go from prefectures back to groups, or from
 * groups out of the sheet.
 */
package jp.solvolor.Player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.obnotor.Prefecture;
import app.obnotor.RegionGroup;

public class AreaListFragment extends BaseFragment {
    /**
     * Clears any earlier result and replaces the tracked id, so only the most recent request can
     * collect a result. A second sheet opened before the first is read makes the first id
     * unmatched.
     */
    public static AreaListFragment newInstance(boolean dark, String selected, long requestId) {
        pendingResult = null;
        lastRequestId = requestId;

        Bundle bundle = new Bundle();
        bundle.putBoolean("is_blue", dark);
        bundle.putString("selected_area_id", selected);

        AreaListFragment fragment = new AreaListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * One-shot read: a match resets lastRequestId to 0, so a second call with the same id gets
     * null. Ids of 0 or less never match. A matching call can still return null if no prefecture
     * row was tapped.
     */
    public static Prefecture takePendingResult(long requestId) {
        if (lastRequestId > 0 && lastRequestId == requestId) {
            lastRequestId = 0;
            return pendingResult;
        } else
            return null;
    }

    boolean isBlue;
    String selectedAreaId;
    View toggleView;
    LinearLayout listContainer;

    /**
     * Static, so the id and result outlive this fragment instance and can be read after it has
     * been popped.
     */
    static long lastRequestId;
    static Prefecture pendingResult;

    /**
     * Needs toggleView and listContainer, which onViewCreated sets. Showing the toggle marks the
     * prefecture level for isAbnormalStateIgnored.
     */
    private void buildList(String[] group) {
        if (delegate.getActivity() == null)
            return;

        toggleView.setVisibility(View.VISIBLE);
        listContainer.removeAllViews();

        listContainer.addView(createDivider());

        // the first entry of a group is the region id, the rest are prefecture ids
        for (int i = 1, size = group.length; i < size; i++) {
            // Unknown ids are skipped and get neither a row nor a divider, so a group with n known
            // prefectures yields 1 + 2n children.
            final Prefecture prefecture = Prefecture.findById(group[i]);
            if (prefecture == null) {
                continue;
            }

            View row = delegate.getLayoutInflater2().inflate(isBlue ? R.layout.item_pref_wh : R.layout.item_pref_rd, listContainer, false);
            listContainer.addView(row);
            listContainer.addView(createDivider());

            // INVISIBLE keeps the icon's space, so row text lines up whether or not the row is the
            // current selection.
            row.findViewById(R.id.pref_icon).setVisibility(prefecture.id.equals(selectedAreaId) ? View.VISIBLE : View.INVISIBLE);

            ((TextView) row.findViewById(R.id.pref_text)).setText(prefecture.name);

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (delegate.getActivity() == null)
                        return;

                    // Without a valid account, only the already selected prefecture can be picked
                    // again; any other row opens the dialog and leaves pendingResult unchanged.
                    if (!delegate.getController().getLoginState().isAccountValid() && !prefecture.id.equals(selectedAreaId))
                        delegate.showDialog(SchemaDialog.createDialog(delegate.getActivity()));
                    else {
                        pendingResult = prefecture;
                        dismissSheet();
                    }
                }
            });
        }
    }

    /**
     * Does nothing once the fragment is detached from its activity.
     */
    void dismissSheet() {
        if (delegate.getActivity() != null)
            delegate.getActivity().popBackStack(4);
    }

    View createDivider() {
        View result = new View(delegate.getActivity());
        // A 0.5dp line, converted to pixels, spanning the full width.
        result.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, delegate.dipToPixels(0.5f)));
        result.setBackgroundColor(isBlue ? 0xff7fb8cf : 0xffdf9dad);
        return result;
    }

    /**
     * The row order here is the on-screen order in both lists; the region id in each row's first
     * slot is resolved through the data store's region list for its label.
     */
    static final String[][] areaTable = {
            {"hokkaido-tohoku", "JP1", "JP2", "JP3", "JP4", "JP5", "JP6", "JP7"},
            {"kanto", "JP8", "JP9", "JP10", "JP11", "JP12", "JP13", "JP14"},
            {"hokuriku-koushinetsu", "JP15", "JP19", "JP20", "JP17", "JP16", "JP18"},
            {"chubu", "JP23", "JP21", "JP22", "JP24"},
            {"kinki", "JP27", "JP28", "JP26", "JP25", "JP29", "JP30"},
            {"chugoku-shikoku", "JP33", "JP34", "JP31", "JP32", "JP35", "JP37", "JP36", "JP38", "JP39"},
            {"kyushu", "JP40", "JP41", "JP42", "JP43", "JP44", "JP45", "JP46", "JP47"},
    };

    /**
     * Hides the toggle with GONE, which makes isAbnormalStateIgnored close the sheet on its next
     * call instead of returning to this list.
     */
    void showAreaGroups() {
        if (delegate.getActivity() == null)
            return;

        RegionGroup.RegionList regions = delegate.getController().getDataStore().getRegionList();
        toggleView.setVisibility(View.GONE);
        listContainer.removeAllViews();

        listContainer.addView(createDivider());

        for (final String[] area : areaTable) {
            View row = delegate.getLayoutInflater2().inflate(isBlue ? R.layout.item_area_wh : R.layout.item_area_rd, listContainer, false);
            listContainer.addView(row);
            listContainer.addView(createDivider());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshList(AreaListFragment.this, area);
                }
            });

            ((TextView) row.findViewById(R.id.pref_text)).setText(regions.findById(area[0]).name);
        }
    }

    /**
     * Static forwarder used by the group rows' click listeners to rebuild the list with the tapped
     * group.
     */
    static void refreshList(AreaListFragment fragment, String[] group) {
        fragment.buildList(group);
    }

    //region [LifeCycle]
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_area_list, container, false);
    }

    @Override
    public void onDestroyView() {
        View view = getView();
        if (view != null)
            HeaderViews.clearClickListeners(view);

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Attr
        Bundle arguments = getArguments();
        // Both values come from the bundle built in newInstance.
        isBlue = arguments.getBoolean("is_blue");
        selectedAreaId = arguments.getString("selected_area_id");

        // View
        HeaderViews.bindHeader(delegate, view, isBlue, "地域変更", 4);
        view.findViewById(R.id.pref_header_container).setBackgroundColor(isBlue ? 0xffe9f8fc : 0xfffdf2f2);
        listContainer = view.findViewById(R.id.pref_children);
        (toggleView = view.findViewById(R.id.pref_reopen)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isAbnormalStateIgnored();
            }
        });
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The group level is rebuilt each time view state is restored, so a recreated sheet always
        // starts at the region groups.
        showAreaGroups();
    }

    @Override
    public boolean isAbnormalStateIgnored() {
        // A visible toggle means the prefecture level is showing. The method always returns true.
        if (toggleView.getVisibility() == View.VISIBLE)
            showAreaGroups(); // toggleView gone
        else
            dismissSheet();
        return true;
    }
    //endregion
}
