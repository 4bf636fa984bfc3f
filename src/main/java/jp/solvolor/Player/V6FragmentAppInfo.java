/*
 * Shows an app information screen: the version line and a fixed last-updated string are filled
 * when the view is created, and the description and legal text are filled later by proc_show_desc.
 * That runnable is posted 333 ms after each resume, and again whenever the event listener sees
 * status 301. The listener is registered in onViewStateRestored and removed in onDestroyView.
 */
package jp.solvolor.Player;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.solvolor.LibClient.DataUtil;
import jp.solvolor.LibClient.SolvolorEventListener;

public class V6FragmentAppInfo extends SolvolorFragmentBase {

	
	public static V6FragmentAppInfo create(){
		Bundle args = new Bundle();
		
		V6FragmentAppInfo fragment= new V6FragmentAppInfo();
		fragment.setArguments(args);
		return fragment;
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	@Override public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		return inflater.inflate(R.layout.v6_frag_app_info, container,false);
	}
	/**
	 * Bound in onViewCreated; proc_show_desc only touches them after isResumed() passes, so they
	 * are set by then.
	 */
	TextView tvAppDesc,tvAppVersion,tvOSSLicence,tvDate;
	@Override public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		V6Styler.updateHeaderClose(env,view,true,"アプリ情報",1);
		tvAppDesc = view.findViewById(R.id.tvAppDesc);
		tvAppVersion = view.findViewById(R.id.tvAppVersion);
		tvOSSLicence = view.findViewById(R.id.tvOSSLicence);
		tvDate = view.findViewById(R.id.tvDate);
		// The AppVersionHeader string is a format pattern that takes the version name as its only
		// argument.
		tvAppVersion.setText(String.format( getString(R.string.AppVersionHeader), DataUtil.getVersionName( env.appContext) ));
		tvDate.setText("Last updated: " + getUpdateTime() );
	}
	@Override public void onViewStateRestored(Bundle savedInstanceState){
		super.onViewStateRestored(savedInstanceState);
		env.getSolvolor().addEventListener( solvolor_listener );
	}
	
	// ステータスのコールバック
	final SolvolorEventListener solvolor_listener=new SolvolorEventListener(){
		@Override public void onEvent(int status) {
			if( status == 301){
				
				// Goes through env.handler after the delay, so this path meets the same
				// resumed-state check in proc_show_desc as the onResume path.
				env.handler.postDelayed( proc_show_desc, 333L);
			}else{
				// 想定外の状態。何もしない
			}
		}
	};
	
	final Runnable proc_show_desc = new Runnable(){ @Override public void run() {
		// A posted run can fire after pause or teardown, so it returns early unless the fragment
		// is resumed and the solvolor object exists.
		if(!isResumed() || env.getSolvolor() == null) return;
		String desc  = env.getSolvolor().getInfoXML( 301 ).getData();
		// A null description leaves the previous text in place.
		if( desc != null ) tvAppDesc.setText( desc );
		// Any throw while reading the activity's legal info is printed and swallowed, and the
		// description set above is kept.
		try{
			tvOSSLicence.setText( env.act().legal_info );
		}catch(Throwable ex ){
			ex.printStackTrace();
		}
	}};
	
	@Override public void onResume(){
		super.onResume();
		
		env.handler.postDelayed( proc_show_desc,333L );
	}
	@Override public void onDestroyView() {
		V6Styler.disposeHeaderClose(getView());
		env.getSolvolor().removeEventListener(solvolor_listener);
		
		super.onDestroyView();
	}
	/**
	 * Returns a fixed literal, with the question-mark placeholder as the fallback.
	 */
	public String getUpdateTime(){
        try{
        	if( ! TextUtils.isEmpty( "2022/9/8" ) ){
        		return "2022/9/8";
        	}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return "????/??/??";
	}
	
}
