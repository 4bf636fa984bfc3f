/*
 * Serves ViewPager pages registered through addPage as entries in parallel title, layout and
 * holder-class lists. instantiateItem inflates the page's layout, builds its holder by reflection,
 * stores the holder under the adapter position and binds it. destroyItem removes the view, marks
 * the holder destroyed and unbinds it. In infinite mode the count is Integer.MAX_VALUE, and every
 * position is mapped to a page with position % getRealCount.
 */
package jp.solvolor.Player.view;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.solvolor.Player.FragmentDelegate;

import jp.solvolor.LibUtil.Logger;

public abstract class PagerAdapterBase extends PagerAdapter {

    /**
     * Subclasses need a public (FragmentDelegate, View) constructor, because instantiateItem looks
     * it up with getConstructor; the page view is passed in but not stored here.
     */
    public static abstract class PageViewHolder {

        public final AtomicBoolean destroyed = new AtomicBoolean(false);
        public final FragmentDelegate host;

        public PageViewHolder(FragmentDelegate host, View pageView) {
            this.host = host;
        }

        /**
         * Lets work tied to a page check whether the page was removed or the host activity is
         * gone.
         */
        public boolean isDestroyed() {
            return destroyed.get() || host.isActivityGone();
        }

        protected abstract void onBind(int i, View view);

        protected abstract void onUnbind(int i, View view);
    }

    public static final Logger LOGGER = new Logger("PageAdapter");
    /**
     * These three lists are filled together by addPage, so one index names the same page in each.
     */
    protected final ArrayList titles = new ArrayList<>();
    protected final ArrayList layoutIds = new ArrayList<>();
    protected final ArrayList holderClasses = new ArrayList<>();
    /**
     * Keyed by adapter position, not page index, so in infinite mode the keys can be far above
     * getRealCount.
     */
    protected final SparseArray<PageViewHolder> holders = new SparseArray<>();
    /**
     * With 3 pages and infinite set, position 7 shows page 7 % 3 = 1.
     */
    public boolean infinite = false;
    public final FragmentDelegate host;
    public final LayoutInflater inflater;

    public PagerAdapterBase(FragmentDelegate host) {
        this.host = host;
        inflater = host.getActivity().getLayoutInflater();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        try {
            PageViewHolder holder = (PageViewHolder) holders.get(position);
            holders.remove(position);
            if (holder != null) {
                // Marked destroyed before onUnbind, so checks made during unbinding already see
                // the page as gone.
                holder.destroyed.set(true);
                holder.onUnbind(position % getRealCount(), view);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return infinite ? Integer.MAX_VALUE : titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return (CharSequence) titles.get(position % getRealCount());
    }

    @Override
    public Object instantiateItem(ViewGroup pager, int position) {
        // Inflated without attaching to the pager, then added at index 0 explicitly.
        View view = inflater.inflate(((Integer) layoutIds.get(position % getRealCount())).intValue(), pager, false);
        pager.addView(view, 0);
        try {
            // Any failure here, including one thrown by onBind, is printed, and the view is still
            // returned.
            PageViewHolder holder = ((Class<? extends PageViewHolder>) holderClasses.get(position % getRealCount()))
                    .getConstructor(FragmentDelegate.class, View.class)
                    .newInstance(host, view);
            // Stored before onBind, so a holder whose onBind throws is still unbound in
            // destroyItem.
            holders.put(position, holder);
            holder.onBind(position % getRealCount(), view);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object handed to the pager is the page view itself.
        return view == object;
    }

    public int addPage(CharSequence title, int layoutId, Class holderClass) {
        // The returned index names this page in all three lists.
        int index = titles.size();
        titles.add(title);
        layoutIds.add(Integer.valueOf(layoutId));
        holderClasses.add(holderClass);
        return index;
    }

    public int getRealCount() {
        return titles.size();
    }
}
