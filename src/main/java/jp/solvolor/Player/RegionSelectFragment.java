/*
 * Shows a sheet with two choices: nationwide, with an empty value, and the controller's current
 * area. A tap stores that value in a static field and pops the back stack, and the caller reads it
 * once through takePendingValue with its request id. When the account is not valid, a footer and a
 * link button are also shown, and the button opens its own text as a URI.
 */
package jp.solvolor.Player;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.obnotor.Prefecture;

public class RegionSelectFragment extends BaseFragment implements View.OnClickListener {
    /**
     * null marks "no choice"; a nationwide pick is the empty string, so the two stay distinct.
     */
    public static final String NONE = null;

    /**
     * Resets the stored value and replaces the tracked id, so only the latest request can collect
     * a choice.
     */
    public static RegionSelectFragment newInstance(boolean dark, String selected, long requestId) {
        pendingValue = NONE;
        pendingId = requestId;

        Bundle bundle = new Bundle();
        bundle.putBoolean("is_blue", dark);
        bundle.putString("selected_area_id", selected);

        RegionSelectFragment fragment = new RegionSelectFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * One-shot: a match resets pendingId to 0. Ids of 0 or less never match.
     */
    public static String takePendingValue(long requestId) {
        if (pendingId > 0 && pendingId == requestId) {
            pendingId = 0;
            return pendingValue;
        } else
            return NONE;
    }

    View footerView;
    Button linkButton;
    LinearLayout rowContainer;
    boolean isBlue;
    String selectedAreaId;

    static long pendingId;
    static String pendingValue;

    void dismissSheet() {
        if (delegate.getActivity() != null)
            delegate.getActivity().popBackStack(5);
    }

    View createDivider() {
        View result = new View(delegate.getActivity());
        result.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, delegate.dipToPixels(0.5f)));
        result.setBackgroundColor(isBlue ? 0xff7fb8cf : 0xffdf9dad);
        return result;
    }

    /**
     * value is "" for the nationwide row and the area id otherwise. The check icon shows only when
     * value equals selectedAreaId, and GONE removes its space.
     */
    View createRow(String name, final String value) {
        View row = delegate.getLayoutInflater2().inflate(isBlue ? R.layout.item_pref_wh : R.layout.item_pref_rd, rowContainer, false);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pendingValue = value;
                dismissSheet();
            }
        });

        TextView nameView = row.findViewById(R.id.pref_text);
        nameView.setText(name);
        nameView.setTextColor(0xff333333);

        row.findViewById(R.id.pref_icon).setVisibility(value.equals(selectedAreaId) ? View.VISIBLE : View.GONE);
        row.findViewById(R.id.pref_arrow).setVisibility(View.GONE);
        return row;
    }

    /**
     * Builds divider, nationwide row, divider, current area row, divider, so every row sits
     * between two lines.
     */
    void populateRows() {
        if (delegate.getActivity() == null)
            return;

        Prefecture pref = delegate.getController().getCurrentArea();
        rowContainer.removeAllViews();
        rowContainer.addView(createDivider());
        rowContainer.addView(createRow("全国", ""));
        rowContainer.addView(createDivider());
        rowContainer.addView(createRow(pref.name, pref.id));
        rowContainer.addView(createDivider());
    }

    //region [LifeCycle]
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_region_select, container, false);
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

        if (delegate.getActivity() == null)
            return;

        // View
        footerView = view.findViewById(R.id.area_login);
        linkButton = view.findViewById(R.id.reference);

        Bundle arguments = getArguments();
        isBlue = arguments.getBoolean("is_blue");
        selectedAreaId = arguments.getString("selected_area_id");
        HeaderViews.bindHeader(delegate, view, isBlue, getString(R.string.pref_name), 4);

        view.findViewById(R.id.pref_header_container).setBackgroundColor(isBlue ? 0xffe9f8fc : 0xfffdf2f2);
        rowContainer = view.findViewById(R.id.pref_children);

        // isActive is true for users whose account is not valid, and it controls both the footer
        // and the link.
        boolean isActive = !delegate.getController().getLoginState().isAccountValid();
        footerView.setVisibility(isActive ? View.VISIBLE : View.GONE);

        linkButton.setVisibility(isActive ? View.VISIBLE : View.GONE);
        linkButton.setTextColor(isBlue ? 0xff00a7e9 : 0xffe73c64);
        linkButton.setOnClickListener(this);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Rows are built here because rowContainer, isBlue and selectedAreaId are set in
        // onViewCreated, which runs first.
        populateRows();
    }
    //endregion

    //region [Interface]
    @Override
    public void onClick(View v) { //linkButton
        // The button's own text is parsed as the URI and opened with an ACTION_VIEW intent.
        if (v.getId() == R.id.reference)
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((TextView) v).getText().toString())));
    }
    //endregion
}
