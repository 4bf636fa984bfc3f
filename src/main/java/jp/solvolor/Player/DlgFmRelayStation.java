/*
 * Builds a bottom-anchored dialog for choosing an FM frequency. It shows a spinner of broadcasters
 * and, for the chosen one, a button for its master entry followed by one button per relay. Data
 * comes from SolvolorFmApi.loadFrequencyMap, and each spinner selection calls selectStation, which
 * rebuilds the buttons and buttonList. A button click updates currentFrequency, recolours all
 * buttons through showSelected and reports the station to Callback. When no station is passed,
 * every broadcaster with an FM frequency is listed after a prompt row.
 */
package jp.solvolor.Player;

import android.app.Dialog;
import android.graphics.Color;
import android.location.Location;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Comparator;

import jp.solvolor.LibBase.SolvolorFmApi;
import jp.solvolor.LibBase.SolvolorFmStationFrequency;
import jp.solvolor.LibBase.SolvolorStation;

/**
 * FM の中継局を選択する
 */
public class DlgFmRelayStation {


    public interface Callback {
        void onSelected(SolvolorFmStationFrequency.Base station);
    }

    /**
     * Returns the dialog without showing it. selected_frequency is compared with freq_fm to
     * highlight matching buttons. callback is invoked without a null check, so it must be
     * non-null.
     */
    public static Dialog create(ActCustomSchema activity, SolvolorStation station, Location location, int selected_frequency, Callback callback) {
        return new DlgFmRelayStation(activity, station, location, selected_frequency, callback).dialog;
    }

    private final ActCustomSchema activity;
    private final ArrayList<SolvolorFmStationFrequency.Master> stationList = new ArrayList<>();
    private final ArrayList<Button> buttonList = new ArrayList<>();
    private final Button btnMaster;
    private final LinearLayout llRelay;
    /**
     * A single array handed to every updateDistance call, reused rather than allocated for each
     * relay.
     */
    private final float[] distanceWorkArea = new float[3];
    private final Location location;
    private int currentFrequency;
    private final boolean hasPromptRow;
    final View btnClose;

    final Dialog dialog;
    final Callback callback;

    private DlgFmRelayStation(ActCustomSchema activity, SolvolorStation station, Location location, int selected_frequency, Callback callback) {
        this.activity = activity;
        this.location = location;
        this.callback = callback;
        this.currentFrequency = selected_frequency;
        this.hasPromptRow = station == null;

        View view = activity.getLayoutInflater().inflate(R.layout.dlg_relay_select, null, false);
        Spinner spStation = (Spinner)view.findViewById(R.id.spStation);
        btnMaster = (Button)view.findViewById(R.id.btnMaster);
        llRelay = (LinearLayout)view.findViewById(R.id.llRelay);
        btnClose = view.findViewById(R.id.btnClose);

        dialog = new Dialog(activity);
        dialog.setCancelable(true);
        dialog.setContentView(view);
        dialog.setTitle("中継局の選択");

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        SolvolorFmStationFrequency freq = SolvolorFmApi.loadFrequencyMap(activity);
        if (freq != null) {
            // With a station, only its own master entry is listed, and the list stays empty if the
            // map lacks it. With no station, masters whose freq_fm is zero or negative are left
            // out. A null map also leaves the list empty.
            if (station != null) {
                SolvolorFmStationFrequency.Master master = freq.get(station.id);
                if (master != null) stationList.add(master);
            }
            else {
                for (SolvolorFmStationFrequency.Master master : freq.map.values()) {
                    if (master.freq_fm <= 0) continue;
                    stationList.add(master);
                }
            }
        }

        stationList.sort(new Comparator<SolvolorFmStationFrequency.Master>() {
            @Override
            public int compare(SolvolorFmStationFrequency.Master o1, SolvolorFmStationFrequency.Master o2) {
                return o1.name.compareToIgnoreCase(o2.name);
            }
        });
        String[] items;
        if (station != null) {
            items = new String[stationList.size()];
            for (int i = 0, cnt = stationList.size(); i < cnt; i++) {
                items[i] = stationList.get(i).name;
            }
        }
        else {
            // The extra first slot holds the prompt, so in this mode spinner position p maps to
            // stationList index p - 1.
            items = new String[stationList.size() + 1];
            items[0] = "放送局を選択してください";
            for (int i = 0, cnt = stationList.size(); i < cnt; i++) {
                items[i + 1] = stationList.get(i).name;
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                activity, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spStation.setAdapter(adapter);
        spStation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectStation(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Fills the buttons for the initial position at once; if the spinner later reports
        // position 0 as well, they are simply rebuilt.
        selectStation(0);

        Window win = dialog.getWindow();
        if (win != null) {
            win.setGravity(Gravity.BOTTOM);
            win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private String getCaption(SolvolorFmStationFrequency.Base base) {
        StringBuilder buf = new StringBuilder();
        buf.append(SolvolorFmApi.formatFrequency(base.freq_fm)).append("MHz");
        String place = base.place;
        // The place is appended unless it is empty or equals 本局, so an entry with that label shows
        // only frequency and distance.
        if (TextUtils.isEmpty(place) == false && place.equals("本局") == false) {
            buf.append(' ').append(place);
        }
        if (base.distance != null) {
            buf.append(' ');
            // distance is treated as metres and shown as whole kilometres, truncated and never
            // below 3. For example, 1500 gives 1.5 and then 3km, and 12700 gives 12.7 and then
            // 12km.
            float dist = base.distance / 1000;
            if (dist <= 3) dist = 3;
            buf.append(String.format("%dkm", (int) (dist)));
        }
        return buf.toString();
    }

    private void selectStation(int index) {
        llRelay.removeAllViews();
        buttonList.clear();
        // Index 0 is the prompt only when no station was given; an empty list shows nothing.
        if ((hasPromptRow && index == 0) || stationList.isEmpty()) {
            btnMaster.setText("");
            btnMaster.setVisibility(View.GONE);
        }
        else {
            // Skips the prompt row.
            SolvolorFmStationFrequency.Master master = stationList.get(index - (hasPromptRow ? 1 : 0));
            // The master entry reuses the fixed btnMaster and is registered first, so showSelected
            // recolours it too.
            registerStationButton(master, btnMaster);

            // Copies the relay list so sorting never reorders the master's own list, then
            // refreshes each distance for the current location.
            ArrayList<SolvolorFmStationFrequency.Relay> relays = new ArrayList<>(master.relays);
            for (SolvolorFmStationFrequency.Relay relay : relays) {
                relay.updateDistance(location, distanceWorkArea);
            }
            // Sorts nearest first, and relays with a distance come before those without. Ties, or
            // both missing, fall back to place name ignoring case, with null treated as empty. For
            // example, 5 km, 2 km and no distance sort as 2 km, 5 km, then the missing one.
            relays.sort(new Comparator<SolvolorFmStationFrequency.Relay>() {
                @Override
                public int compare(SolvolorFmStationFrequency.Relay o1, SolvolorFmStationFrequency.Relay o2) {
                    if (o1.distance != null && o2.distance != null) {
                        int ret = o1.distance.compareTo(o2.distance);
                        if (ret != 0) return ret;
                    }
                    else if (o1.distance != null) return -1;
                    else if (o2.distance != null) return 1;

                    String name1 = o1.place == null ? "" : o1.place;
                    String name2 = o2.place == null ? "" : o2.place;
                    return name1.compareToIgnoreCase(name2);
                }
            });
            // The 16 dp margin and 40 dp minimum height are converted to pixels with rounding; at
            // density 2.0 these are 32 and 80.
            final float density = activity.getResources().getDisplayMetrics().density;
            final int margin = (int)(density * 16 + 0.5f);
            final int minHeight = (int)(density * 40 + 0.5f);
            for (SolvolorFmStationFrequency.Relay relay : relays) {
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.leftMargin = margin;
                layout.rightMargin = margin;
                Button btn = new Button(activity);
                btn.setLayoutParams(layout);
                btn.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                btn.setMinimumHeight(minHeight);
                btn.setMinHeight(minHeight);
                // Keeps the caption's case, so the button style does not upper-case the MHz unit.
                btn.setAllCaps(false);
                registerStationButton(relay, btn);

                llRelay.addView(btn);
            }
        }

        showSelected();
    }

    /**
     * Adds the button to buttonList and tags it with its station so showSelected can read freq_fm.
     * The caption is set after the distance is refreshed. A click selects that frequency but
     * leaves the dialog open.
     */
    private void registerStationButton(SolvolorFmStationFrequency.Base relay, Button button) {
        buttonList.add(button);
        relay.updateDistance(location, distanceWorkArea);
        button.setTag(relay);
        button.setText(getCaption(relay));
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentFrequency = relay.freq_fm;
                showSelected();
                callback.onSelected(relay);
            }
        });
    }

    /**
     * Colours each button blue when its tagged freq_fm equals currentFrequency and black
     * otherwise. Several buttons sharing a frequency are all blue, and none is blue if nothing
     * matches.
     */
    private void showSelected() {
        for (Button btn : buttonList) {
            int color;
            if (((SolvolorFmStationFrequency.Base)btn.getTag()).freq_fm == currentFrequency) color = Color.BLUE;
            else color = Color.BLACK;
            btn.setTextColor(color);
        }
    }
}
