/*
 * Shows a list of days from seven before to six after the play status's pseudo time, optionally
 * headed by an "all" row, and returns the tapped date through static fields keyed by an open-time
 * token. getResult hands that date back once. The "all" row yields 0, today's row the unfloored
 * time and every other row its floorDate value. The preselected date arrives as millis and is
 * compared as its formatDateSpec string. While the fragment is resumed, play_listener reacts to
 * playback events and updatePlaying shows a speaker icon on the row whose formatted date matches
 * the playing time.
 */
package jp.solvolor.Player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.galdenia.view.ViewGroupTraverser;
import jp.solvolor.LibBase.SolvolorTime;
import jp.solvolor.LibClient.SolvolorEventListener;

/////////////////////////////////////////////////////////////////


////////////////////////////////////////////////////////////
public class V6FragmentDatePicker extends SolvolorFragmentBase  {

    /**
     * Long.MIN_VALUE cannot collide with the 0 used for "all" or with the time values the rows
     * return, so it marks "no choice".
     */
    public static final long  INVALID_RESULT=Long.MIN_VALUE;
    static final String ARG_TITLE="title";
    static final String ARG_IS_BLUE="is_blue";
    static final String ARG_SELECTED_DATE="selected_date";
    static final String ARG_SHOW_ALL="show_all";

    /////////////////////////////////////////////////////////////////


    public static V6FragmentDatePicker create(String title, boolean is_blue, long selected_date,boolean show_all, long open_time ){
        // Same static handshake as the area picker: a second create replaces the pending token and
        // clears the earlier result.
        time_picker_open = open_time;
        result_date = INVALID_RESULT;

        Bundle args = new Bundle();
        args.putString(ARG_TITLE,title);
        args.putBoolean(ARG_IS_BLUE,is_blue);
        args.putLong(ARG_SELECTED_DATE,selected_date);
        args.putBoolean(ARG_SHOW_ALL,show_all);
        V6FragmentDatePicker f = new V6FragmentDatePicker();
        f.setArguments(args);
        return f;
    }

    static  long time_picker_open;
    static long  result_date;

    /**
     * Returns the date once per token; after a match the token is zeroed, so repeat calls get
     * INVALID_RESULT.
     */
    public static long getResult(long open_time){
        if(time_picker_open > 0 && time_picker_open == open_time){
            time_picker_open = 0;
            return result_date;
        }
        return INVALID_RESULT;
    }

    /////////////////////////////////////////////////////////////
    String selected_date;
    boolean is_blue;
    boolean show_all;

    LinearLayout llContents;


    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only between onResume and onPause, so updatePlaying is run
        // right away to catch up on changes missed while paused.
        env.getSolvolor().addEventListener(play_listener);
        updatePlaying();
    }

    @Override
    public void onPause() {
        super.onPause();
        env.getSolvolor().removeEventListener(play_listener);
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
        // Reuses the area picker layout, so that layout must provide svOuter, llContents and
        // btnHeaderBack.
        return inflater.inflate(R.layout.v6_frag_area_picker,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);



        Bundle args = getArguments();
        is_blue= args.getBoolean(ARG_IS_BLUE);
        {
            long value= args.getLong(ARG_SELECTED_DATE);
            // A value of 0 or below means nothing is selected: selected_date becomes null, which
            // checks the "all" row and leaves every date row unchecked.
            selected_date = ( value <= 0 ? null : SolvolorTime.formatDateSpec(value) );
        }
        show_all = args.getBoolean(ARG_SHOW_ALL);
        String title = args.getString(ARG_TITLE);

        V6Styler.updateHeaderClose(env, view,is_blue,title,4);
        view.findViewById(R.id.svOuter).setBackgroundColor(is_blue ? 0xffe9f8fc : 0xfffdf2f2);

        llContents=view.findViewById(R.id.llContents);

        view.findViewById(R.id.btnHeaderBack).setVisibility(View.GONE);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs before onResume, so the speaker tags exist by the time onResume calls
        // updatePlaying.
        showDateList();
    }

    @Override
    public void onDestroyView() {

        View view = getView();
        if(view != null)  V6Styler.disposeHeaderClose(view);

        super.onDestroyView();
    }

    /////////////////////////////////////////////////////////////
    void closePicker(){
        env.act().page_pop(5);
    }

    View makeBorder(){
        View vBorder  = new View( env.act() );
        vBorder.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,env.dp2px_int(0.5f)));
        vBorder.setBackgroundColor(is_blue ? 0xff7fb8cf : 0xffdf9dad);
        return vBorder;
    }

    /////////////////////////////////////////////////////////////
    private void showDateList() {
        llContents.removeAllViews();

        llContents.addView( makeBorder() );

        if(show_all){
            // Unlike the day rows, the "all" row follows the is_blue theme for its layout.
            View v = env.getLayoutInflater().inflate(is_blue ? R.layout.v6_lv_dialog_row_checked_blue : R.layout.v6_lv_dialog_row_checked_pink,llContents,false);
            llContents.addView(v);

            llContents.addView( makeBorder() );

            v.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 0 is the value returned for the "all" row.
                    result_date = 0;
                    closePicker();
                }
            });
            TextView tv = (TextView) v.findViewById(R.id.tvText);
            tv.setText( "すべて" );
            tv.setTextColor(0xff333333);
            v.findViewById(R.id.ivChecked).setVisibility(selected_date == null ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.ivSpeaker).setVisibility(View.GONE);
        }
        
        long now = env.getPlayStatus().getPseudoTime();

        // i runs from -7 to 6, giving 14 day rows with today as the eighth.
        for(int i=-7;i<7;++i){
            // One day is 86400000 ms; for now = 1,000,000,000 and i = -1, time = 913,600,000.
            long time = now + 86400000L * i;

            int layout_id;
            // Today uses the _rev layout of the current theme; later days always use the blue row
            // and earlier days always the pink row.
            if(i == 0 ){
                layout_id = ( is_blue ? R.layout.v6_lv_dialog_row_checked_blue_rev : R.layout.v6_lv_dialog_row_checked_pink_rev );
            }else if( i > 0){
                layout_id = ( R.layout.v6_lv_dialog_row_checked_blue );
            }else{
                layout_id = ( R.layout.v6_lv_dialog_row_checked_pink );
            }
            View v = env.getLayoutInflater().inflate(layout_id,llContents,false);

            if(i != 0){
                ImageView ivChecked = (ImageView) v.findViewById(R.id.ivChecked);
                // For non-today rows the check image follows is_blue, whatever the row's layout.
                ivChecked.setImageResource(is_blue ? R.drawable.checked_6848_blue : R.drawable.checked_6848_pink);
            }

            llContents.addView(v);

            llContents.addView( makeBorder() );

            // final so the click listener can capture it; today returns the exact pseudo time, and
            // every other day returns its floorDate value.
            final long click_date = ( i == 0? time : SolvolorTime.floorDate(time) );
            v.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result_date = click_date;
                    closePicker();
                }
            });

            TextView tv = (TextView) v.findViewById(R.id.tvText);
            tv.setText( SolvolorTime.formatDateCaption( time , true ) );
            // Text colour is set by the sign of i; today's row keeps the colour from its layout.
            if(i < 0) tv.setTextColor(0xffe73c64);
            if(i > 0) tv.setTextColor(0xff00a7e9);

            String sTime = SolvolorTime.formatDateSpec( time );
            // Both sides are formatDateSpec strings, so the check shows whenever the row's time
            // and the selected date format to the same string.
            v.findViewById(R.id.ivChecked).setVisibility( sTime.equals(selected_date) ? View.VISIBLE : View.GONE );
            // The tag stores the row's date string for updatePlaying to match later; visibility is
            // left to the layout until then.
            v.findViewById(R.id.ivSpeaker).setTag(sTime);


        }

    }


    /////////////////////////////////////////////////////////////
    final SolvolorEventListener play_listener = new SolvolorEventListener() {
        @Override
        public void onEvent(int i) {
            // Returns early when has_view is false, so no event touches llContents then.
            if(!has_view) return;
            // Only these three event codes refresh the speaker icons; all others are ignored.
            switch (i){
                case 201:
                case 202:
                case 203:
                    updatePlaying();
                    break;
            }
        }
    };

    private void updatePlaying() {
        final String playing_date= getPlayingDate();
        // Walks the views under llContents and changes only ivSpeaker views that carry a tag, so
        // the "all" row's speaker keeps the GONE set when it was built.
        ViewGroupTraverser.traverse(llContents, new ViewGroupTraverser.Callback() {
            @Override
            public void onView(View v) {
                //noinspection SwitchStatementWithTooFewBranches
                switch (v.getId()){
                    case R.id.ivSpeaker:
                    {
                        String tag = (String) v.getTag();
                        if(tag != null) v.setVisibility( tag.equals(playing_date)? View.VISIBLE : View.GONE );
                    }
                    break;
                }
            }
        });
    }

    private String getPlayingDate() {
        long time = env.getSolvolor().getPlayStatus().getPlayingTime();
        // A playing time of 0 or below gives null, which matches no tag, so every speaker icon is
        // hidden.
        return  (time<=0 ? null : SolvolorTime.formatDateSpec( time ));
    }

}
