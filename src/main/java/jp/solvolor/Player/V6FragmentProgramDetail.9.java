package jp.solvolor.Player;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import java.io.File;
import jp.galdenia.view.TimeSeekBar;
import jp.solvolor.LibClient.DataUtil;
import jp.solvolor.LibClient.SolvolorFeed;
import jp.solvolor.LibClient.RadioWeb;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.LibUtil.UIUtil;

public class V6FragmentProgramDetail extends SolvolorFragmentBase
        implements View.OnClickListener, TimeSeekBar.OnSeekBarChangeListener {
    // メインのタイトルなどがある領域
    View panelProgramInfo;
    // アニメーション前のコンテンツ領域の高さ
    int flDetailContent_height;
    boolean is_blue;
    V6FeedLoader.FeedState feed_state;
    EventsAdapter events_adapter;
    ListView lvEvents;
    final RadioWeb.List events_list;
    View flDetailContent;

    class FeedTaskEvent extends V6FeedLoader.FeedTask {
        @NonNull
        @Override
        public V6FeedLoader.FeedTask clone() {
            // The copy keeps this subclass, so its parse and postBackground stay in use, and
            // copyFrom carries over the task settings.
            V6FeedLoader.FeedTask task = new FeedTaskEvent();
            task.copyFrom(this);
            return task;
        }

        FeedTaskEvent() {
            // After a good load the event list is fetched again after 300000 ms (five minutes), or
            // after 120000 ms (two minutes) on failure.
            wait_after_ok = 300000L;
            wait_after_ng = 120000L;
        }

        @Override
        public Object parse(@NonNull File file) {
            return RadioWeb.parseList(file, log);
        }

        @Override
        public void postBackground(V6FeedLoader.FeedState fs, Object result) {
            feed_state = fs;
            // The emptiness check must come before clear(); the detail menu is rebuilt only when
            // the list goes from empty to non-empty, not on every refresh.
            boolean is_empty = events_list.isEmpty();
            events_list.clear();
            // The whole list is replaced on each load, so entries missing from the new feed are
            // dropped.
            events_list.addAll((RadioWeb.List) result);
            events_adapter.notifyDataSetChanged();
            if (is_empty && !events_list.isEmpty()) updateDetailMenu();
        }
    }

    class FeedTaskCM extends V6FeedLoader.FeedTask {
        FeedTaskCM() {
            // The banner feed is polled every 11 seconds whether the last load worked or not.
            wait_after_ok = 1000 * 11L;
            wait_after_ng = 1000 * 11L;
        }

        @NonNull
        @Override
        public V6FeedLoader.FeedTask clone() {
            V6FeedLoader.FeedTask task = new FeedTaskCM();
            task.copyFrom(this);
            return task;
        }

        @Override
        public Object parse(@NonNull File file) throws Throwable {
            return SolvolorFeed.parseRoot(
                    TextUtil.xml_document(file)
                    , file.lastModified()
                    , log);
        }

        @Override
        public void postBackground(V6FeedLoader.FeedState fs, Object result) {
            banner_update((SolvolorFeed.List) result);
            feed_state = fs;
        }
    }



    ///////////////////////////////////////////////////////////////////////////////

    static class EventsViewHolder {
        final TextView tvType;
        final TextView tvTitle;
        final TextView tvDesc;
        final TextView tvOnAir;
        final ImageView ivStation;
        final ImageView ivImage;

        EventsViewHolder(@NonNull View convertView) {
            tvType = convertView.findViewById(R.id.tvType);
            tvTitle = convertView.findViewById(R.id.tvTitle);
            tvDesc = convertView.findViewById(R.id.tvDesc);
            tvOnAir = convertView.findViewById(R.id.tvOnAir);
            ivStation = convertView.findViewById(R.id.ivStation);
            ivImage = convertView.findViewById(R.id.ivImage);
            convertView.setTag(this);
        }

        public void bindData(@NonNull SolvolorFragmentEnv env, @NonNull RadioWeb data, boolean is_blue) {
            // 種別
            if ("event".equals(data.type)) {
                tvType.setText("EVENT");
                UIUtil.setBackground(tvType, ContextCompat.getDrawable(env.act(), R.drawable.events_event_bg));
            } else {
                tvType.setText("INFO");
                UIUtil.setBackground(tvType, ContextCompat.getDrawable(env.act(), is_blue ? R.drawable.events_info_bg_blue : R.drawable.events_info_bg_pink));
            }
            // タイトル
            tvTitle.setText(DataUtil.font_taisaku(data.title, false));
            // 本文
            Spanned s = HtmlCompat.fromHtml(data.description, HtmlCompat.FROM_HTML_MODE_LEGACY);
            // Any run of whitespace left after stripping the HTML, line breaks included, becomes
            // one space, so the text reads as a single line.
            String desc = s.toString().replaceAll("\\s+", " ");
            tvDesc.setText(DataUtil.font_taisaku(desc, false));
            // 放送時間
            if (TextUtils.isEmpty(data.onair)) {
                tvOnAir.setVisibility(View.GONE);
            } else {
                tvOnAir.setVisibility(View.VISIBLE);
                tvOnAir.setText(data.onair);
            }
            // 局Icon
            Bitmap station_logo = env.act().station_logo_1.get(data.station_id);
            // A station with no cached logo clears the icon, so a recycled row never shows another
            // station's logo.
            if (station_logo == null) {
                ivStation.setImageDrawable(null);
            } else {
                ivStation.setImageBitmap(station_logo);
            }
            // 番組関連画像
            ActCustomSchema.image_downloader.bindImageView(ivImage, data.image_url, null);
        }
    }

    class EventsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        @Override
        public int getCount() {
            return events_list.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions outside the list give null instead of throwing, and onItemClick ignores a
            // null item.
            if (position < 0 || position >= events_list.size()) return null;
            return events_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row has ID 0, so the list cannot tell items apart by ID.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            RadioWeb item = (RadioWeb) getItem(position);
            // A recycled row already holds its EventsViewHolder as its tag, set by the holder's
            // constructor, so the views are not looked up again.
            if (convertView != null) {
                EventsViewHolder holder = (EventsViewHolder) convertView.getTag();
                holder.bindData(env, item, is_blue);
            } else {
                convertView = env.getLayoutInflater().inflate(R.layout.v6_lv_events, parent, false);
                new EventsViewHolder(convertView).bindData(env, item, is_blue);
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
            RadioWeb item = (RadioWeb) getItem(position);
            if (item != null) env.act().open_browser(item.detail_url);
        }
    }

    // 番組詳細の展開と収縮のアニメ表示
    class DetailContentAnimation extends Animation {
        final boolean is_reverse;
        /**
         * The layout params are read once when the animation is built, so flDetailContent must
         * already be laid out in a LinearLayout; each frame then changes only their height.
         */
        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) flDetailContent.getLayoutParams();

        DetailContentAnimation(boolean is_reverse) {
            this.is_reverse = is_reverse;

            this.setDuration(333);
            this.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Only the collapsing run hides the panels and resets the list scroll, so the
                    // next expand starts from the top; after expanding the views are left as they
                    // are.
                    if (DetailContentAnimation.this.is_reverse) {
                        // A failure hiding one view is swallowed so the other view is still hidden
                        // and the scroll is still reset.
                        try {
                            panelProgramInfo.setVisibility(View.GONE);
                        } catch (Throwable ignored) {
                        }
                        try {
                            lvEvents.setVisibility(View.GONE);
                        } catch (Throwable ignored) {
                        }
                        resetEventsScrollPosition();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        @Override
        protected void applyTransformation(float t, Transformation transformation) {
            // Height grows from 0 to flDetailContent_height, or shrinks the other way when
            // reversed; the +0.5f rounds to the nearest pixel. Example: height 600 at t=0.25 gives
            // 150 expanding and 450 collapsing.
            lp.height = (int) (flDetailContent_height * (is_reverse ? 1.0f - t : t) + 0.5f);
            flDetailContent.setLayoutParams(lp);
            flDetailContent.requestLayout();
        }
    }

}
