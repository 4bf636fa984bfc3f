/*
 * Shows a list of program and event items parsed from an XML feed for the controller's current
 * area. Each row shows an EVENT or INFO label, the program name, the description with HTML
 * removed, optional on-air text, a cached thumbnail and a remotely loaded logo. onResume starts
 * the download on an AsyncTask, and a non-empty result replaces the list on the main thread. While
 * the fragment is resumed, image-load notifications from ActCustomSchema.lifecycle redraw the
 * rows. Tapping a row opens that item's detailUrl.
 */
package jp.solvolor.Player;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import app.feed.ImageDownloader;
import app.feed.RadioWebItem;
import app.feed.RadioWebItem.RadioWebList;
import app.feed.TextFormatter;
import app.meta.SolvolorMeta;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import jp.solvolor.LibUtil.HttpRequest;
import jp.solvolor.LibUtil.ThreadUtil;

public class EventListFragment extends BaseFragment {
    /**
     * Starts empty, so the adapter reports no rows until a fetch succeeds; after that the field is
     * replaced as a whole, not modified in place.
     */
    RadioWebList events = new RadioWebList();
    EventAdapter eventAdapter;
    ListView eventListView;

    public static EventListFragment newInstance() {
        Bundle args = new Bundle();
        EventListFragment f = new EventListFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HeaderViews.bindHeader(delegate, view, true, "番組・イベント情報", 1);

        // With no activity attached, the header is bound but the list view, adapter and click
        // handling are not set up.
        if (delegate.getActivity() == null) return;

        eventListView = (ListView) view.findViewById(R.id.EventList_ListView);
        eventAdapter = new EventAdapter();
        eventListView.setAdapter(eventAdapter);
        eventListView.setSelector(ContextCompat.getDrawable(delegate.getActivity(), R.drawable.list_selector));
        eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (delegate.getActivity() == null) return;
                // Indexes events directly by position, guarded by the current list size; a null
                // entry is ignored.
                if (position >= 0 && position < events.size()) {
                    RadioWebItem item = events.get(position);
                    if (item != null) {
                        delegate.getActivity().openUrl(item.detailUrl);
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        logEvent("event_info");
        // The listener is added here and removed in onPause, so image notifications reach the
        // adapter only while resumed.
        ActCustomSchema.lifecycle.addListener(updateListener);
        // The feed is fetched again on every resume.
        loadEvents();
    }

    @Override
    public void onPause() {
        super.onPause();
        ActCustomSchema.lifecycle.removeListener(updateListener);
    }

    final ImageDownloader.ImageListener updateListener = new ImageDownloader.ImageListener() {
        @Override
        public void onImageLoaded() {
            // Notifications that arrive while the fragment is not resumed do not redraw the rows.
            if (!isResumed()) return;
            eventAdapter.notifyDataSetChanged();
        }
    };

    void loadEvents() {
        new AsyncTask<Void, Void, RadioWebList>() {
            final AtomicBoolean cancelFlag = new AtomicBoolean();
            final HttpRequest httpRequest = new HttpRequest(30000, 10, "events", cancelFlag);

            protected RadioWebList doInBackground(Void... params) {
                // With no activity the task returns null, and onPostExecute leaves the current
                // list unchanged.
                if (delegate.getActivity() == null) return null;
                // The single-element URL array is built from configuration URL 51 and the current
                // area id.
                String[] urls = {String.format("%s/v3/radioweb/bansen/%s.xml",
                        delegate.getConfig().getUrl(51),
                        delegate.getController().getCurrentArea().id)};
                // A null file from the download yields a null result instead of a parse.
                File file = httpRequest.download(SolvolorMeta.cacheDirectory(delegate.appContext, log.getTag()), urls, null);
                if (file != null) {
                    return RadioWebItem.parseList(file, log);
                }
                return null;
            }

            protected void onPostExecute(RadioWebList result) {
                // Only a non-empty result replaces the list, so an empty or failed fetch keeps the
                // rows already shown.
                if (result != null && result.size() > 0) {
                    events = result;
                    eventAdapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        if (getView() != null) {
            HeaderViews.clearClickListeners(getView());
        }
        super.onDestroyView();
    }

    static class EventViewHolder {
        TextView typeLabel;
        TextView dateView;
        TextView bodyView;
        TextView subtitleView;
        ImageView thumbnailView;
        ImageView logoView;
    }

    class EventAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return events.size();
        }

        /**
         * The click listener reads events by position itself, so these two methods return fixed
         * values.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // With no activity the recycled view is returned unchanged and no row is bound.
            if (delegate.getActivity() == null) return convertView;

            EventViewHolder holder;
            // A new row is inflated once and its child views are cached in a holder stored as the
            // view tag; recycled rows reuse the holder instead of looking the views up again.
            if (convertView == null) {
                convertView = delegate.getLayoutInflater2().inflate(R.layout.event_list_item, parent, false);
                holder = new EventViewHolder();
                convertView.setTag(holder);
                holder.typeLabel = (TextView) convertView.findViewById(R.id.EventListItem_TypeLabel);
                holder.dateView = (TextView) convertView.findViewById(R.id.TitleText);
                holder.bodyView = (TextView) convertView.findViewById(R.id.EventListItem_BodyText);
                holder.subtitleView = (TextView) convertView.findViewById(R.id.EventListItem_SubtitleText);
                holder.thumbnailView = (ImageView) convertView.findViewById(R.id.EventListItem_ProgramImage);
                holder.logoView = (ImageView) convertView.findViewById(R.id.MainImage);
            } else {
                holder = (EventViewHolder) convertView.getTag();
            }

            RadioWebItem item = events.get(position);

            // Only the type "event" gets the EVENT label; any other type, including null, gets
            // INFO.
            if ("event".equals(item.type)) {
                holder.typeLabel.setText("EVENT");
                ThreadUtil.setBackgroundCompat(holder.typeLabel, ContextCompat.getDrawable(delegate.getActivity(), R.drawable.label_event));
            } else {
                holder.typeLabel.setText("INFO");
                ThreadUtil.setBackgroundCompat(holder.typeLabel, ContextCompat.getDrawable(delegate.getActivity(), R.drawable.label_info));
            }

            // The program name goes into the TitleText view held as dateView.
            holder.dateView.setText(TextFormatter.formatText(item.programName, false));

            // strip html for body
            String body = HtmlCompat.fromHtml(item.description, HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
            // Runs of whitespace left after HTML removal become single spaces, so "a\n\n b"
            // becomes "a b".
            body = body.replaceAll("\\s+", " ");
            holder.bodyView.setText(TextFormatter.formatText(body, false));

            // Visibility is set in both branches because a recycled row may have been hidden for
            // an earlier item.
            if (TextUtils.isEmpty(item.onair)) {
                holder.subtitleView.setVisibility(View.GONE);
            } else {
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setText(item.onair);
            }

            // thumbnail
            Bitmap cached = (Bitmap) delegate.getActivity().thumbnailCacheSmall.get(item.stationId);
            // The image is cleared when no cached bitmap exists, so a recycled row does not keep
            // another station's thumbnail.
            if (cached == null) {
                holder.thumbnailView.setImageDrawable(null);
            } else {
                holder.thumbnailView.setImageBitmap(cached);
            }

            // The logo is handed to the lifecycle loader by URL; its load notification triggers
            // the listener above.
            ActCustomSchema.lifecycle.display(holder.logoView, item.imageUrl,null);
            return convertView;
        }
    }
}
