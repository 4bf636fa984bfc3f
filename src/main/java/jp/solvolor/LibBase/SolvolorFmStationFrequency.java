/*
 * Holds a table of FM stations keyed by id, where each entry is a master transmitter with a list
 * of relay transmitters. The table converts among three forms: XML bytes (read only, through
 * parse), JSON arrays, and Android Bundles (both written and read). Base carries the location
 * fields shared by both kinds, with their read and write code for each form; Master adds id, name,
 * AM frequency and relays, while Relay has only location. When two masters share an id, the later
 * one replaces the earlier in map. Distances are not stored by any format and are computed on
 * demand by updateDistance.
 */
package jp.solvolor.LibBase;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.TextUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SolvolorFmStationFrequency {

    final static LogCategory log = new LogCategory("SolvolorFmStationFrequency");

    /**
     * freq_fm is 0 when missing or out of band. lat, lng and distance stay null when unknown.
     */
    public static class Base {
        public int freq_fm;
        public Double lat;
        public Double lng;
        public String place;
        public Float distance;

        /**
         * Parses the freq_fm attribute as MHz through SolvolorFmApi.parseFrequency. A parse
         * failure gives -1, which falls below FREQUENCY_MIN and becomes 0: "80.0" keeps 80000,
         * while "120" gives 120000 > FREQUENCY_MAX and becomes 0. A missing or non-numeric lat or
         * lng leaves the field as it was, which is null on a new object.
         */
        void parseLocation(Node item) {
            NamedNodeMap attrs = item.getAttributes();

            freq_fm = SolvolorFmApi.parseFrequency(TextUtil.getAttrValue(attrs, "freq_fm"));
            if ((freq_fm < SolvolorFmApi.FREQUENCY_MIN) || //
                    (freq_fm > SolvolorFmApi.FREQUENCY_MAX)) {
                freq_fm = 0;
            }

            try {
                lat = Double.parseDouble(TextUtil.getAttrValue(attrs, "lat"));
            } catch (Throwable e) {
            }
            try {
                lng = Double.parseDouble(TextUtil.getAttrValue(attrs, "lng"));
            } catch (Throwable e) {
            }

            place = TextUtil.getAttrValue(attrs, "place");
            if (place == null) {
                place = "?";
            }
        }

        void encodeLocationJSON(JSONObject json) throws JSONException {
            json.put(EXTRA_FREQ_FM, freq_fm);
            if (lat != null) {
                json.put(EXTRA_LAT, lat);
            }
            if (lng != null) {
                json.put(EXTRA_LNG, lng);
            }
            if (place != null) {
                json.put(EXTRA_PLACE, place);
            }
        }

        /**
         * Unlike parseLocation, this does no band check; optInt gives 0 when freq_fm is absent.
         * Only numeric lat and lng values are taken, so a coordinate stored as a string is
         * ignored.
         */
        void decodeLocationJSON(JSONObject json) {
            freq_fm = json.optInt(EXTRA_FREQ_FM);

            Object value = json.opt(EXTRA_LAT);
            if (value instanceof Number) {
                lat = ((Number) value).doubleValue();
            }
            value = json.opt(EXTRA_LNG);
            if (value instanceof Number) {
                lng = ((Number) value).doubleValue();
            }
            place = json.optString(EXTRA_PLACE, "?");
        }

        void encodeLocationBundle(Bundle b) {
            b.putInt(EXTRA_FREQ_FM, freq_fm);
            if (lat != null) {
                b.putDouble(EXTRA_LAT, lat);
            }
            if (lng != null) {
                b.putDouble(EXTRA_LNG, lng);
            }
            if (place != null) {
                b.putString(EXTRA_PLACE, place);
            }
        }

        /**
         * NaN serves as the "absent" default. Since encodeLocationBundle writes lat and lng only
         * when non-null, missing coordinates come back as null; a stored NaN also reads as absent.
         */
        void decodeLocationBundle(Bundle b) {
            freq_fm = b.getInt(EXTRA_FREQ_FM, 0);

            double value = b.getDouble(EXTRA_LAT, Double.NaN);
            if (!Double.isNaN(value)) {
                lat = value;
            }
            value = b.getDouble(EXTRA_LNG, Double.NaN);
            if (!Double.isNaN(value)) {
                lng = value;
            }
            place = b.getString(EXTRA_PLACE);
            if (place == null) {
                place = "?";
            }
        }

        /**
         * outBuf is supplied by the caller so it can be reused across many stations, and the
         * distance is taken from outBuf[0] in meters. When outBuf is null or empty,
         * Location.distanceBetween throws, and the catch block sets distance to null.
         */
        public void updateDistance(Location currentLocation, float[] outBuf) {
            try {
                if ((currentLocation == null) || (lat == null) || (lng == null)) {
                    distance = null;
                    return;
                }
                Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), lat, lng, outBuf);
                distance = outBuf[0];
            } catch (Throwable e) {
                e.printStackTrace();
                distance = null;
            }
        }

    }

    public static class Relay extends Base {
        JSONObject encodeJSON() throws JSONException {
            JSONObject json = new JSONObject();
            encodeLocationJSON(json);
            return json;
        }

        public Bundle encodeBundle() {
            Bundle b = new Bundle();
            encodeLocationBundle(b);
            return b;
        }
    }

    public static class Master extends Base {
        public String id;
        public String name;
        public int freq_am;
        public final ArrayList<Relay> relays = new ArrayList<>();

        /**
         * Relays are nested as a JSON array under "relays" after the location fields.
         */
        JSONObject encodeJSON() throws JSONException {
            JSONObject json = new JSONObject();
            encodeLocationJSON(json);

            json.put(EXTRA_ID, id);
            json.put(EXTRA_NAME, name);
            json.put(EXTRA_FREQ_AM, freq_am);

            JSONArray jsonList = new JSONArray();
            for (Relay relay : relays) {
                jsonList.put(relay.encodeJSON());
            }
            json.put(EXTRA_RELAYS, jsonList);

            return json;
        }

        public Bundle encodeBundle() {
            Bundle b = new Bundle();
            encodeLocationBundle(b);

            b.putString(EXTRA_ID, id);
            b.putString(EXTRA_NAME, name);
            b.putInt(EXTRA_FREQ_AM, freq_am);

            // Relay keys are 1-based: "relays1", "relays2", and so on. decodeMasterBundle finds
            // them by prefix rather than by number, so relay order after a round trip follows
            // keySet iteration, not these indexes.
            int index = 0;
            for (Relay relay : relays) {
                index++;
                b.putBundle(EXTRA_RELAYS + index, relay.encodeBundle());
            }

            return b;
        }

    }

    private static final String EXTRA_MASTER_LIST = "masterList";

    private static final String EXTRA_ID = "id";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_FREQ_AM = "freq_am";
    private static final String EXTRA_FREQ_FM = "freq_fm";
    private static final String EXTRA_LAT = "lat";
    private static final String EXTRA_LNG = "lng";
    private static final String EXTRA_PLACE = "place";
    private static final String EXTRA_RELAYS = "relays";

    /**
     * Keyed by Master.id. HashMap iteration order is unspecified, so the encoded output order is
     * too.
     */
    public final HashMap<String, Master> map = new HashMap<>();

    public Master get(String stationId) {
        return map.get(stationId);
    }

    /**
     * Each master goes into a nested bundle keyed "masterList1", "masterList2", and so on, which
     * decodeBundle matches by prefix.
     */
    public Bundle encodeBundle() {
        Bundle b = new Bundle();
        int index = 0;
        for (Master master : map.values()) {
            index++;
            b.putBundle(EXTRA_MASTER_LIST + index, master.encodeBundle());
        }
        return b;
    }

    public JSONArray encodeJSON() throws JSONException {
        JSONArray jsonList = new JSONArray();
        for (Master master : map.values()) {
            jsonList.put(master.encodeJSON());
        }
        return jsonList;
    }

    private static Relay decodeRelayJSON(JSONObject json) {
        if (json == null) {
            return null;
        }
        Relay relay = new Relay();
        relay.decodeLocationJSON(json);
        return relay;
    }

    /**
     * No id check is done here: a missing id becomes "" through optString, and decodeJSON stores
     * that master under the "" key.
     */
    private static Master decodeMasterJSON(JSONObject json) {
        if (json == null) {
            return null;
        }
        Master master = new Master();
        master.decodeLocationJSON(json);
        master.id = json.optString(EXTRA_ID);
        master.name = json.optString(EXTRA_NAME);
        master.freq_am = json.optInt(EXTRA_FREQ_AM);

        JSONArray jsonA = json.optJSONArray(EXTRA_RELAYS);
        if (jsonA != null) {
            int size = jsonA.length();
            for (int index = 0; index < size; index++) {
                Relay relay = decodeRelayJSON(jsonA.optJSONObject(index));
                if (relay != null) {
                    master.relays.add(relay);
                }
            }
        }

        return master;
    }

    /**
     * An empty array gives an empty table, not null, unlike parse.
     */
    public static SolvolorFmStationFrequency decodeJSON(JSONArray jsonList) {
        if (jsonList == null) {
            return null;
        }
        SolvolorFmStationFrequency result = new SolvolorFmStationFrequency();
        int masterSize = jsonList.length();
        for (int masterIndex = 0; masterIndex < masterSize; masterIndex++) {
            Master master = decodeMasterJSON(jsonList.optJSONObject(masterIndex));
            if (master != null) {
                result.map.put(master.id, master);
            }
        }
        return result;
    }

    private static Relay decodeRelayBundle(Bundle b) {
        if (b == null) {
            return null;
        }
        Relay relay = new Relay();
        relay.decodeLocationBundle(b);
        return relay;
    }

    private static Master decodeMasterBundle(Bundle b) {
        if (b == null) {
            return null;
        }
        Master master = new Master();
        master.decodeLocationBundle(b);
        master.id = b.getString(EXTRA_ID);
        master.name = b.getString(EXTRA_NAME);
        master.freq_am = b.getInt(EXTRA_FREQ_AM);

        // Scans every key in the bundle and keeps the nested bundles whose key starts with
        // "relays".
        for (String key : b.keySet()) {
            if (key.startsWith(EXTRA_RELAYS)) {
                Relay relay = decodeRelayBundle(b.getBundle(key));
                if (relay != null) {
                    master.relays.add(relay);
                }
            }
        }
        return master;
    }

    /**
     * A master bundle without an id gets a null id, and HashMap accepts it as a null key.
     */
    public static SolvolorFmStationFrequency decodeBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        SolvolorFmStationFrequency result = new SolvolorFmStationFrequency();
        for (String key : bundle.keySet()) {
            if (key.startsWith(EXTRA_MASTER_LIST)) {
                Master master = decodeMasterBundle(bundle.getBundle(key));
                if (master != null) {
                    result.map.put(master.id, master);
                }
            }
        }
        return result;
    }

    /**
     * A relay whose freq_fm is 0 after the band check in parseLocation is dropped.
     */
    private static Relay parseRelay(Node relayItem) {
        if (relayItem == null) {
            return null;
        }
        Relay relay = new Relay();
        relay.parseLocation(relayItem);

        if (relay.freq_fm <= 0) {

            log.e("missing freq_fm");
            return null;
        }

        return relay;
    }

    /**
     * A master without an id is rejected, and a missing name becomes "?". A master whose freq_fm
     * is 0 is still kept, so SolvolorFmApi checks freq_fm > 0 before using it. Only direct child
     * elements named "relay" are read as relays.
     */
    private static Master parseMaster(Node masterItem) {
        if (masterItem == null) {
            return null;
        }
        Master master = new Master();
        master.parseLocation(masterItem);
        NamedNodeMap attrs = masterItem.getAttributes();

        master.id = TextUtil.getAttrValue(attrs, "id");
        if (TextUtils.isEmpty(master.id)) {
            log.e("missing attr 'id'");
            return null;
        }

        master.name = TextUtil.getAttrValue(attrs, "name");
        if (TextUtils.isEmpty(master.name)) {
            master.name = "?";
        }

        master.freq_am = TextUtil.parse_int(TextUtil.getAttrValue(attrs, "freq_am"), 0);

        NodeList relayList = masterItem.getChildNodes();
        int relaySize = relayList.getLength();
        for (int relayIndex = 0; relayIndex < relaySize; relayIndex++) {
            Node relayNode = relayList.item(relayIndex);
            if (!"relay".equals(relayNode.getNodeName())) {
                continue;
            }
            Relay relay = parseRelay(relayNode);
            if (relay != null) {
                master.relays.add(relay);
            }
        }

        return master;
    }

    /**
     * getElementsByTagName finds "station" elements at any depth below the root. Any exception, or
     * a table with no valid station, gives null, so loadFrequencyMap never caches an empty table.
     */
    public static SolvolorFmStationFrequency parse(byte[] data) {
        try {
            Element root = TextUtil.xml_document(TextUtil.decodeUTF8(data));

            SolvolorFmStationFrequency result = new SolvolorFmStationFrequency();

            NodeList masterList = root.getElementsByTagName("station");
            int masterSize = masterList.getLength();
            for (int masterIndex = 0; masterIndex < masterSize; masterIndex++) {
                Node item = masterList.item(masterIndex);
                Master master = parseMaster(item);
                if (master != null) {
                    result.map.put(master.id, master);
                }
            }

            return !result.map.isEmpty() ? result : null;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
}
