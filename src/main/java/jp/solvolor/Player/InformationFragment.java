/*
 * Shows a list of notices parsed from the XML detail of controller channel 303. The list loads on
 * every resume and again whenever the controller reports status 303 to the listener registered in
 * onViewCreated, which onDestroyView unregisters. The parsed list is swapped into the adapter on
 * the delegate's handler, and only while the fragment is still resumed. Tapping a row opens a
 * NoticeFragment for that notice on top of this screen.
 */
package jp.solvolor.Player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import app.obnotor.ProgramInfo;
import app.obnotor.ProgramTime;
import app.feed.LoadStatus;
import app.feed.StatusCodeNames;
import app.feed.TextFormatter;

import java.util.ArrayList;

// インフォメーション画面

public class InformationFragment extends BaseFragment
    implements View.OnClickListener{

	/**
	 * The arguments bundle is empty because the screen takes no parameters.
	 */
	public static InformationFragment newInstance(){
		Bundle args = new Bundle();
		InformationFragment f = new InformationFragment();
		f.setArguments(args);
		return f;
	}
	
	
	// 303 はお知らせ情報の読み込み状態
	final StatusCodeNames infoListener = new StatusCodeNames(){

		// Other status codes are ignored, so only updates to the notice channel trigger a reparse.
		@Override public void onEvent(int status){
			if( status == 303 ) loadInfo();
		}
	};
	
	ListView listView;
	InfoListAdapter adapter;
	
	/**
	 * Replaced wholesale by loadInfo rather than edited in place; the adapter reads it directly
	 * for both count and rows.
	 */
	ArrayList<ProgramInfo> items = new ArrayList<>();

	
	
	/**
	 * Returns quietly when there is no controller or no XML detail, and if parseList yields null
	 * the current items stay on screen.
	 */
	void loadInfo(){
		if( null == delegate.getController() ) return;
		LoadStatus ls = delegate.getController().getChannel( 303 );
		String xml = ls.getDetail();
		if( xml == null ){
			log.i("cannot get info : %s" , ls.getName() );
			return;
		}
		final ArrayList<ProgramInfo> list = ProgramInfo.parseList(xml);
		if( list != null ){
			delegate.handler.post( new Runnable(){

				@Override
				public void run(){
					// A result that arrives after the fragment has paused is dropped; the next
					// onResume reloads it anyway.
					if( ! isResumed() ) return;
					items = list;
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	

	class InfoListAdapter extends BaseAdapter{

		@Override
        public int getCount(){
            return items.size();
        }

		@Override
        public Object getItem(int i){
            return null;
        }

		@Override
        public long getItemId(int i){
            return 0;
        }

		@Override
		public View getView(int position,View view,ViewGroup parent){
            
            final ViewHolder holder ;
            // Recycled rows reuse the holder stored in the view tag, so the three lookups run only
            // when a row is first inflated.
            if( null== view ){
            	view = delegate.getLayoutInflater2().inflate(LayoutIds.item_information, null);
                holder = new ViewHolder();
                view.setTag(holder);
                holder.nameView   = (TextView)view.findViewById(ViewIds.information_date);
                holder.dateView   = (TextView)view.findViewById(ViewIds.information_title);
                holder.detailView = (TextView)view.findViewById(ViewIds.information_body);
            }else{
            	holder =(ViewHolder) view.getTag();
            }
            ProgramInfo info = items.get(position);
            // The notice's millisecond timestamp is shown as a full date with weekday in the first
            // text view.
            holder.nameView.setText( ProgramTime.formatFullDateWeekdayFromMillis(info.getDateMillis()) );
            holder.dateView.setText( TextFormatter.formatText(info.title,false) );
            // The body HTML is turned into plain text and every whitespace run, newlines included,
            // becomes one space, e.g. "a\n  b" becomes "a b", so the body reads as a single line.
            holder.detailView.setText( TextFormatter.formatText( HtmlCompat.fromHtml(info.body, 0).toString().replaceAll("\\s+"," ") , false ) );
            
            return view;
        }
    }
	
    static class ViewHolder {
        TextView nameView;
        TextView dateView;
        TextView detailView;
    }    


	@Override public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	@Override public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		return inflater.inflate(LayoutIds.fragment_information, container, false);
	}

	@Override public void onDestroyView(){
		// Unregisters the listener added in onViewCreated so controller events stop reaching this
		// fragment once its view is gone.
		if( null != delegate.getController() ) delegate.getController().removeListener(infoListener);
		if(getView()!=null) HeaderViews.clearClickListeners(getView());
		super.onDestroyView();
	}

	@Override public void onPause(){
		super.onPause();
	}

	@Override public void onResume(){
		super.onResume();
		logEvent("information");
		loadInfo();
	}

	@Override public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}

	@Override public void onViewCreated(View view,Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		// Without an activity nothing is bound and the controller listener is not registered.
		if( null == delegate.getActivity() ) return;
		
		HeaderViews.bindHeader(delegate,view,true,"お知らせ",1);

		listView = (ListView) view.findViewById( ViewIds.information_list );
		adapter = new InfoListAdapter();
		listView.setAdapter(adapter);
		listView.setSelector( ContextCompat.getDrawable(delegate.getActivity(), ResIds.list_selector ) );
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView parent,View view,int position,long id){
				// Ignores clicks whose position no longer fits the current items, for instance
				// after the list was replaced.
				if( position< 0 || position >= items.size() ) return;
				ProgramInfo info = items.get(position);
				if( delegate.getActivity() != null && info != null ) delegate.getActivity().addFragment( NoticeFragment.newInstance( info ),1);
				
			}
		});
		
		// Paired with removeListener in onDestroyView; from here on every status 303 event
		// triggers loadInfo.
		delegate.getController().addListener( infoListener );

	}

	@Override public void onViewStateRestored(Bundle savedInstanceState){
		super.onViewStateRestored(savedInstanceState);
	}

	
	@Override
	public void onClick(View view) {
		switch( view.getId() ){
		}
	}

}
