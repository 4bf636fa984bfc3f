package jp.solvolor.Player;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.obnotor.GuideParser;
import app.obnotor.Prefecture;
import app.obnotor.ProgramTime;
import app.obnotor.RegionGroup;
import app.obnotor.Station;
import jp.solvolor.LibUtil.ThreadUtil;
import jp.solvolor.Player.view.PagerAdapterBase;
import jp.solvolor.Player.view.TextViewMultilineEllipsize;
import live.program.loader.StationMap;

/**
 * Pager page that lists stations with their current program, for the live top (the local area)
 * and the area-free pager (one region per page). The hosting fragment implements PlayerHost.
 * Newer form of V6PageAreaFree.PageProgramList.
 */
public class PageProgramList extends PagerAdapterBase.PageViewHolder {

	/**
	 * Height of the floating footer, matched by the list footer spacer.
	 */
	static final float float_footer_height_dp = 63.5f;
	static final int color_other_bg_blue = 0xFFE9F8FC;
	static final int color_other_border_blue = 0xFF7FB8CF;

	final PlayerHost callback;
	final Prefecture local_area;
	final Station.StationList local_station_list;
	public PageProgramList(FragmentDelegate host, View view){
		super(host, view);
		tvError=(TextView)view.findViewById(R.id.tvError);
		container=(ListView)view.findViewById(R.id.listView);
		callback=(PlayerHost)host.owner;
		local_area=host.getController().getCurrentArea();
		// The local list is fetched once per holder and reused for the local page and for
		// click checks on region pages.
		local_station_list=host.getController().getAreaData(local_area.id);
		ThreadUtil.setBackground(container, new ColorDrawable(color_other_border_blue));
	}

	int page_idx;

	@Override
	public void onBind(int page_idx, View page){
		this.page_idx=page_idx;
		// Without a callback the page is left unpopulated, with no adapter and the error view
		// unchanged.
		if(callback==null)return;

		Station.StationList station_list;
		if(callback.isLive()){
			station_list=local_station_list;
		}else{
			// page_idx must be a valid index into the region list.
			RegionGroup region=callback.getCurrentProgram().get(page_idx);
			station_list=new Station.StationList();
			for(Station station:(Iterable<Station>)region.stations){
				// A region page shows area-free stations plus any that are also local, so a
				// free user still sees stations they may play.
				if(station.areaFree || host.getController().getStation(station.stationId)!=null){
					station_list.add(station);
				}
			}
		}

		adapter=new LiveTopListViewAdapter(host, this, page_idx, station_list);
		tvError.setVisibility(View.GONE);
		container.setVisibility(View.VISIBLE);
		container.setOnItemClickListener(adapter);

		{
			// A spacer footer the height of the floating footer, so the last row can scroll
			// clear of it.
			View footer_view=new View(host.getActivity());
			footer_view.setLayoutParams(new AbsListView.LayoutParams(-1, host.dipToPixels(float_footer_height_dp)));
			footer_view.setBackgroundColor(color_other_bg_blue);
			container.addFooterView(footer_view);
		}

		container.setAdapter(adapter);
		// Restores the position saved by saveScrollState for this page index. The callback must
		// return a non-null pair (first = row, second = offset).
		IntPair sp = callback.getStation(page_idx);
		container.setSelectionFromTop(sp.first, sp.second);
	}

	@Override
	protected void onUnbind(int page_idx, View page){
		// Save before detaching, while the list still has children to measure.
		saveScrollState();
		container.setOnItemClickListener(null);
		host.owner.detachView(container);
	}

	final TextView tvError;
	public final ListView container;
	LiveTopListViewAdapter adapter;


	public void updateProgram(){
		adapter.notifyDataSetChanged();
	}

	public void saveScrollState(){
		try{
			int scroll_pos=container.getFirstVisiblePosition();
			View v = container.getChildAt(0);
			// Offset of the first visible row relative to padding. It is 0 when nothing is
			// laid out, matching setSelectionFromTop on restore.
			int scroll_offset = v == null ? 0 : v.getTop() - container.getPaddingTop();

			if(callback!=null){
				callback.updateProgress(page_idx, scroll_pos, scroll_offset);
			}
		}catch(Throwable e){
		}
	}

	static class LiveTopListViewAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
		final Station.StationList station_list=new Station.StationList();
		final FragmentDelegate host;
		final int page_idx;
		final PageProgramList page;
		final LayoutInflater inflater;
		public LiveTopListViewAdapter(FragmentDelegate host, PageProgramList page, int page_idx, Station.StationList station_list){
			this.host=host;
			this.page_idx=page_idx;
			this.page=page;
			// Stations are copied, so later changes to the caller's list do not affect the
			// adapter.
			this.station_list.addAll(station_list);
			this.inflater=host.getActivity().getLayoutInflater();
			this.callback=(PlayerHost)host.owner;

			// Program image is 40.25% of screen width with a 1.6:1 aspect. On a 1080px screen that
			// gives 435 x 272.
			this.program_width =(int)(host.displayMetrics.widthPixels*0.4025f+0.5f);
			this.program_height=(int)(program_width/1.6f+0.5f);
			this.station_height=host.dipToPixels(25);
			// Logo keeps a 172:40 aspect at 25dp tall. At density 3 that is 75px tall and 323px
			// wide.
			this.station_width =(int)(station_height*172/40f+0.5f);
		}
		final PlayerHost callback;

		final int program_width;
		final int program_height;
		final int station_height;
		final int station_width;

		@Override
		public int getViewTypeCount(){
			return 2;
		}
		// getItemViewTypeとgetViewTypeCountの2つをoverrideする事で、Adapterの行タイプが切り替え可能

		@Override
		public int getCount(){
			return station_list.size();
		}
		@Override
		public Object getItem(int position){
			return position>=0 && position<station_list.size() ? station_list.get(position) : null;
		}
		@Override
		public long getItemId(int position){
			return 0;
		}

		@Override
		public int getItemViewType(int position){
			Station station=(Station)getItem(position);
			if(station!=null){
				GuideParser.ProgramItem cur_prog=null;
				StationMap info=callback.getAdController();
				if(info!=null){
					cur_prog=(GuideParser.ProgramItem)info.get(station.stationId);
				}

				// Type 1 uses the layout without an image. A station with no program info counts
				// as imageless.
				if(cur_prog==null || TextUtils.isEmpty(cur_prog.imageUrl)){
					return 1;// no image
				}
			}
			return 0;// image
		}

		// このメソッドでlistの行の表示をセットする(何行目か[position]を渡すので、データをセットしたViewを返す)
		@Override
		public View getView(int position, View v, ViewGroup parent){
			ListItemViewHolder holder;
			if(v==null){
				// The view type decides the layout. A recycled view always matches, because
				// getItemViewType is consistent with inflation.
				v=host.getLayoutInflater2().inflate(getItemViewType(position)==1 ? R.layout.v6_lv_live_top_noimage : R.layout.v6_lv_live_top, parent,false);
				holder=new ListItemViewHolder(this, v);
			}else{
				holder=(ListItemViewHolder) v.getTag();
			}
			Station item=(Station) getItem(position);
			if(item!=null){
				holder.bindData(item);
			}
			return v;
		}
		@Override
		public void onItemClick(AdapterView<?> parent,View view,int position,long id){
			Station item=(Station)getItem(position);
			if(item!=null && callback!=null){
				// Local stations open as type 1 in the local area. Region stations open as type 2
				// only for area-free users. Other users can still open the ones that are local,
				// and anything else shows the premium guide.
				if(callback.isLive()){
					host.getActivity().dispatchPlay(1, item.stationId, page.local_area.id,true);
					host.getActivity().showImageDialog(item.stationId, "image_before_simul_play");
				}else{
					if(host.getController().getLoginState().isAccountValid()){
						RegionGroup region=callback.getCurrentProgram().get(page_idx);
						host.getActivity().dispatchPlay(2, item.stationId, region.id,true);
						host.getActivity().showImageDialog(item.stationId, "image_before_simul_play");
					}else{
						if(page.local_station_list.findById(item.stationId)!=null){
							host.getActivity().dispatchPlay(1, item.stationId, page.local_area.id,true);
							host.getActivity().showImageDialog(item.stationId, "image_before_simul_play");
						}else{
							host.showDialog(SchemaDialog.createDialog(host.getActivity()));
						}
					}
				}
			}
		}
	}

	static class ListItemViewHolder{
		Station station;
		final ImageView ivProgram;
		final ImageView ivStation;
		final TextViewMultilineEllipsize tvProgram;
		final TextView tvTime;
		final LiveTopListViewAdapter adapter;
		final View view;
		public ListItemViewHolder(LiveTopListViewAdapter adapter, View v){
			// The holder is stored as the view tag so getView can fetch it when the row is
			// recycled.
			v.setTag(this);
			this.view=v;
			this.adapter=adapter;
			this.ivProgram=(ImageView)view.findViewById(R.id.program_image);

			this.ivStation=(ImageView)view.findViewById(R.id.station_logo);
			this.tvProgram=(TextViewMultilineEllipsize)view.findViewById(R.id.tvProgram);
			this.tvTime=(TextView)view.findViewById(R.id.tvTime);
			{
				ViewGroup.LayoutParams lp=ivStation.getLayoutParams();
				lp.width=adapter.station_width;
				lp.height=adapter.station_height;
			}
			// ivProgram is missing from the no-image layout.
			if(ivProgram!=null){
				ViewGroup.LayoutParams lp=ivProgram.getLayoutParams();
				lp.width =adapter.program_width;
				lp.height=adapter.program_height;
				ivProgram.setLayoutParams(lp);
			}
		}
		public void bindData(Station station){
			this.station=station;
			if(adapter.callback==null)return;
			GuideParser.ProgramItem prog=null;{
				StationMap info=adapter.callback.getAdController();
				if(info!=null){
					prog=(GuideParser.ProgramItem)info.get(station.stationId);
				}
			}
			{
				final Bitmap logo=(Bitmap)adapter.host.getActivity().thumbnailCacheSmall.get(station.stationId);
				if(logo==null){
					ivStation.setImageDrawable(null);
				}else{
					ivStation.setImageBitmap(logo);
				}
			}
			String text_title="";// titleがnullの場合頭がリセットされない
			String text_time="";
			if(prog!=null){
				ProgramTime.FormattedRange time=ProgramTime.formatTimeRange(prog.startMillis, prog.endMillis, 4);
				text_time=String.format("%s%s-%s", time.label,time.startTime,time.endTime);
				text_title=prog.title;
			}
			tvProgram.setText(text_title);
			tvTime.setText(text_time);

			if(ivProgram!=null){
				// With no image the previous bitmap is left as it is. Rows of this type come from
				// the image layout, so their image is always present.
				if(prog==null || TextUtils.isEmpty(prog.imageUrl)){
				}else{
					ActCustomSchema.lifecycle.display(ivProgram, prog.imageUrl, adapter.host.getActivity().getLogoDrawable(adapter.callback.isPlaying()));
				}
			}
		}
	}
}
