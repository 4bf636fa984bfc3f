/*
 * Holds stations keyed by stationId; each has an FM frequency in kHz, optional coordinates, a
 * place and a list of relays, and the map converts to and from Bundle, JSON and XML. BaseStation's
 * read and write methods handle the shared fields, and static helpers add the station-only fields
 * and relays. XML reading is the strictest: ids are required, out-of-range frequencies become 0,
 * relays without a frequency are dropped, and a map with no stations becomes null. A duplicate id
 * replaces the earlier station.
 */
package app.obnotor;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.TextUtil;

public class StationFrequencyMap {

    /**
     * Coordinates and distance are boxed, so null means unknown; distance stays null until
     * computeDistance sets it.
     */
    public static abstract
    class BaseStation {
        public int    fmFrequency; /* KHz */
        public Double latitude;
        public Double longitude;
        public String place;

        public Float distance;

        /**
         * NaN as the default detects absent coordinates, which stay null; an absent place becomes
         * "?".
         */
        void readBundle(Bundle src) {
            fmFrequency = src.getInt("freq_fm", 0);

            double lat = src.getDouble("lat", Double.NaN);
            if (!Double.isNaN(lat)) {
                latitude = lat;
            }

            double lng = src.getDouble("lng", Double.NaN);
            if (!Double.isNaN(lng)) {
                longitude = lng;
            }

            place = src.getString("place");
            if (place == null) {
                place = "?";
            }
        }

        /**
         * Only numeric lat and lng values are taken, so string coordinates are ignored; a missing
         * freq_fm reads as 0.
         */
        void readJson(JSONObject src) {
            fmFrequency = src.optInt("freq_fm");

            Object lat = src.opt("lat");
            if (lat instanceof Number) {
                latitude = ((Number) lat).doubleValue();
            }

            Object lng = src.opt("lng");
            if (lng instanceof Number) {
                longitude = ((Number) lng).doubleValue();
            }

            place = src.optString("place", "?");
        }

        /**
         * Null fields are left out, so readBundle restores them as null, except place, which comes
         * back as "?".
         */
        void writeBundle(Bundle dst) {
            dst.putInt("freq_fm", fmFrequency);

            if (latitude != null) {
                dst.putDouble("lat", latitude);
            }
            if (longitude != null) {
                dst.putDouble("lng", longitude);
            }

            if (place != null) {
                dst.putString("place", place);
            }
        }

        void writeJson(JSONObject dst) throws JSONException {
            dst.put("freq_fm", fmFrequency);

            if (latitude != null) {
                dst.put("lat", latitude);
            }
            if (longitude != null) {
                dst.put("lng", longitude);
            }

            if (place != null) {
                dst.put("place", place);
            }
        }

        /**
         * Attribute text is in MHz and goes through parseFrequency, so "80.0" becomes 80000.
         * Unparsable text (-1) or values outside 76000 to 108000 become 0. A coordinate that fails
         * to parse, including a missing attribute, is left unchanged.
         */
        void readXml(Node src) {
            NamedNodeMap attr = src.getAttributes();

            fmFrequency = FmApi.parseFrequency(TextUtil.getAttribute(attr, "freq_fm"));
            if (fmFrequency < 76000 || fmFrequency > 108000)
                fmFrequency = 0;

            try {
                latitude = Double.parseDouble(TextUtil.getAttribute(attr, "lat"));
            } catch (Throwable e) {
                // nop.
            }

            try {
                longitude = Double.parseDouble(TextUtil.getAttribute(attr, "lng"));
            } catch (Throwable e) {
                // nop.
            }

            place = TextUtil.getAttribute(attr, "place");
            if (place == null) {
                place = "?";
            }
        }

        /**
         * The caller supplies the result array so it can be reused across stations;
         * Location.distanceBetween writes metres into element 0, so the array needs at least one
         * slot. Missing location or coordinates, or any failure, give null.
         */
        public
        void computeDistance(Location location, float[] dummy) {
            try {
                if (location != null && latitude != null && longitude != null) {
                    float[] distance = dummy;
                    Location.distanceBetween(
                        location.getLatitude(),
                        location.getLongitude(),
                        latitude, longitude,
                        distance
                    );
                    this.distance = distance[0];
                } else {
                    this.distance = null;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                this.distance = null;
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    public static
    class Relay extends BaseStation {

        public
        Bundle toBundle() {
            Bundle dst = new Bundle();
            writeBundle(dst);
            return dst;
        }

        JSONObject toJson() throws JSONException {
            JSONObject dst = new JSONObject();
            writeJson(dst);
            return dst;
        }
    }

    //----------------------------------------------------------------------------------------------

    public static
    class Station extends BaseStation {
        /**
         * A Bundle or JSON source without id or name leaves them null or "" respectively.
         */
        public String stationId;
        public String stationName;
        public int    amFrequency;

        public final
        ArrayList<Relay> relays = new ArrayList<>();

        public
        Bundle toBundle() {
            Bundle dst = new Bundle();

            writeBundle(dst);

            dst.putString ("id", stationId);
            dst.putString ("name", stationName);
            dst.putInt    ("freq_am", amFrequency);

            // Keys become relays1, relays2 and so on; stationFromBundle matches by prefix, so read
            // order follows the Bundle's key set, not this index.
            int index = 0;
            for (Relay r : relays) {
                dst.putBundle("relays" + (1 + index), r.toBundle());
                ++index;
            }

            return dst;
        }

        JSONObject toJson() throws JSONException {
            JSONObject dst = new JSONObject();

            writeJson(dst);

            dst.put("id", stationId);
            dst.put("name", stationName);
            dst.put("freq_am", amFrequency);

            JSONArray array = new JSONArray();
            for (Relay r : relays) {
                array.put(r.toJson());
            }
            dst.put("relays", array);

            return dst;
        }
    }

    //----------------------------------------------------------------------------------------------

    public final
    HashMap<String, Station> stations = new HashMap<>();

    /**
     * A null bundle gives null, but a bundle with no station keys gives an empty map, unlike
     * fromXml.
     */
    public static
    StationFrequencyMap
    fromBundle(Bundle bundle) {

        if (bundle == null)
            return null;

        StationFrequencyMap obj = new StationFrequencyMap();
        String keyName = "masterList";

        // Only keys starting with "masterList", as written by toBundle, are read.
        for (String key : bundle.keySet()) {
            if (!key.startsWith(keyName))
                continue;

            Station station = stationFromBundle(bundle.getBundle(key));
            if (station != null) {
                obj.stations.put(station.stationId, station);
            }
        }

        return obj;
    }

    private static
    Station
    stationFromBundle(Bundle src) {

        if (src == null)
            return null;

        Station dst = new Station();

        dst.readBundle(src);

        dst.stationId   = src.getString("id");
        dst.stationName = src.getString("name");
        // A missing freq_am reads as 0.
        dst.amFrequency = src.getInt   ("freq_am");

        String keyName = "relays";
        for (String key : src.keySet()) {
            if (!key.startsWith(keyName))
                continue;

            Relay relay = relayFromBundle(src.getBundle(key));
            if (relay != null) {
                dst.relays.add(relay);
            }
        }

        return dst;
    }

    private static
    Relay
    relayFromBundle(Bundle src) {

        if (src == null)
            return null;

        Relay dst = new Relay();

        dst.readBundle(src);

        return dst;
    }

    //----------------------------------------------------------------------------------------------

    public static
    StationFrequencyMap
    fromJsonArray(JSONArray src) {

        // Non-object elements give null from optJSONObject and are skipped.
        if (src == null)
            return null;

        StationFrequencyMap dst = new StationFrequencyMap();
        final int count = src.length();

        for (int index = 0; index < count; ++index) {
            Station station = stationFromJson(src.optJSONObject(index));
            if (station != null) {
                dst.stations.put(station.stationId, station);
            }
        }

        return dst;
    }

    private static
    Station
    stationFromJson(JSONObject src) {

        if (src == null)
            return null;

        Station dst = new Station();

        dst.readJson(src);

        // A missing id reads as "", so stations without an id share the key "" and overwrite each
        // other.
        dst.stationId   = src.optString("id");
        dst.stationName = src.optString("name");
        dst.amFrequency = src.optInt   ("freq_am");

        JSONArray array = src.optJSONArray("relays");
        if (array != null) {
            final int count = array.length();
            for (int i = 0; i < count; ++i) {
                Relay relay = relayFromJson(array.optJSONObject(i));
                if (relay != null) {
                    dst.relays.add(relay);
                }
            }
        }

        return dst;
    }

    private static
    Relay
    relayFromJson(JSONObject src) {

        if (src == null)
            return null;

        Relay dst = new Relay();

        dst.readJson(src);

        return dst;
    }

    //----------------------------------------------------------------------------------------------

    public static
    StationFrequencyMap
    fromXml(byte[] xml) {
        // getElementsByTagName finds station elements at any depth. Any exception, including a
        // parse failure, is printed and gives null, as does a document with no usable stations.
        try {
            Element root = TextUtil.getRootElement(TextUtil.parseXml(xml));
            StationFrequencyMap station = new StationFrequencyMap();

            NodeList xStations = root.getElementsByTagName("station");
            for (int i = 0; i < xStations.getLength(); ++i) {

                Station staobj = stationFromXml(xStations.item(i));
                if (staobj != null) {
                    station.stations.put(staobj.stationId, staobj);
                }
            }

        return station.stations.isEmpty()
            ? null
            : station;

        } catch(Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    static final
    Logger LOG = new Logger("SolvolorFmStationFrequency");

    private static
    Station
    stationFromXml(Node src) {

        if (src == null)
            return null;

        Station dst = new Station();

        dst.readXml(src);

        NamedNodeMap attr = src.getAttributes();

        // Stations without an id are skipped with a warning, so only keyed stations enter the map.
        dst.stationId   = TextUtil.getAttribute(attr, "id");
        if (TextUtils.isEmpty(dst.stationId)) {
            LOG.w("missing attr 'id'");
            return null;
        }

        dst.stationName = TextUtil.getAttribute(attr, "name");
        if (TextUtils.isEmpty(dst.stationName)) {
            dst.stationName = "?";
        }

        // 0 is passed as the fallback for a missing or invalid freq_am.
        dst.amFrequency = TextUtil.parseInt(TextUtil.getAttribute(attr, "freq_am"), 0);


        // Only direct children named relay are read; deeper relay elements are ignored.
        NodeList children = src.getChildNodes();
        for (int i = 0; i < children.getLength(); ++i) {
            Node child = children.item(i);
            if (!"relay".equals(child.getNodeName()))
                continue;

            Relay relay = relayFromXml(child);
            if (relay != null) {
                dst.relays.add(relay);
            }
        }

        return dst;
    }

    private static
    Relay
    relayFromXml(Node src) {

        if (src == null)
            return null;

        Relay dst = new Relay();

        dst.readXml(src);

        // A station is kept even when its frequency was zeroed, but a relay with frequency 0 is
        // dropped.
        if (dst.fmFrequency <= 0) {
            LOG.w("missing freq_fm");
            return null;
        }

        return dst;
    }

    //----------------------------------------------------------------------------------------------

    public
    Bundle toBundle() {
        Bundle dst = new Bundle();
        // Keys masterList1, masterList2 and so on match the prefix fromBundle looks for; their
        // order follows the HashMap and is unspecified.
        String keyName = "masterList";

        int idx = 0;
        for (Station station : stations.values()) {
            dst.putBundle(keyName + (++idx), station.toBundle());
        }

        return dst;
    }

    public
    JSONArray toJsonArray() throws JSONException {
        JSONArray dst = new JSONArray();
        for (Station station : stations.values()) {
            dst.put(station.toJson());
        }
        return dst;
    }

    /**
     * Returns null for unknown ids; getFrequencyFromId and getPlace check for that.
     */
    public
    Station getStation(String stationId) {
        return stations.get(stationId);
    }
}
