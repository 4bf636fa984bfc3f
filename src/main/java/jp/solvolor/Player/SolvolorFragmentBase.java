/*
 * Serves as the base for the app's fragments, logging each lifecycle and menu callback under the
 * subclass name. Between attach and detach, env holds the host ActCustomSchema, and between
 * onStart and onStop a listener passes each Solvolor event to checkAbnormalState.
 * checkAbnormalState also runs on every resume. It may schedule a page_dispatch that clears the
 * stack, or show an unpaid warning. The fragment copies the restored state without its view
 * hierarchy and re-saves it once, and it can apply a one-time enter or exit animation through
 * setNextAnimation.
 */
package jp.solvolor.Player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import jp.solvolor.LibClient.LoginState;
import jp.solvolor.LibClient.SolvolorEventListener;
import jp.solvolor.LibUtil.LogCategory;

public abstract class SolvolorFragmentBase extends Fragment {
    final LogCategory log=new LogCategory("RRFrag");
    private static final boolean debug=true;
    static final boolean DEBUG_LIFECYCLE=true;
    public final SolvolorFragmentEnv env = new SolvolorFragmentEnv(this);
    /**
     * Passes each event code to checkAbnormalState and ignores the returned value.
     */
    private final SolvolorEventListener solvolor_listener = new SolvolorEventListener() {
        @Override
        public void onEvent(int e) {
            checkAbnormalState(e);
        }
    };
    /**
     * Set to true in onViewCreated and to false in onDestroyView.
     */
    public boolean has_view=false;
    /**
     * Stays true until the first view is destroyed, after which any later view is a re-creation.
     */
    public boolean is_first_initialize=true;
    /**
     * The restored state without view hierarchy state. It is kept until the next
     * onSaveInstanceState.
     */
    Bundle state_clone;
    /**
     * -1 means no pending animation. Any other value is an animation resource used once by
     * onCreateAnimation.
     */
    int nextAnim=-1;

    @Override
    public String toString() {
        // The simple class name is also the key passed to isStackClearRequired.
        return getClass().getSimpleName();
    }
    /**
     * ページスタックのクリアが必要な状態を検知した場合、true を返す。
     */
    boolean checkAbnormalState(int e) {
        // Returns false without any check when env has no Solvolor.
        if (env.getSolvolor() == null) return false;
        //V6FragmentAreaCheck 以外の場合のみ
        if( ! (this instanceof V6FragmentAreaCheck) ) {
            //スタッククリアが必要な状態を検知した場合
            if (env.getSolvolor().isStackClearRequired(toString(), e)) {
                //遷移時にはページスタックをクリアして再読込が必要
                env.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dispatch is posted to the handler and runs only if the fragment is
                        // still resumed when the post executes.
                        if (isResumed()) env.act().page_dispatch("checkAbnormalState(delayed)");
                    }
                });
                // Returning true skips the unpaid check for this event.
                return true;
            }
        }
        //未払い状態を検知したら警告を表示する。
        if( e==1|| e==503) {
            // Runs only for event codes 1 and 503, and onResume passes 1. The warning appears only
            // when pollBackgroundUnpaid is true and no other dialog is showing.
            if( env.getSolvolor().pollBackgroundUnpaid() && !env.act().isDialogShown()) {
                LoginState ls = env.getSolvolor().getLoginState();
                UnpaidWarning.showUnpaidWarning(env.act(), ls.mail_address, ls.account_data, new UnpaidWarning.Callback() {
                    @Override
                    public void onComplete() {
                    }
                });
            }
        }
        return false;
    }
    public void showKeyboard(EditText et) {
        // Focus is requested first so the keyboard is tied to this field. SHOW_FORCED shows the
        // keyboard even without an explicit user request.
        et.requestFocus();
        InputMethodManager imm = (InputMethodManager)env.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et,InputMethodManager.SHOW_FORCED);
    }
    public void hideKeyboard(EditText et) {
        InputMethodManager imm = (InputMethodManager)env.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for the window that holds et, with no flags.
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    /**
     * Viewを親から切り離す。
     */
    public void removeViewFromParent(View v) {
        // Does nothing for a null or detached view. A parent that is not a ViewGroup makes the
        // cast fail, and that error is only printed.
        if( v==null ) return;
        try {
            ViewParent parent = v.getParent();
            if( parent ==null ) return;
            ((ViewGroup) parent).removeView(v);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    // == ライフサイクル ==

    @Override
    public void onAttach(Activity activity) {
        // The tag is set here and in onCreate, so the log lines carry the subclass name.
        log.tag= getClass().getSimpleName();
        log.d("onAttach");
        super.onAttach(activity);
        // The host must be an ActCustomSchema, otherwise this cast throws.
        env.setActivity((ActCustomSchema)activity);
    }
    @Override
    public void onDetach(){
        log.d("onDetach");
        super.onDetach();
        // Clears the activity in env after the fragment detaches.
        env.setActivity(null);
    }

    @Override
    public void onCreate(Bundle state) {
        log.tag= getClass().getSimpleName();
        log.d("onCreate state=%s", getStateInfo(state));
        super.onCreate(state);
        // 復元された状態の複製から ViewHierarchyState を取り除いて保持する
        if (state != null) {
            // Drops the view hierarchy entry from the copy, so that only the non-view state is
            // re-saved.
            state_clone = (Bundle) state.clone();
            state_clone.remove("android:view_state");
        }
    }
    @Override
    public void onDestroy(){
        log.d("onDestroy");
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        log.d("onViewCreated state=%s", getStateInfo(savedInstanceState));
        has_view=true;
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState){
        log.d("onViewStateRestored state=%s,is_first_initialize=%s", getStateInfo(savedInstanceState), is_first_initialize);
        super.onViewStateRestored(savedInstanceState);
    }
    @Override
    public void onDestroyView() {
        log.d("onDestroyView");
        // Marks that any later view is a re-creation and that no view currently exists.
        is_first_initialize = false;
        has_view = false;
        super.onDestroyView();
    }
    @Override
    public void onActivityCreated(Bundle state) {
        log.d("onActivityCreated state=%s", getStateInfo(state));
        super.onActivityCreated(state);
    }
    @Override
    public void onStart(){
        log.d("onControllerStart");
        super.onStart();
        // The Solvolor listener is active only between onStart and onStop, so events while stopped
        // are not checked.
        env.getSolvolor().addEventListener(solvolor_listener);
    }
    @Override
    public void onStop(){
        log.d("oncontrollerEnd");
        super.onStop();
        // Stops event delivery, so events while the fragment is stopped are not checked.
        env.getSolvolor().removeEventListener(solvolor_listener);
    }
    @Override
    public void onResume() {
        log.d("onResume");
        super.onResume();
        // Runs the check on every resume with code 1, even when no event has arrived.
        checkAbnormalState(1);
    }
    @Override
    public void onPause(){
        log.d("onPause");
        super.onPause();
    }

    // == メニュー ==
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        log.d("onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public void onDestroyOptionsMenu(){
        log.d("onDestroyOptionsMenu");
        super.onDestroyOptionsMenu();
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        log.d("onPrepareOptionsMenu");
        super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        log.d("onOptionsItemSelected");
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onOptionsMenuClosed(Menu menu) {
        log.d("onOptionsMenuClosed");
        super.onOptionsMenuClosed(menu);
    }
    @Override
    public void onSaveInstanceState(Bundle state) {
        log.d("onSaveInstanceState");
        super.onSaveInstanceState(state);
        // The restored copy is merged in once and then dropped, so later saves contain only what
        // super writes.
        if(state_clone!=null) {
            state.putAll(state_clone);
            state_clone=null;
        }
        // Ensures the saved bundle always holds at least one entry.
        state.putInt("___dummy", 1);
    }

    @Override public void onActivityResult(int requestCode,int resultCode,Intent data) {
        log.d("onActivityResult");
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        log.d("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }   
    @Override 
    public boolean onContextItemSelected(MenuItem item) {
        log.d("onContextItemSelected");
        return super.onContextItemSelected(item);
    }
    public void setNextAnimation(int animid) {
        nextAnim=animid;
    }
    @Override 
    public Animation onCreateAnimation(int transit, boolean enter, int animId){
        log.d("onCreateAnimation transit=%s,enter=%s,nextAnim=%s", transit, enter, animId);
        // A pending nextAnim is used only when the transaction gave no animation (0), and it is
        // then reset. For example, setNextAnimation(a) followed by a transaction without animation
        // loads a once.
        if(animId==0 && nextAnim!=-1) {
            log.d("supply next Anim: %s", nextAnim);
            animId = nextAnim;
            nextAnim = -1;
        }
        Animation anim= animId==0?null: AnimationUtils.loadAnimation(getActivity(), animId);
        // When no resource applies, the default animation from super is returned.
        if(anim==null) anim=super.onCreateAnimation(transit, enter, animId);
        return anim;
    }
    @Override 
    public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo) {
        log.d("onCreateContextMenu");
        super.onCreateContextMenu(menu,v,menuInfo);
    }
    @Override 
    public void onHiddenChanged(boolean hidden){
        log.d("onHiddenChanged");
        super.onHiddenChanged(hidden);
    }
    @Override
    public void onLowMemory(){
        log.d("onLowMemory");
        super.onLowMemory();
    }

    // == 他 ==
    void trackState(String method){ }
    /**
     * Returns false by default, meaning the back press is not consumed.
     */
    public boolean handleBackPressed() { return false; }
    String getStateInfo(Bundle state) {
        // Logs only whether a bundle exists, never its contents.
        return state==null? null :"(Bundle)";
    }
}
