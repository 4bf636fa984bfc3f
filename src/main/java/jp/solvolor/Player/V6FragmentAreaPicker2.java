/*
 * Shows a two-row region chooser and hands the tapped area id back to the caller through static
 * fields keyed by an open-time token. create records the token and resets the result before the
 * fragment exists. A row tap stores that row's id in result_area_id and pops the page, and the
 * caller later passes the same token to getResult to read it once. The header and premium views
 * are set up in onViewCreated, and the rows are built afterwards in onViewStateRestored.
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

import jp.solvolor.LibBase.SolvolorArea;

////////////////////////////////////////////////////////////
public class V6FragmentAreaPicker2 extends SolvolorFragmentBase implements View.OnClickListener {

    /////////////////////////////////////////////////////////////////
    static final String ARG_IS_BLUE="is_blue";

    /**
     * Returned by getResult both when the token does not match and when the picker closed without
     * a tap, so callers cannot tell these two cases apart.
     */
    public static final String INVALID_RESULT=null;
    static final String ARG_AREA_ID ="selected_area_id";

    /////////////////////////////////////////////////////////////////

    public static V6FragmentAreaPicker2 create( boolean is_blue,String selected_area_id, long open_time){
        // These fields are static, so only one pending picker of this class is tracked; creating a
        // second one replaces the first one's token and clears its result.
        time_picker_open = open_time;
        result_area_id = INVALID_RESULT;

        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_BLUE, is_blue);
        args.putString(ARG_AREA_ID, selected_area_id);
        V6FragmentAreaPicker2 f = new V6FragmentAreaPicker2();
        f.setArguments(args);
        return f;
    }

    /**
     * Static so the values outlive the popped fragment, which is what lets the caller read the
     * choice after the page is gone.
     */
    static long time_picker_open;
    static String result_area_id;
    /**
     * Hands the result out once: with time_picker_open = 1000, getResult(1000) returns the stored
     * id and zeroes the token, so a second getResult(1000) fails the > 0 test and returns
     * INVALID_RESULT; a tag of 0 or below never matches.
     */
    public static String  getResult( long tag){
        if(time_picker_open > 0 && time_picker_open == tag){
            time_picker_open = 0;
            return result_area_id;
        }
        return INVALID_RESULT;
    }

    /////////////////////////////////////////////////////////////
    View tvPremium;
    Button btnPremium;
    boolean is_blue;
    String selected_area_id;

    LinearLayout llContents;

    /**
     * Removes this page through the activity's page stack; the argument is passed to page_pop
     * unchanged.
     */
    void closePicker(){
        env.act().page_pop(5);
    }

    @Override
    public void onClick(View v) {
        //noinspection SwitchStatementWithTooFewBranches
        switch (v.getId()){
            case R.id.btnPremium:
                // The button's own displayed text is parsed as the URI and opened with
                // ACTION_VIEW, so the label must be a usable link; startActivity throws
                // ActivityNotFoundException if no app handles it.
                startActivity( new Intent(Intent.ACTION_VIEW , Uri.parse( ((TextView)v).getText().toString() )) );
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v6_frag_area_picker2,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvPremium = view.findViewById(R.id.tvPremium);
        btnPremium= (Button) view.findViewById(R.id.btnPremium);

        Bundle args = getArguments();
        // getArguments is expected to be non-null, which holds for instances made by create.
        is_blue= args.getBoolean(ARG_IS_BLUE);
        selected_area_id = args.getString(ARG_AREA_ID);

        V6Styler.updateHeaderClose(env, view,is_blue,getString(R.string.search_filter_area),4);
        view.findViewById(R.id.svOuter).setBackgroundColor(is_blue ? 0xffe9f8fc : 0xfffdf2f2);

        llContents=view.findViewById(R.id.llContents);

        boolean bAreaFree = env.getSolvolor().getLoginState().isAreaFree();
        // Both premium views are hidden together when the login state reports area-free access,
        // and shown otherwise.
        tvPremium.setVisibility( bAreaFree ? View.GONE : View.VISIBLE );
        btnPremium.setVisibility( bAreaFree ? View.GONE : View.VISIBLE );
        btnPremium.setTextColor(is_blue ? 0xff00a7e9 : 0xffe73c64);
        btnPremium.setOnClickListener(this);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Rows are built here, which runs after onViewCreated, so llContents and selected_area_id
        // are already set; it runs on every view creation, including after a restore.
        showAreaList();
    }

    @Override
    public void onDestroyView() {
        View view = getView();
        if(view != null) V6Styler.disposeHeaderClose(view);
        super.onDestroyView();
    }

    /////////////////////////////////////////////////////////////
    View makeBorder(){
        View vBorder  = new View( env.act() );
        // The divider is 0.5 dp high, converted to whole pixels by env.dp2px_int.
        vBorder.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,env.dp2px_int(0.5f)));
        vBorder.setBackgroundColor(is_blue ? 0xff7fb8cf : 0xffdf9dad);
        return vBorder;
    }

    /////////////////////////////////////////////////////////////
    void showAreaList(){
        SolvolorArea local_area = env.getSolvolor().getLocalArea();

        // Clearing first keeps a rebuild from stacking duplicate rows.
        llContents.removeAllViews();


        // Resulting order is border, first row, border, local-area row, border, so each row sits
        // between two dividers.
        llContents.addView( makeBorder() );
        {
            View v = makeButton( "全国", "" );
            llContents.addView(v);
        }
        llContents.addView( makeBorder() );

        {
            // local_area must be non-null here, and its id non-null too, because makeButton calls
            // equals on area_id.
            View v = makeButton( local_area.name, local_area.id );
            llContents.addView(v);
        }
        llContents.addView(makeBorder());
    }

    View makeButton(String label, final String area_id){
        // Inflated with llContents for layout params but not attached (false); the caller adds the
        // row itself.
        View v = env.getLayoutInflater().inflate( is_blue ? R.layout.v6_lv_dialog_row_checked_blue : R.layout.v6_lv_dialog_row_checked_pink ,llContents,false);

        v.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static result is written before the page is popped, so it is already in
                // place when the caller reads it.
                result_area_id = area_id;
                closePicker();
            }
        });

        TextView tv = (TextView) v.findViewById(R.id.tvText);
        tv.setText( label );
        tv.setTextColor(0xff333333);

        // equals is called on area_id, so a null selected_area_id leaves every row unchecked,
        // while a null area_id would throw.
        v.findViewById(R.id.ivChecked).setVisibility(area_id.equals(selected_area_id) ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.ivSpeaker).setVisibility(View.GONE);
        return v;
    }

}
