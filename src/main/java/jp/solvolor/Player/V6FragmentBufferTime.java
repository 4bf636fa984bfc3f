/*
 * Lets the user pick one of four fixed buffer durations, marking the button whose value equals the
 * play status's current duration. btn_id_list pairs each duration with its button id.
 * updateBufferButton sets the check marks and wires the clicks, and onClick maps a tapped button
 * back to its duration, saves it and redraws. A stored value that matches no button is reset to 60
 * before drawing.
 */
package jp.solvolor.Player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

////////////////////////////////////////////////////////////
public class V6FragmentBufferTime extends SolvolorFragmentBase implements View.OnClickListener {

    /////////////////////////////////////////////////////////////////

    public static V6FragmentBufferTime create(){
        Bundle args = new Bundle();
        V6FragmentBufferTime f = new V6FragmentBufferTime();
        f.setArguments(args);
        return f;
    }

    /////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v) {
        // Tapping the button already checked hits dst == cur and is skipped, so nothing is saved
        // or redrawn.
        int cur = env.getPlayStatus().getBufferDuration();
        // Steps by two over pairs: the even index holds the duration and the odd index the button
        // id, so the array must stay even-length.
        for(int i = 0 ,ie = btn_id_list.length;i< ie; i+= 2 ) {
            int dst = btn_id_list[i];
            int id = btn_id_list[i + 1];
            if (dst == cur) continue;
            if(id == v.getId()){
                env.getSolvolor().setBufferDuration(dst);
                // Redraws through getView(), which is the current root while the fragment is on
                // screen.
                updateBufferButton(getView(),this);
                return;
            }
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
        return inflater.inflate(R.layout.v6_frag_buffertime,container,false);
    }

    @Override
    public void onResume() {
        super.onResume();
        trackState("buffer");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        V6Styler.updateHeaderClose(env, view, true, "バッファ時間設定",1);

        updateBufferButton(view,this);
    }



    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

    }

    @Override
    public void onDestroyView() {
        if(getView() != null) V6Styler.disposeHeaderClose(getView());
        super.onDestroyView();
    }

    /////////////////////////////////////////////////////////////

    static final int btn_id_list[]={
            15 ,R.id.btnBuffer15
            ,30,R.id.btnBuffer30
            ,60,R.id.btnBuffer60
            ,180,R.id.btnBuffer180
    };

    /**
     * Also sets the listener on every button on each pass, so it doubles as the place where clicks
     * are wired.
     */
    void updateBufferButton(View view, View.OnClickListener listener){
        int cur = env.getPlayStatus().getBufferDuration();
        boolean has_checked = false;
        for(int i = 0 ,ie = btn_id_list.length;i< ie; i+= 2 ){
            int dst = btn_id_list[i];
            int id = btn_id_list[i+1];
            boolean is_checked = (dst == cur);

            View v = view.findViewById(id);
            // INVISIBLE rather than GONE keeps the mark's space, so labels do not shift when the
            // check moves.
            v.findViewById(R.id.checked).setVisibility(is_checked? View.VISIBLE : View.INVISIBLE);

            if(is_checked) has_checked = true;
            v.setOnClickListener( listener );
        }
        // A stored 45, for example, matches none of 15/30/60/180, so 60 is saved and the method
        // recurses once to mark the 60 button; this relies on getBufferDuration then returning 60.
        if(!has_checked){
            env.getSolvolor().setBufferDuration(60);
            updateBufferButton( view, listener );
        }
    }

}
