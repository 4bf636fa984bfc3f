/*
 * Shows one screen from a ScreenMap passed through the arguments as a Bundle, selected by a screen
 * id. Entries without an id are joined into the body text. Entries with an id become tappable rows
 * that open the same map at that entry's id, and separators surround the rows. The header is first
 * bound with an empty title and then rebound with the screen's title if the screen is found.
 */
package jp.solvolor.Player;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.feed.Screen;
import java.util.ArrayList;

public class InfoDetailFragment extends BaseFragment implements View.OnClickListener {
    public static InfoDetailFragment newInstance(Screen.ScreenMap map, String screenId) {
        Bundle args = new Bundle();
        InfoDetailFragment f = new InfoDetailFragment();
        // The map is stored as a Bundle in the arguments and rebuilt with screenMapFromBundle in
        // onViewCreated.
        args.putBundle("map", map.toBundle());
        args.putString("id", screenId);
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
        return inflater.inflate(R.layout.info_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding with an empty title first leaves the header set up even when the screen id is
        // not in the map.
        HeaderViews.bindHeader(delegate, view, true, "", 1);
        Bundle bundle = getArguments();
        LinearLayout howToEntries = (LinearLayout) view.findViewById(R.id.Info_HowToEntries);

        final Screen.ScreenMap screenMap = Screen.screenMapFromBundle(bundle.getBundle("map"));
        Screen screen = (Screen) screenMap.get(bundle.getString("id"));

        if(screen != null) {
            HeaderViews.bindHeader(delegate, view, true, screen.title, 1);
        }

        // Without a screen or entries, no rows are added and the body text is not set.
        if(screen == null || screen.entries == null) {
            return;
        }
        StringBuilder infoText = new StringBuilder();

        int i = 0;
        for(Screen.ScreenEntry entry : (ArrayList<Screen.ScreenEntry>) screen.entries) {
            // Entries with an empty or null id become body lines joined by newlines, so titles "A"
            // and "B" give "A\nB".
            if(TextUtils.isEmpty(entry.id)) {
                if(infoText.length() > 0) {
                    infoText.append("\n");
                }
                infoText.append(entry.title);
                continue;
            }

            // i counts only linked rows. A separator is inflated before the first row and after
            // each row, so n rows get n + 1 separators, and none are added when there are no rows.
            if(i == 0) {
                delegate.getLayoutInflater2().inflate(R.layout.info_detail_entry, howToEntries, true);
            }
            // The id is copied into a final local so the click listener can capture it.
            final String id = entry.id;

            View entryView = delegate.getLayoutInflater2().inflate(R.layout.info_detail_item, howToEntries, false);
            entryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(delegate.getActivity() == null) {
                        return;
                    }
                    // The same map is reopened at the tapped entry's id.
                    delegate.getActivity().openHowtoImages(screenMap, id);
                }
            });
            ((TextView)entryView.findViewById(R.id.ItemLabel)).setText(entry.title);
            howToEntries.addView(entryView);
            delegate.getLayoutInflater2().inflate(R.layout.info_detail_entry, howToEntries, true);

            i++;
        }

        ((TextView)view.findViewById(R.id.InfoDetail_Body)).setText(infoText);
    }

    public void onClick(View v) {
        int id = v.getId();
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
        View v = getView();
        if (v != null) {
            HeaderViews.clearClickListeners(v);
        }
        super.onDestroyView();
    }
}
