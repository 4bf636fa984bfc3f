/*
 * Builds the menu screen. onViewCreated binds every id in menuButtonIds to onClick, sets up a
 * looping ViewPager of ad pages, and starts checkInformation to decide whether the information
 * badge shows. onClick dispatches by view id to activity navigation, cache edits, logout or
 * dialogs. checkInformation compares the newest item date in channel 303's detail JSON against a
 * last-shown time kept in the controller cache; the information button writes that time back and
 * rechecks. The current real pager page is kept in savedPageIndex and the instance-state bundle so
 * a recreated view reopens on the same ad page.
 */
package jp.solvolor.Player;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import java.util.AbstractCollection;

import app.obnotor.FmApi;
import app.obnotor.ProgramInfo;
import app.feed.LoadStatus;
import app.feed.LoginSession;
import jp.solvolor.Player.view.PagerAdapterBase;

public class V6FragmentMenu extends BaseFragment implements View.OnClickListener {
	/**
	 * Buttons bound in onViewCreated and unbound in onDestroyView; an id absent from the inflated
	 * layout is skipped by both loops.
	 */
	static final int[] menuButtonIds={
		R.id.btnLive,
		R.id.btnTimefree,
		R.id.btnStation,
		R.id.btnLastStation,
		R.id.btnSearch,
		R.id.btnStationSelect,
		R.id.btnMylist,
		R.id.btnEvent,
		R.id.btnHome,
		R.id.btnInformation,
		R.id.btnHowTo,
		R.id.btnBufferTime,
		R.id.btnOffTimer,
		R.id.btnHelp,
		R.id.btnOther,
		R.id.btnLogin,
		R.id.btnAreaConfig,
		R.id.btnResetPreroll,
		R.id.btnFm,
	};
	/**
	 * Real page index to restore, or -1 for none; filled from saved state in onCreate and from the
	 * pager in onDestroyView.
	 */
	int savedPageIndex=-1;
	MenuPagerAdapter pagerAdapter;
	/**
	 * Detail JSON last handled by checkInformation; an identical string skips parsing and reuses
	 * informationUpdated, and the information button sets it to null to force a reparse.
	 */
	String lastInformation;
	boolean informationUpdated;
	ImageView infoBadge;
	Button loginButton;
	ViewPager viewPager;
	/**
	 * Newest item date in milliseconds from the last successful parse; stays 0 until one is found,
	 * and the information button stores it only when positive.
	 */
	long latestInformationTime;
	
	View infoButton,ancestorView;
	
	public static V6FragmentMenu newInstance() {
		Bundle args = new Bundle();
		
		V6FragmentMenu fragment = new V6FragmentMenu();
		fragment.setArguments(args);
		return fragment;
	}
	/**
	 * Returns the stored last-shown time, but never earlier than 30 days ago, so items older than
	 * that cannot raise the badge. 1000L*60*60*24*30 is 2,592,000,000 ms, computed in long because
	 * of the 1000L. With no controller, the 30-day floor alone is returned.
	 */
	private long getLastInformationShown() {
		long now=System.currentTimeMillis();
		
		long checkFrom=now-1000L*60*60*24*30;
		if(delegate.getController()==null){
			return checkFrom;
		}
		return Math.max(delegate.getController().getCache()
				.getLong("last_information_shown", 0),checkFrom);
	}
	/**
	 * Adds getLeft/getTop of v and of each parent below ancestor, giving v's position in
	 * ancestor's coordinates. Example: a button at left 10 in a row at left 40 whose parent is
	 * ancestor yields x 50. ancestor must really enclose v, since every parent is cast to View on
	 * the way up.
	 */
	static int[] getRelativeOffset(View v,View ancestor){
		ViewParent parent=v.getParent();
		if(parent==ancestor){
			return new int[]{v.getLeft(),v.getTop()};
		}else{
			int res[]=getRelativeOffset((View)parent, ancestor);
			res[0]+=v.getLeft();
			res[1]+=v.getTop();
			return res;
		}
	}
	/**
	 * Maps the pager's large virtual position back to a real page: with 4 pages, item 1073741825
	 * gives 1073741825 % 4 = 1. Returns -1 when the pager or adapter is not set up or the adapter
	 * has no pages.
	 */
	int getCurrentPageIndex(){
		if(viewPager!=null && pagerAdapter!=null){
			int count=pagerAdapter.getRealCount();
			if(count<=0)return -1;
			return viewPager.getCurrentItem()%count;
		}
		return -1;
	}
	
	/**
	 * For loginType 1, asks for confirmation and then runs session.logout behind a progress
	 * dialog; any other login type opens LoginFragment instead.
	 */
	void logout(){
		if (delegate.getActivity() == null)return;
		final LoginSession session = delegate.getController()
				.getLoginState();
		if (session.loginType == 1) {
			AlertDialog dialog = new AlertDialog.Builder(delegate.getActivity())
					.setTitle(StringIds.logout)
					.setMessage("ログアウトしてアプリを再起動します。よろしいですか？")
					.setPositiveButton("はい", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (delegate.getActivity() == null)return;
							final ProgressDialog dlg = new ProgressDialog(
									delegate.getActivity());
							dlg.setCancelable(true);
							dlg.setCanceledOnTouchOutside(false);
							dlg.setIndeterminate(true);
							dlg.setMessage("ログアウト処理中");
							LoginSession.Cancellable task = session
									.logout(new LoginSession.LogoutCallback() {

										@Override
										public void onCancel() {
											dlg.dismiss();
											delegate.sendStatus(true, "中断されました");
										}

										@Override
										public void onError(String message) {
											dlg.dismiss();
											delegate.sendStatus(true, message);
										}

										@Override
										public void onComplete() {
											dlg.dismiss();
											if (delegate.getActivity() == null)
												return;
											delegate.markLoggedIn();
											SharedPreferences.Editor editor = delegate
													.getController()
													.getCache().edit();
											editor.remove("areafree_disclaimer_shown");
											editor.remove("suppress_login_ok_warning");
											editor.commit();
											delegate.getController()
													.loginAnonymously();
											delegate.markLoggedIn();
										}
									});
							// Cancelling the progress dialog cancels the logout task, which then
							// reports through onCancel and dismisses the dialog.
							dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									task.cancel();
								}
							});
							dlg.show();
						}
					})
					.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			delegate.showDialog(dialog);
		} else {
			delegate.getActivity().addFragment(
					LoginFragment.newInstance(1),1);
		}
		
	}
	
	void checkInformation() {
		if (delegate.getActivity() == null)return;
		
		//無条件に新着表示消す
		infoBadge.setVisibility(View.GONE);
		final LoadStatus status= delegate.getController().getChannel(303);
		// The cut-off is read here on the main thread, before the background task runs, and is
		// captured by it.
		final long lastShown=getLastInformationShown();

		new AsyncTask<Void, Void, Boolean>() {
			
			boolean checkData() {
				String json=status.getDetail();
				if (json== null){
					log.debug("check_information: no data");
					return false;
				}
				// Unchanged JSON returns the previous outcome without parsing again.
				if (json.equals(lastInformation)) {
					log.debug("check_information: not changed");
					return informationUpdated;
				}

				// On a parse failure the flag is cleared, yet the JSON is still stored below, so
				// the same unparseable text is not parsed again.
				AbstractCollection<ProgramInfo> lst = ProgramInfo.parseList(json);
				if (lst == null) {
					log.debug("check_information: parse failed.");
					informationUpdated=false;
				} else {
					long newest=0;
					for (ProgramInfo info : lst) {
						long t=info.getDateMillis();
						if(t>newest){
							newest=t;
						}
						
					}
					latestInformationTime=newest;
					// The badge is due only when the newest item is strictly newer than the
					// cut-off; an empty list leaves newest at 0, so no badge.
					informationUpdated=(lastShown<newest);
				}
				lastInformation=json;
				return informationUpdated;
			}

			@Override
			protected Boolean doInBackground(final Void... args) {
				return checkData();
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				super.onPostExecute(result);
				
				infoBadge.setVisibility(result?View.VISIBLE:View.GONE);
				if(result){
					// Places the badge 13dp right of infoButton's horizontal center and 8dp below
					// its top, in ancestorView's coordinates. Example: offset (100,200), width 80
					// and a 2x density give left 100+40+26=166 and top 216. The badge's parent
					// must use FrameLayout.LayoutParams for the cast to hold.
					int offs[]=getRelativeOffset(infoButton, ancestorView);
					FrameLayout.LayoutParams params=(FrameLayout.LayoutParams) infoBadge.getLayoutParams();
					params.leftMargin=offs[0]+infoButton.getWidth()/2+delegate.dipToPixels(13);
					params.topMargin=offs[1]+delegate.dipToPixels(8);
					infoBadge.setLayoutParams(params);
				}
			}
		}.execute();

	}
	
	static class MenuPagerAdapter extends PagerAdapterBase{
		public MenuPagerAdapter(FragmentDelegate host) {
			super(host);
		}
		
	}

	/**
	 * One ad page in the menu pager; host.owner is cast to V6FragmentMenu, so this holder is only
	 * used with this fragment.
	 */
	public static class AdPage extends PagerAdapterBase.PageViewHolder implements View.OnClickListener{
		final ImageButton adButton;
		final V6FragmentMenu menu;
		int position;
		
		public AdPage(FragmentDelegate host, View view) {
			super(host, view);
			adButton=(ImageButton) view.findViewById(R.id.btnAd);
			menu=(V6FragmentMenu) host.owner;
			adButton.setImageDrawable(new ColorDrawable(0xffff0000));
			adButton.setOnClickListener(this);
			
		}

		@Override
		protected void onBind(int position, View convertView) {
			this.position=position;
		}

		@Override
		protected void onUnbind(int position, View convertView) {
			adButton.setOnClickListener(null);
		}

		@Override
		public void onClick(View v) {
			if (host.getActivity() == null)return;
			host.getActivity().openUrl("http://player.example/rg/premium/mobile/");
		}
		
	}
	
	/**
	 * Dispatches on the tapped view's id. A NullPointerException, for example from a missing
	 * activity or controller, is caught and printed instead of propagating.
	 */
	@Override
	public void onClick(View v) {
		try {
			log.debug("onCLick %s",v.getId());
			int vid=v.getId();
			if (vid ==  R.id.btnLive) {
				delegate.getActivity().openLiveTop(null, 2, 2);
			} else if (vid ==  R.id.btnTimefree) {
				long time=0;
				delegate.getActivity().openProgramArchive(null, null, time, 2, 2);
				delegate.getActivity().showImageDialog(null, "image_when_timefree_tab_tap");
			} else if (vid ==  R.id.btnStation) {
				delegate.getActivity().openLiveFragment(null, null, 2, 2);
			} else if (vid ==  R.id.btnLastStation) {
				// Reopens the last station from the cached area and station ids, which are null if
				// never stored, at the recorder's elapsed time.
				String lastAreaId = delegate.getController()
						.getCache().getString("header_last_live_area_id", null);
				String lastStationId = delegate.getController()
						.getCache().getString("header_last_live_station_id", null);
				long lastTime = delegate.getController()
							.getRecorder().getElapsedTime();
				delegate.getActivity().openProgramDetail(lastAreaId, lastStationId, lastTime, 2, 2);
			} else if (vid ==  R.id.btnSearch) {
				delegate.getActivity().addFragment(SearchFormFragment.newInstance(true),3);
			} else if (vid ==  R.id.btnStationSelect) {
				delegate.getActivity().addFragment(V6FragmentStationSelect.newInstance(),1);
			} else if (vid ==  R.id.btnMylist) {
				delegate.getActivity().openMylist();
			} else if (vid ==  R.id.btnEvent) {
				delegate.getActivity().addFragment(EventListFragment.newInstance(),1);
			} else if (vid ==  R.id.btnHome) {
				delegate.getActivity().openLiveTop(null, 2, 2);
			} else if (vid ==  R.id.btnInformation) {
				// Marks the current information as seen by storing its newest date, then clears
				// lastInformation so checkInformation reparses; lastShown then equals newest, so
				// the badge stays hidden.
				if(latestInformationTime>0){
					delegate.getController().getCache()
					.edit()
					.putLong("last_information_shown", latestInformationTime)
					.commit();
					lastInformation=null;
					checkInformation();
				}
				delegate.getActivity().addFragment(InformationFragment.newInstance(),1);
			} else if (vid ==  R.id.btnHowTo) {
				delegate.getActivity().addFragment(HowToFragment.newInstance(),1);
			} else if (vid ==  R.id.btnBufferTime) {
				delegate.getActivity().addFragment(BufferTimeFragment.newInstance(),1);
			} else if (vid ==  R.id.btnOffTimer) {
				delegate.getActivity().addFragment(OffTimerFragment.newInstance(),1);
			} else if (vid ==  R.id.btnHelp) {
				logEvent("help");
				delegate.getActivity().openUrl("http://faq.player.example/");
			} else if (vid ==  R.id.btnOther) {
				delegate.getActivity().addFragment(OtherFragment.newInstance(),1);
			} else if (vid ==  R.id.btnLogin) {
				logout();
			} else if (vid ==  R.id.btnAreaConfig) {
				logEvent("area_config");
				
				delegate.getActivity().showDialog(AreaOptionDialog.createAreaDialog(delegate.getActivity(),new AreaOptionDialog.AreaDialogCallback() {
					
					@Override
					public void onClose() {
					}
				}));
			} else if (vid ==  R.id.btnResetPreroll) {
				delegate.getController().getCache()
						.edit()
						.putLong("preroll_next_shown", 0L).commit();
			} else if (vid ==  R.id.btnFm) {
				delegate.getActivity().addFragment(FmTunerFragment.createFragment(null, null),3);
			}
		
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the page index saved by onSaveInstanceState; onViewCreated reads the same key
		// again from its own bundle.
		if (savedInstanceState != null) {
			savedPageIndex = savedInstanceState.getInt("page_idx");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view= inflater.inflate(R.layout.fragment_menu, container, false);

		return view;
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Removes the click listeners from the header and menu buttons, then records the current page
	 * before the pager goes away, so a view rebuilt on the same instance returns to it.
	 */
	@Override
	public void onDestroyView() {
		View view=getView();
		if (view != null) {
			HeaderViews.clearClickListeners(view);
			for (int viewId : menuButtonIds) {
				View v=view.findViewById(viewId);
				if(v!=null){
					v.setOnClickListener(null);
				}
			}
		}
		int pageIdx=getCurrentPageIndex();
		if(pageIdx!=-1){
			savedPageIndex=pageIdx;
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		logEvent("menu");
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		int pageIdx = getCurrentPageIndex();
		// With no usable pager, the index recorded in onDestroyView (or -1) is saved instead.
		if(pageIdx==-1)pageIdx=savedPageIndex;
		outState.putInt("page_idx", pageIdx);
	}
	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (delegate.getActivity() == null)return;

		HeaderViews.bindHeader(delegate, view, true, "メニュー",3);
		for (int viewId:menuButtonIds){
			View v=view.findViewById(viewId);
			if(v!=null){
				v.setOnClickListener(this);
				// The FM button is shown only when FmApi reports an FM provider on this device.
				if(viewId==R.id.btnFm){
					v.setVisibility(FmApi.hasFmProvider(getContext())?View.VISIBLE:View.GONE);
				}
			}
		}

		loginButton = (Button) view.findViewById(R.id.btnLogin);
		infoBadge=(ImageView) view.findViewById(R.id.ivInformationBadge);
		viewPager=(ViewPager) view.findViewById(R.id.pager);
		
		// Screen width minus 256.25dp and 12dp; using its negative as page margin makes
		// neighbouring pages overlap by that width, and disabled child clipping lets them draw
		// outside the pager's bounds.
		int pageWidth=getResources().getDisplayMetrics().widthPixels-delegate.dipToPixels(256.25f)-delegate.dipToPixels(12);
		ancestorView=view.findViewById(R.id.menuRoot);
		infoButton=view.findViewById(R.id.btnInformation);
		viewPager.setPageMargin(-pageWidth);
		viewPager.setOffscreenPageLimit(3);
		viewPager.setClipChildren(false);
		pagerAdapter=new MenuPagerAdapter(delegate);
		pagerAdapter.infinite=true;

		int adPageCount=4;
		for(int i=0;i<adPageCount;i++){
			pagerAdapter.addPage("page"+i, R.layout.menu_ad_page, AdPage.class);
		}
		// Four ad pages were just added, so realCount is 4 here, and the modulo below cannot
		// divide by zero.
		int realCount=pagerAdapter.getRealCount();
		int pageIdx=savedPageIndex;
		// A saved bundle wins over savedPageIndex; on a fresh start with no recorded page, the
		// first page is used.
		if(savedInstanceState!=null){
			pageIdx=savedInstanceState.getInt("page_idx");
		}else if(pageIdx==-1){
			pageIdx=0;
		}
		// Integer.MAX_VALUE/2/4*4 is 1073741820, a multiple of realCount; adding pageIdx%4 (say 2)
		// gives 1073741822, which getCurrentPageIndex maps back to 2.
		viewPager.setAdapter(pagerAdapter);
		// start near the middle so the infinite pager can scroll both ways
		viewPager.setCurrentItem(Integer.MAX_VALUE/2/realCount*realCount+pageIdx%realCount);
		viewPager.setVisibility(View.GONE);
		

		checkInformation();

		// The button reads logout while the login state holds a session id, otherwise login.
		loginButton.setText(delegate.getController().getLoginState()
				.hasSessionId() ? StringIds.logout : StringIds.login);

		
		
	}
	/**
	 * Sets HeaderController.rightFadePending, then returns the result of popBackStack(3); returns
	 * false when there is no activity.
	 */
	@Override
	public boolean isAbnormalStateIgnored() {
		if(delegate.getActivity()==null)return false;
		HeaderController.rightFadePending=true;
		return delegate.getActivity().popBackStack(3);
	}
	
	
}
