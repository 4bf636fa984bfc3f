/*
 * Builds pager pages that each list broadcast stations with their current program, and routes a
 * tap on a row to live playback or a premium guide. The hosting fragment must implement Callback,
 * which supplies program info, the region list, the colour theme and per-page scroll positions.
 * PageProgramList chooses the stations for a page: the local area's list in local mode, otherwise
 * region page_idx filtered to area-free or local stations. It then attaches a
 * LiveTopListViewAdapter. Each row is bound by a ListItemViewHolder, using one of two layouts
 * depending on whether the current program has an image.
 */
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

import jp.solvolor.LibBase.SolvolorArea;
import jp.solvolor.LibBase.SolvolorProgram;
import jp.solvolor.LibBase.SolvolorRegion;
import jp.solvolor.LibBase.SolvolorStation;
import jp.solvolor.LibBase.SolvolorTime;
import jp.solvolor.LibUtil.UIUtil;
import jp.solvolor.Player.loader.CurrentProgramInfo;
import jp.solvolor.Player.view.PagerAdapterBase;
import jp.solvolor.Player.view.TextViewMultilineEllipsize;

public class V6PageAreaFree {

	/**
	 * Pages and adapters get this by casting env.fragment. Scroll positions are stored by the
	 * fragment keyed by page index, so they survive page destruction.
	 */
	public interface Callback{
		boolean 			AreaFreePage_isLocal();
		CurrentProgramInfo 	AreaFreePage_getProgramInfo();
		SolvolorRegion.List	AreaFreePage_getRegionList();
		boolean 			AreaFreePage_is_blue();
		ScrollPos 			AreaFreePage_loadScrollPos(int page_idx);
		void 				AreaFreePage_saveScrollPos(int page_idx,int scroll_pos,int scroll_offset);
	}

	public static class PageProgramList extends PagerAdapterBase.PageViewHolder{
		final Callback callback;
		final SolvolorArea local_area;
		final SolvolorStation.List local_station_list;
		public PageProgramList(SolvolorFragmentEnv env, View view){
			super(env, view);
			tvError=(TextView)view.findViewById(R.id.tvError);
			listView=(ListView)view.findViewById(R.id.listView);
			// A null fragment gives a null callback, which onPageCreate and saveScrollPos check
			// for.
			callback=(Callback)env.fragment;
			local_area=env.getSolvolor().getLocalArea();
			local_station_list=env.getSolvolor().getStationList(local_area.id);
			UIUtil.setBackground(listView, new ColorDrawable(V6Styler.color_other_border_blue));
		}

		int page_idx;

		@Override
		protected void onPageCreate(int page_idx, View page){
			this.page_idx=page_idx;
			// Without a callback the page keeps its inflated state and no list is populated.
			if(callback==null)return;

			SolvolorStation.List station_list;
			if(callback.AreaFreePage_isLocal()){
				station_list=local_station_list;
			}else{
				// The page index doubles as the index into the region list, so pages follow region
				// order.
				SolvolorRegion region=callback.AreaFreePage_getRegionList().get(page_idx);
				station_list=new SolvolorStation.List();
				for(SolvolorStation station:region.station_list){
					// Example: a region with A (area-free), B (not area-free but also in the local
					// area) and C (neither) lists A and B.
					if(station.areafree || env.getSolvolor().findLocalStation(station.id)!=null){
						station_list.add(station);
					}
				}
			}

			adapter=new LiveTopListViewAdapter(env, this, page_idx, station_list);
			tvError.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			listView.setOnItemClickListener(adapter);

			{
				View footer_view=new View(env.act());
				// -1 is MATCH_PARENT; the blank footer adds 63.5dp of space after the last row.
				footer_view.setLayoutParams(new AbsListView.LayoutParams(-1, env.dp2px_int(V6Styler.float_footer_height_dp)));
				footer_view.setBackgroundColor(V6Styler.color_other_bg_blue);
				listView.addFooterView(footer_view);
			}

			// The footer is added before setAdapter, which older ListView versions require.
			listView.setAdapter(adapter);
			ScrollPos sp = callback.AreaFreePage_loadScrollPos(page_idx);
			// Restores the first visible row and its pixel offset. loadScrollPos must return a
			// non-null ScrollPos.
			listView.setSelectionFromTop(sp.pos, sp.y);
		}

		@Override
		protected void onPageDestroy(int page_idx, View page){
			// Saved while the list is still attached, so the position reflects the last scroll.
			saveScrollPos();
			listView.setOnItemClickListener(null);
			env.fragment.removeViewFromParent(listView);
		}

		final TextView tvError;
		final ListView listView;
		LiveTopListViewAdapter adapter;


		public void updateCurrentProgram(){
			adapter.notifyDataSetChanged();
		}

		public void saveScrollPos(){
			try{
				int scroll_pos=listView.getFirstVisiblePosition();
				View v = listView.getChildAt(0);
				// The offset of the first visible row is measured from the top padding and is
				// negative when the row is partly scrolled off. For example, top -30 with padding
				// 0 saves -30, which setSelectionFromTop restores.
				int scroll_offset = v == null ? 0 : v.getTop() - listView.getPaddingTop();

				if(callback!=null){
					callback.AreaFreePage_saveScrollPos(page_idx, scroll_pos, scroll_offset);
				}
			}catch(Throwable e){
			}
		}
	}

	/**
	 * The first visible adapter position and that row's pixel offset from the list's top.
	 */
	public static class ScrollPos{
		public int pos;
		public int y;
	}

	static class LiveTopListViewAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
		/**
		 * The adapter keeps its own copy of the stations, so later changes to the caller's list do
		 * not reach it.
		 */
		final SolvolorStation.List station_list=new SolvolorStation.List();
		final SolvolorFragmentEnv env;
		final int page_idx;
		final PageProgramList page;
		final LayoutInflater inflater;
		public LiveTopListViewAdapter(SolvolorFragmentEnv env, PageProgramList page, int page_idx, SolvolorStation.List station_list){
			this.env=env;
			this.page_idx=page_idx;
			this.page=page;
			this.station_list.addAll(station_list);
			this.inflater=env.act().getLayoutInflater();
			this.callback=(Callback)env.fragment;

			// The program image is 40.25% of the screen width at a 16:10 ratio, both rounded. At a
			// width of 1080: 434.7+0.5 gives 435, and 435/1.6+0.5 = 272.375 gives 272.
			this.program_width =(int)(env.metrics.widthPixels*0.4025f+0.5f);
			this.program_height=(int)(program_width/1.6f+0.5f);
			this.station_height=env.dp2px_int(25);
			// The station logo is 25dp high, with its width at a 172:40 ratio. At a height of
			// 50px: 50*172/40+0.5 = 215.5, which gives 215.
			this.station_width =(int)(station_height*172/40f+0.5f);
		}
		final Callback callback;

		final int program_width;
		final int program_height;
		final int station_height;
		final int station_width;

		@Override
		public int getViewTypeCount(){
			// Two row layouts, matching the types 0 and 1 returned by getItemViewType.
			return 2;
		}
		// getItemViewTypeとgetViewTypeCountの2つをoverrideする事で、Adapterの行タイプが切り替え可能

		@Override
		public int getCount(){
			return station_list.size();
		}
		@Override
		public Object getItem(int position){
			// Positions outside the stations, such as the footer's, return null; getView and
			// onItemClick skip null items.
			return position>=0 && position<station_list.size() ? station_list.get(position) : null;
		}
		@Override
		public long getItemId(int position){
			return 0;
		}

		@Override
		public int getItemViewType(int position){
			SolvolorStation station=(SolvolorStation)getItem(position);
			if(station!=null){
				SolvolorProgram.Item cur_prog=null;
				CurrentProgramInfo info=callback.AreaFreePage_getProgramInfo();
				if(info!=null){
					cur_prog=info.get(station.id);
				}

				// Type 1 (no-image layout) is used when the station has no current program or the
				// program's image URL is empty. A null item falls through to type 0.
				if(cur_prog==null || TextUtils.isEmpty(cur_prog.img)){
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
				// The layout is chosen only when inflating. ListView recycles views per view type,
				// so a reused view already has the matching layout, and its holder is found
				// through the tag set by ListItemViewHolder.
				v=env.getLayoutInflater().inflate(getItemViewType(position)==1 ? R.layout.v6_lv_live_top_noimage : R.layout.v6_lv_live_top, parent,false);
				holder=new ListItemViewHolder(this, v);
			}else{
				holder=(ListItemViewHolder) v.getTag();
			}
			SolvolorStation item=(SolvolorStation) getItem(position);
			if(item!=null){
				holder.bindData(item);
			}
			return v;
		}
		@Override
		public void onItemClick(AdapterView<?> parent,View view,int position,long id){
			SolvolorStation item=(SolvolorStation)getItem(position);
			if(item!=null && callback!=null){
				if(callback.AreaFreePage_isLocal()){
					env.act().openLiveDetail(1, item.id, page.local_area.id,true);
					env.act().showCampaignDialog(item.id, "image_before_simul_play");
				}else{
					if(env.getSolvolor().getLoginState().isAreaFree()){
						SolvolorRegion region=callback.AreaFreePage_getRegionList().get(page_idx);
						env.act().openLiveDetail(2, item.id, region.id,true);
						env.act().showCampaignDialog(item.id, "image_before_simul_play");
					}else{
						if(page.local_station_list.findStation(item.id)!=null){
							env.act().openLiveDetail(1, item.id, page.local_area.id,true);
							env.act().showCampaignDialog(item.id, "image_before_simul_play");
						}else{
							env.show_dialog(DlgPremiumGuide.create(env.act()));
						}
					}
				}
			}
		}
	}

	static class ListItemViewHolder{
		SolvolorStation station;
		final ImageView ivProgram;
		final ImageView ivStation;
		final TextViewMultilineEllipsize tvProgram;
		final TextView tvTime;
		final LiveTopListViewAdapter adapter;
		final View view;
		public ListItemViewHolder(LiveTopListViewAdapter adapter, View v){
			// Stored as the tag so getView can get the holder back when the row is recycled.
			v.setTag(this);
			this.view=v;
			this.adapter=adapter;
			this.ivProgram=(ImageView)view.findViewById(R.id.ivProgram);

			this.ivStation=(ImageView)view.findViewById(R.id.ivStation);
			this.tvProgram=(TextViewMultilineEllipsize)view.findViewById(R.id.tvProgram);
			this.tvTime=(TextView)view.findViewById(R.id.tvTime);
			{
				ViewGroup.LayoutParams lp=ivStation.getLayoutParams();
				lp.width=adapter.station_width;
				lp.height=adapter.station_height;
			}
			// The program image view may be absent from the row layout, so it is sized and bound
			// only when found.
			if(ivProgram!=null){
				ViewGroup.LayoutParams lp=ivProgram.getLayoutParams();
				lp.width =adapter.program_width;
				lp.height=adapter.program_height;
				ivProgram.setLayoutParams(lp);
			}
		}
		public void bindData(SolvolorStation station){
			this.station=station;
			if(adapter.callback==null)return;
			SolvolorProgram.Item prog=null;{
				CurrentProgramInfo info=adapter.callback.AreaFreePage_getProgramInfo();
				if(info!=null){
					prog=info.get(station.id);
				}
			}
			{
				// Logos are looked up by station id, and a missing logo clears the view so a
				// recycled row does not keep the previous station's logo.
				final Bitmap logo=adapter.env.act().station_logo_1.get(station.id);
				if(logo==null){
					ivStation.setImageDrawable(null);
				}else{
					ivStation.setImageBitmap(logo);
				}
			}
			String text_title="";// titleがnullの場合頭がリセットされない
			String text_time="";
			// Without a current program, the title and time are set to empty strings, which clears
			// text left from a recycled row.
			if(prog!=null){
				SolvolorTime.TimeRangeString time=SolvolorTime.formatTimeRange(prog.time_start, prog.time_end, 4);
				text_time=String.format("%s%s-%s", time.date,time.timeStart,time.timeEnd);
				text_title=prog.title;
			}
			tvProgram.setText(text_title);
			tvTime.setText(text_time);

			if(ivProgram!=null){
				if(prog==null || TextUtils.isEmpty(prog.img)){
				}else{
					// The program image is loaded asynchronously by URL, with a fallback drawable
					// chosen by the blue or pink theme.
					ActCustomSchema.image_downloader.bindImageView(ivProgram, prog.img, adapter.env.act().getProgramFallbackDrawable(adapter.callback.AreaFreePage_is_blue()));
				}
			}
		}
	}
}
