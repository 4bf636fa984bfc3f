/*
 * Builds a bottom-anchored dialog where a Spinner picks a broadcast station and, below it, buttons
 * list that station and its relays, each labeled with frequency, place and distance. The
 * constructor fills stations from FmApi's frequency map, taking either the one given station or
 * every station with a positive FM frequency, sorted by name ignoring case. populateList rebuilds
 * the buttons for a spinner position, and updateHighlights colors every button whose frequency
 * equals selectedFrequency. A button click updates selectedFrequency, refreshes the colors and
 * notifies the listener; the dialog stays open until it is closed or canceled.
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

import app.obnotor.FmApi;
import app.obnotor.Station;
import app.obnotor.StationFrequencyMap;
import app.obnotor.StationFrequencyMap.Relay;
import android.app.AlertDialog;

/**
 * 放送局選択画面
 *
 * 各局の一覧をボタンとして表示し、クリックまたは Spinner の選択で
 * 放送局・中継局を切り替えられる。
 */
public class StationPickerDialog {

    public interface StationSelectListener {
        /**
         * 放送局または中継局が選択された時に呼ばれる。
         *
         * @param station 選択された StationInfo または Relay
         */
        void onStationSelected(StationFrequencyMap.BaseStation station);
    }

    private final ActCustomSchema activity;
    final Dialog dialog;
    private final Location location;
    private final ArrayList<StationFrequencyMap.Station> stations = new ArrayList<>();
    /**
     * Holds the buttons currently shown. It is cleared at the start of each populateList and
     * walked by updateHighlights.
     */
    private final ArrayList<Button> stationButtons = new ArrayList<>();
    private final Button allStationsButton;
    private final LinearLayout listContainer;
    final View cancelButton;
    final StationSelectListener listener;
    /**
     * A scratch array reused by every computeDistance call in this dialog.
     */
    private final float[] distanceResult = new float[3];
    /**
     * Compared against fmFrequency. show passes its currentStationId argument in here, so a caller
     * must supply a frequency value.
     */
    private int selectedFrequency;
    /**
     * True when no station was given, so spinner position 0 is the prompt entry.
     */
    private final boolean hasPrompt;

    private StationPickerDialog(ActCustomSchema activity,
                                Station station,
                                Location location,
                                int selectedFrequency,
                                StationSelectListener listener) {
        this.activity = activity;
        this.location = location;
        this.listener = listener;
        this.selectedFrequency = selectedFrequency;
        // Without a station, the spinner gets an extra prompt entry at position 0, which shifts
        // every station index by one.
        this.hasPrompt = station == null;

        View layout = activity.getLayoutInflater().inflate(LayoutIds.dlgStationPicker, null, false);
        Spinner stationSelect = (Spinner) layout.findViewById(ViewIds.spStation);
        allStationsButton = (Button) layout.findViewById(ViewIds.btnStation);
        listContainer = (LinearLayout) layout.findViewById(ViewIds.llRelayList);
        cancelButton = layout.findViewById(ViewIds.btnClose);

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
        dlgBuilder.setCancelable(true);
        dlgBuilder.setView(layout);
        dlgBuilder.setTitle("中継局の選択");
        dialog = dlgBuilder.create();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        // If the map fails to load, stations stays empty; the spinner then shows only the prompt,
        // or nothing when a station was given, and the buttons stay hidden.
        StationFrequencyMap frequencies = FmApi.loadFrequencyMap(activity);
        if (frequencies != null) {
            if (station != null) {
                // A station missing from the map also leaves the list empty.
                StationFrequencyMap.Station stationInfo = frequencies.getStation(station.stationId);
                if (stationInfo != null) {
                    stations.add(stationInfo);
                }
            } else {
                for (StationFrequencyMap.Station info : frequencies.stations.values()) {
                    // Stations without a positive FM frequency are left out of the full list.
                    if (info.fmFrequency <= 0) continue;
                    stations.add(info);
                }
            }
        }
        stations.sort(new Comparator<StationFrequencyMap.Station>() {
            public int compareStations(StationFrequencyMap.Station a, StationFrequencyMap.Station b) {
                return a.stationName.compareToIgnoreCase(b.stationName);
            }

            @Override
            public int compare(StationFrequencyMap.Station a, StationFrequencyMap.Station b) {
                return compareStations(a, b);
            }
        });

        String[] stationNames;
        if (station != null) {
            stationNames = new String[stations.size()];
            int n = stations.size();
            for (int i = 0; i < n; ++i) {
                stationNames[i] = stations.get(i).stationName;
            }
        } else {
            // Index 0 holds the prompt text, and station i goes to index i + 1, matching the
            // offset used in populateList.
            stationNames = new String[1 + stations.size()];
            stationNames[0] = "放送局を選択してください";
            int n = stations.size();
            for (int i = 0; i < n; ++i) {
                stationNames[i + 1] = stations.get(i).stationName;
            }
        }

        ArrayAdapter<String> stationSelectAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item,
                stationNames
        );
        stationSelectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stationSelect.setAdapter(stationSelectAdapter);
        stationSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                populateList(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // This fills the list right away. The spinner's own selection callback may rebuild it for
        // the same position, which is harmless because populateList begins by clearing.
        populateList(0);

        Window window = dialog.getWindow();
        // getWindow may return null, so the gravity and width are set only when a window exists.
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * 放送局選択ダイアログを作成する。
     *
     * @param activity 呼び出し元のアクティビティ（Spinner のアダプタ生成に使用）
     * @param station     対象の放送局。null の場合は周波数を持つ全局を一覧にする
     * @param location    中継局までの距離の計算に使う現在地
     * @param currentStationId 選択中の周波数（ハイライト表示用）
     * @param listener    選択時のコールバック
     */
    public static Dialog show(ActCustomSchema activity,
                              Station station,
                              Location location,
                              final int currentStationId,
                              final StationSelectListener listener) {
        // Only builds the dialog and returns it without showing it; the caller must call show().
        StationPickerDialog picker = new StationPickerDialog(activity,
                station,
                location,
                currentStationId,
                listener);
        return picker.dialog;
    }

    /**
     * For example, a distance of 12700 becomes 12.7 and is shown as "12km", while 1500 becomes
     * 1.5, is raised to 3 and shown as "3km". A place of "本局" or an empty place is left out of the
     * label.
     */
    private String buildLabel(StationFrequencyMap.BaseStation station) {
        StringBuilder builder = new StringBuilder();
        builder.append(FmApi.formatFrequency(station.fmFrequency));
        builder.append("MHz");
        String placeText = station.place;
        if (!TextUtils.isEmpty(placeText) && !placeText.equals("本局")) {
            builder.append(' ');
            builder.append(placeText);
        }
        if (station.distance != null) {
            builder.append(' ');
            float distanceValue = station.distance / 1000.0f;
            if (distanceValue <= 3)
                distanceValue = 3.0f;
            builder.append(
                    String.format("%dkm", (int) distanceValue)
            );
        }
        return builder.toString();
    }

    /**
     * The distance is computed before buildLabel so that the label can include it. The tag keeps
     * the station so updateHighlights can read its frequency later.
     */
    private void bindStationButton(final StationFrequencyMap.BaseStation station, Button button) {
        stationButtons.add(button);
        station.computeDistance(location, distanceResult);
        button.setTag(station);
        button.setText(buildLabel(station));
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection is stored before the listener runs, so the highlight already
                // reflects the click when the callback fires.
                selectedFrequency = station.fmFrequency;
                updateHighlights();
                listener.onStationSelected(station);
            }
        });
    }

    private void populateList(int stationIndex) {
        listContainer.removeAllViews();
        stationButtons.clear();
        // 一覧が空のとき、または未選択（先頭の案内）のときはボタンを隠す
        if (stations.isEmpty() || (hasPrompt && stationIndex == 0)) {
            allStationsButton.setText("");
            allStationsButton.setVisibility(View.GONE);
        } else {
            // With the prompt entry, spinner position p maps to stations[p - 1]; without it
            // p maps directly.
            StationFrequencyMap.Station stationInfo = stations.get(stationIndex - (hasPrompt ? 1 : 0));
            bindStationButton(stationInfo, allStationsButton);
            // The relays are copied so that sorting does not reorder the map's own relay list.
            ArrayList<Relay> relays = new ArrayList<>(stationInfo.relays);
            for (Relay relay : relays) {
                // Distances must be set before sorting because the comparator reads them.
                relay.computeDistance(location, distanceResult);
            }
            // Relays with a known distance come first, nearest first. Ties, and relays without a
            // distance, are ordered by place ignoring case, with a null place treated as empty.
            relays.sort(new Comparator<Relay>() {
                public int compareRelays(Relay a, Relay b) {
                    if (a.distance != null && b.distance != null) {
                        int cmp = a.distance.compareTo(b.distance);
                        if (cmp != 0) return cmp;
                    } else if (a.distance != null) {
                        return -1;
                    } else if (b.distance != null) {
                        return 1;
                    }
                    String av = a.place != null ? a.place : "";
                    String bv = b.place != null ? b.place : "";
                    return av.compareToIgnoreCase(bv);
                }

                @Override
                public int compare(Relay a, Relay b) {
                    return compareRelays(a, b);
                }
            });
            // Converts dp to pixels with rounding; at density 3 the margin is 48 px and the
            // minimum height is 120 px.
            float density = activity.getResources().getDisplayMetrics().density;
            int margin = (int) (16 * density + 0.5f);
            int buttonHeight = (int) (40 * density + 0.5f);
            for (Relay relay : relays) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                );
                params.leftMargin = margin;
                params.rightMargin = margin;
                Button button = new Button(activity);
                button.setLayoutParams(params);
                button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                // View and TextView each keep their own minimum height, so both are set.
                button.setMinimumHeight(buttonHeight);
                button.setMinHeight(buttonHeight);
                button.setAllCaps(false);
                bindStationButton(relay, button);
                listContainer.addView(button);
            }
        }
        // This also runs when the list is empty, which leaves nothing to color.
        updateHighlights();
    }

    private void updateHighlights() {
        for (Button b : stationButtons) {
            StationFrequencyMap.BaseStation s = (StationFrequencyMap.BaseStation) b.getTag();
            // Several buttons that share the selected frequency all turn blue.
            b.setTextColor(s.fmFrequency == selectedFrequency ? Color.BLUE : Color.BLACK);
        }
    }
}
