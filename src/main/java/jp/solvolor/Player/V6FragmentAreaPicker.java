/*
 * Shows a two-level area chooser: a region list built from region_area_list, then the areas of a
 * tapped region with a check on the selected one. A tapped area is stored in the static
 * result_area and the picker closes. The opener then fetches that area with getResult, using the
 * open time it passed to create. Back from the area list returns to the region list, and back from
 * the region list closes the picker.
 */
package jp.solvolor.Player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.solvolor.LibBase.SolvolorArea;
import jp.solvolor.LibBase.SolvolorRegion;

public class V6FragmentAreaPicker extends SolvolorFragmentBase {
	
	static final String ARG_AREA_ID = "selected_area_id";
	static final String ARG_IS_BLUE = "is_blue";
	
	/**
	 * Clears the shared result and records picker_open_time as the token that getResult must
	 * match, so opening a new picker discards any unclaimed result of an earlier one.
	 */
	public static V6FragmentAreaPicker create(boolean is_blue,String selected_area_id,long picker_open_time){
		time_picker_open = picker_open_time;
		result_area  = null;

		Bundle args = new Bundle();
		args.putBoolean(ARG_IS_BLUE, is_blue);
		args.putString(ARG_AREA_ID, selected_area_id);
		
		V6FragmentAreaPicker fragment = new V6FragmentAreaPicker();
		fragment.setArguments(args);
		
		return fragment;
	}

	
	// ダイアログが開かれた時刻。これは状態によって変化しない
	static long time_picker_open = 0;
	// pickerで選択されたエリア。デフォルトはnull。選択で更新。叩かれたら消える。
	static SolvolorArea result_area = null;
	
	
	/**
	 * Returns result_area once for a matching positive token, then zeroes the token so later calls
	 * return null. Example: after create(..., 5000) and a tapped area, getResult(5000) gives the
	 * area, a second getResult(5000) gives null, and getResult(4000) gives null.
	 */
	public static SolvolorArea getResult(long args_time_open){
		if(  time_picker_open>0 && time_picker_open == args_time_open ){
			time_picker_open = 0;
			return result_area ;
		}else{
			return null;
		}
	}
	
	
	/**
	 * The header back button is visible only while an area list is shown, so its visibility tells
	 * which level is open; the event is consumed either way.
	 */
	@Override public boolean handleBackPressed(){
		if( btnHeaderBack.getVisibility()==View.VISIBLE ){
			showRegionList() ;
		}else{
			closePicker();
		}
		return true;
	}
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	@Override public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	@Override public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		return inflater.inflate(R.layout.v6_frag_area_picker, container,false);
	}
	
	boolean is_blue;
	String selected_area_id;
	
	
	LinearLayout llContents;
	View btnHeaderBack;
	
	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle arguments = getArguments();
		
		is_blue = arguments.getBoolean( ARG_IS_BLUE );
		selected_area_id = arguments.getString( ARG_AREA_ID );

		V6Styler.updateHeaderClose(env, view ,is_blue,"地域変更",4);
		
		view.findViewById(R.id.svOuter).setBackgroundColor( is_blue?0xffe9f8fc:0xfffdf2f2 );
		llContents = view.findViewById(R.id.llContents);
		
		btnHeaderBack = view.findViewById(R.id.btnHeaderBack);
		btnHeaderBack.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {
				handleBackPressed();
			}
		});

		

	}
	

	
	/**
	 * Rebuilt each time view state is restored, so a recreated view starts at the region level.
	 */
	@Override public void onViewStateRestored(Bundle savedInstanceState){
		super.onViewStateRestored(savedInstanceState);
		
		showRegionList();
	}
	
	@Override public void onDestroyView ( ) {
		View v = getView();
		if(v!= null){
			V6Styler.disposeHeaderClose(v);
		}
		super.onDestroyView();
	}
	
	
	/**
	 * Builds a full-width divider half a dp tall, coloured for the blue or the pink style.
	 */
	View makeBorder(){
		View v = new View( env.act());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( -1,env.dp2px_int(0.5f) );
		v.setLayoutParams( lp );
		v.setBackgroundColor( is_blue ? 0xff7fb8cf : 0xffdf9dad);
		return v;
	}
	
	/**
	 * Each row is labelled with the region found by the first element of its region_area_list
	 * entry; a divider comes before the first row and after each row.
	 */
	void showRegionList(){
		SolvolorRegion.List region_list = env.getSolvolor().getObnoTorResult().getRegionList();
		btnHeaderBack.setVisibility( View.GONE );
		llContents.removeAllViews();
		llContents.addView( makeBorder() ) ;
		
		for( final String[] region_area : region_area_list ){

			View v = env.getLayoutInflater().inflate( is_blue? R.layout.v6_lv_dialog_row_arrow_blue : R.layout.v6_lv_dialog_row_arrow_pink, llContents,false );
			llContents.addView( v ) ;
			
			llContents.addView( makeBorder() ) ;
			
			
			v.setOnClickListener( new View.OnClickListener(){
				@Override public void onClick(View v) {
					showAreaList( region_area );
				}
			});
			TextView tvText = v.findViewById(R.id.tvText);
			final SolvolorRegion region_info = region_list.findRegion( region_area[0] );
			tvText.setText( region_info.name );
		}
	}
	
	private void showAreaList(String[] region_area){
		btnHeaderBack.setVisibility( View.VISIBLE );
		llContents.removeAllViews();
		llContents.addView( makeBorder() ) ;
		// Index 0 holds the region id, so areas start at index 1, and ids that findArea does not
		// know get no row.
		int ce = region_area.length;
		for(int i=1;i<ce;++i){
			final SolvolorArea area = SolvolorArea.findArea(region_area[i] );
			if(area==null) continue;
			View v = env.getLayoutInflater().inflate( is_blue? R.layout.v6_lv_dialog_row_checked_blue : R.layout.v6_lv_dialog_row_checked_pink, llContents,false );
			llContents.addView( v ) ;
			
			llContents.addView( makeBorder() ) ;
			
			
			View ivChecked = v.findViewById(R.id.ivChecked);
			ivChecked.setVisibility( area.id.equals( selected_area_id )? View.VISIBLE: View.INVISIBLE );
			
			TextView tvText = v.findViewById(R.id.tvText);
			tvText.setText( area.name );
			v.setOnClickListener( new View.OnClickListener(){
				@Override public void onClick(View v) {
					// Without area-free login only the already selected area can be chosen; any
					// other area opens the premium guide and leaves the picker open.
					if( ! env.getSolvolor().getLoginState().isAreaFree() && ! area.id.equals( selected_area_id ) ){
						// 無料で同じ地域以外へのアクセスは制限
						env.show_dialog(DlgPremiumGuide.create(env.act()));
					}else{
						result_area = area;
						closePicker();
					}
				}
			});
		}

	}

	
	/**
	 * Each row holds a region id followed by its area ids, in display order.
	 */
	final static String[][] region_area_list;
	static{

		region_area_list = new String[][]{
			{"hokkaido-tohoku","JP1","JP2","JP3","JP4","JP5","JP6","JP7"},
			{"kanto"      ,"JP8","JP9","JP10","JP11","JP12","JP13","JP14"},
			{"hokuriku-koushinetsu","JP15","JP19","JP20","JP17","JP16","JP18"},
			{"chubu"       ,"JP23","JP21","JP22","JP24"},
			{"kinki"       ,"JP27","JP28","JP26","JP25","JP29","JP30"},
			{"chugoku-shikoku","JP33","JP34","JP31","JP32","JP35","JP37","JP36","JP38","JP39"},
			{"kyushu"      ,"JP40","JP41","JP42","JP43","JP44","JP45","JP46","JP47"},
		};
	}


	void closePicker(){
		env.act().page_pop( 4);
	}


}
