/*
 * Shows the images listed by one Screen in a swipeable pager, with a page indicator and a close
 * button. The arguments carry a serialized screen map and an id, and onViewCreated uses them to
 * look up the Screen and add one page per image URL. Each ImagePage asks the shared lifecycle to
 * display its URL sized to the display, and clears the image when it is unbound. While the
 * fragment is resumed, a listener registered with the same lifecycle redraws the pager's
 * ImageViews whenever an image finishes loading. onDestroyView undoes the click listeners and the
 * adapter, then sweeps the lifecycle cache.
 */
package jp.solvolor.Player;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import app.feed.ImageDownloader;
import app.feed.Screen;
import jp.solvolor.LibUtil.ViewUpdater;

import java.util.ArrayList;

import jp.solvolor.Player.view.PageIndicatorHowto;
import jp.solvolor.Player.view.PagerAdapterBase;

/**
 * ビットマップを貼り付けるだけのフラグメント。
 */
public class V6FragmentHowtoImages extends BaseFragment implements View.OnClickListener {
	/**
	 * The map is stored as a Bundle so the fragment can rebuild it from its arguments after
	 * recreation; the id selects which Screen to show.
	 */
	public static V6FragmentHowtoImages newInstance(
			final Screen.ScreenMap screenMap, final String id ){
		final Bundle args = new Bundle();
		final V6FragmentHowtoImages frag = new V6FragmentHowtoImages();
		args.putBundle("map", screenMap.toBundle() );
		args.putString("id",id);
		frag.setArguments(args);
		return frag;
	}

	ViewPager pager;
	PageIndicatorHowto indicator;
	ImagePagerAdapter adapter;
	ArrayList<String> imageUrls;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(LayoutIds.fragmentHowtoImages, container, false);
	}


	/**
	 * Clearing the drawable drops the page's reference to its bitmap; the id is used only for
	 * logging.
	 */
	void resetImageView(final int id, final ImageView imageView) {
		log.d("resetImageView %s", id );
		imageView.setImageDrawable(null);
	}

	@Override
	public void onDestroyView() {
		final View v = getView();
		if (v != null) {

			// Uses the same clickIds as onViewCreated, so exactly the listeners that were set are
			// cleared.
			for (int id : clickIds) {
				final View b = v.findViewById(id);
				if (b != null) b.setOnClickListener(null);
			}
			if (pager != null) pager.setAdapter(null);

			// Sweeps the shared image cache, passing the current time minus one millisecond.
			ActCustomSchema.lifecycle.sweepCache(System.currentTimeMillis()-1);
		}
		super.onDestroyView();
	}

	/**
	 * Shared by onViewCreated and onDestroyView so that attaching and detaching listeners always
	 * cover the same views.
	 */
	final static int clickIds[] = {
			ViewIds.btnClose
	};


	@Override
	public void onViewCreated(final View v, final Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		
		if (delegate.getActivity()==null){
			return;
		}

		pager = (ViewPager) v.findViewById(ViewIds.pager);
		indicator = (PageIndicatorHowto) v.findViewById(ViewIds.pageIndicator);

		final Bundle args = getArguments();
		final Screen.ScreenMap screenMap = Screen.screenMapFromBundle(args.getBundle("map"));
		final String id = args.getString("id");
		final Screen screen = (Screen) screenMap.get(id);
		// If the id is not in the map, no adapter is set and imageUrls stays null; the close
		// button is still wired.
		if (screen != null){
			adapter = new ImagePagerAdapter(delegate);
			imageUrls = screen.imageUrls;
			for (String url : imageUrls) {
				adapter.addPage(url, LayoutIds.pageHowtoImage, ImagePage.class);
			}
			// The indicator starts on page 0 and is updated on every selection; with three URLs,
			// swiping to the second page calls setPages(1, 3).
			indicator.setPages(0,imageUrls.size());
			pager.setAdapter(adapter);

			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageSelected(int position) {
					indicator.setPages(position, imageUrls.size());
				}
			});
		}

		for (int id2 : clickIds) {
			final View b = v.findViewById(id2);
			if (b != null) b.setOnClickListener(this);
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle iceBox) {
		super.onSaveInstanceState(iceBox);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onClick(final View view) {
		final ActCustomSchema act = delegate.getActivity();
		if (act==null){
			return;
		}
		if (view.getId() == ViewIds.btnClose) {
			act.popBackStack(1);
		}
	}


	// 1つの画像にこれを使用している
	public static class ImagePage extends PagerAdapterBase.PageViewHolder {
		/**
		 * The display size is read once per holder and used as the target size for every image
		 * that holder binds.
		 */
		final int screenWidth;
		final int screenHeight;

		public ImagePage(final FragmentDelegate host, final View pageView) {
			super(host, pageView);

			DisplayMetrics displayMetrics = host.appContext.getResources().getDisplayMetrics();

			screenWidth = displayMetrics.widthPixels;
			screenHeight = displayMetrics.heightPixels;
		}


		@Override
		protected void onBind(final int id, final View contentView) {

			// The holder assumes its host's owner is this fragment. The page id indexes imageUrls,
			// which matches the order in which pages were added.
			final V6FragmentHowtoImages f = (V6FragmentHowtoImages)host.owner;
			final String url = (String) f.imageUrls.get(id);
			ActCustomSchema.lifecycle.displaySized((ImageView) contentView, url, screenWidth, screenHeight, null);
		}

		@Override
		protected void onUnbind(final int id, final View contentView) {
			final V6FragmentHowtoImages f = (V6FragmentHowtoImages)host.owner;
			f.resetImageView(id, (ImageView) contentView);
		}
	}


	public static class ImagePagerAdapter extends PagerAdapterBase {
		public ImagePagerAdapter(final FragmentDelegate host) {
			super(host);
		}
	}

	// 画像の読み込みが終わったらページャー内の ImageView を更新する
	final ImageDownloader.ImageListener visibilityListener = new ImageDownloader.ImageListener() {
		@Override
		public void onImageLoaded() {
			// Skip unless resumed.
			if (!isResumed()){
				return;
			}
			// Walks every descendant view of the pager and redisplays each ImageView from its tag,
			// so an image that finishes loading after its page was bound becomes visible.
			ViewUpdater.forEachView(pager, new ViewUpdater.ViewVisitor() {
				@Override
				public void visit(View view) {
					if (view instanceof ImageView) {
						ActCustomSchema.lifecycle.displayFromTag((ImageView) view);
					}
				}
			});
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Registered only between onResume and onPause; this pairs with the isResumed check inside
		// the listener.
		ActCustomSchema.lifecycle.addListener(visibilityListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		ActCustomSchema.lifecycle.removeListener(visibilityListener);
	}

}
