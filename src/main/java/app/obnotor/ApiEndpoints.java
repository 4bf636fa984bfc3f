/*
 * Defines the abstract contract that a concrete endpoint class fills in, covering request
 * builders, JSON persistence and device and app identity, and builds id-to-URL and id-to-name
 * lookup on top of it. getUrl maps a numeric id to a path and joins it onto a host prefix, which
 * it gets from a recursive getUrl call with one of the ids 50 to 54. getNameById builds its map on
 * the first call through buildIdNameMap. That method uses reflection to scan the class's public
 * static final int fields. For each one it probes getIdentifierType and then getUrl to confirm the
 * id is handled. The probe throws an AssertionError if a constant value repeats or if an id is
 * handled by neither, so the first name lookup also works as a consistency check.
 */
package app.obnotor;

import android.content.Intent;

import jp.solvolor.LibUtil.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API呼び出しの共通インタフェース
 */
public abstract class ApiEndpoints {
    /**
     * Maps each boxed constant value to its field name; it stays null until the first getNameById
     * call fills it.
     */
    private ConcurrentHashMap idNames;


    /**
     * 定数のidと名前の対応を作り、caseが未実装なケースを見つける
     */
    private ConcurrentHashMap buildIdNameMap() {
        Logger logger = new Logger("SolvolorMeta");
        // Set by a duplicate value or by an unhandled id; it is checked only after the whole scan,
        // so every problem gets logged before the method fails.
        boolean errorFound = false;
        ConcurrentHashMap results = new ConcurrentHashMap();
        try {
            // getFields returns only public fields, inherited ones included; the filter below
            // keeps the static final int constants.
            Field[] fields = ApiEndpoints.class.getFields();

            for(Field field : fields) {
                int modifiers = field.getModifiers();
                if (Modifier.isFinal(modifiers) && Modifier.isStatic(modifiers)
                        && Modifier.isPublic(modifiers) && field.getType().equals(Integer.TYPE)) {

                    String name = field.getName();
                    // The field is static, so the instance argument to getInt is null.
                    int num = field.getInt(null);
                    // On a duplicate value, whichever field getFields returned first keeps the
                    // name, and the later one is only logged.
                    if (!results.containsKey(num)) {
                        results.put(num, name);
                    } else {
                        errorFound = true;
                        logger.warn("testAppMeta: duplicate number detected: %d %s", num, name);
                    }

                    boolean excepted = false;

                    int identifierId = num;
                    int identifierType = 0;
                    String result = "";

                    try {
                        // First probe: a nonzero type from the subclass marks the id as handled; a
                        // throw or a result of 0 falls through to the URL probe.
                        identifierType = getIdentifierType(identifierId);
                        excepted = (identifierType != 0);
                    } catch (Throwable e) {
                        // 未実装のidは例外になる
                    }
                    if(!excepted) {
                        try {
                            // Four zeros supply enough format arguments for every template here,
                            // which use at most three placeholders, and String.format ignores the
                            // extra ones; for example, id 113 yields the prefix plus
                            // "/v2/feed-icon/0x0/0.png". An id with no case reaches the
                            // AssertionError at the end of getUrl, and this catch absorbs it.
                            result = getUrl(identifierId, 0, 0, 0, 0);
                            excepted = (result != null);
                        } catch(Throwable e) {
                            // 未実装のidは例外になる
                        }
                    }
                    if (!excepted) {
                        errorFound = true;
                        logger.warn("SolvolorMeta identifier not implemented: %s\n", name);
                    }
                }
            }
        } catch(Throwable e) {
            // A reflection failure is printed and ends the scan, leaving whatever was already
            // collected; errorFound is still checked below.
            e.printStackTrace();
        }
        if(errorFound) {
            // Thrown outside the try, so the catch above cannot absorb it; the map is not
            // returned, getNameById leaves idNames null, and the next call rescans.
            throw new AssertionError("implement error. SolvolorMeta is not updated.");
        }
        return results;
    }


    public abstract ObnoTorError buildLoginRequest(boolean refresh);
    public abstract ObnoTorError buildAuthRequest(final ObnoTorListener continuation,
            final BannerConfig.BannerConfigMap errorIconId);
    public abstract ObnoTorError buildAuthCheckRequest(final ObnoTorListener continuation);
    public abstract ObnoTorError buildPlaylistRequest(final ObnoTorListener cc,
                                                 final ArrayList<Station> fileIds, final ConfigMap cmap);
    public abstract ObnoTorError buildStreamRequest(final ObnoTorListener cc, final ConfigMap cmap);
    public abstract String formatPath(int id, Object... args);
    public abstract JSONObject toJson() throws JSONException;
    public abstract void parseJson(JSONObject json);
    public abstract boolean isLoggedIn();
    public abstract ArrayList<String> getStationList();
    public abstract int getStationIndex(String stationKey);
    public abstract int getAreaIndex(String areaKey);
    public abstract String getDeviceId();
    public abstract String getDeviceModel();
    public abstract String getEncodedParam(String key, int id);
    public abstract String getOsVersion();
    public abstract byte[] loadResource(int id, int length);
    public abstract Intent buildShareIntent();
    public abstract String getAppId();
    public abstract String getAppKey();
    public abstract String getAppName();
    public abstract String getLocale();
    public abstract String getUserAgent();
    public abstract String getSessionToken();
    /**
     * buildIdNameMap treats any nonzero return as proof that the id is handled, and it tolerates a
     * throw for an id the implementation does not know.
     */
    public abstract int getIdentifierType(int id);
    public abstract void reset();



    /**
     * Looks up by the boxed id; a value that no constant carries returns null.
     */
    public String getNameById(int id) {
        if(this.idNames == null) {
            this.idNames = buildIdNameMap();
        }
        return (String) this.idNames.get(id);
    }

    /**
     * URL生成
     */

    public String getUrl(int id, Object... obj) {
        // 50〜54 はベースとなるホストのURL
        switch (id) {
            // The host ids 50 to 54 have no case in this switch, but the recursive calls dispatch
            // virtually, so a subclass override that answers them supplies the prefix. obj is
            // passed to String.format as the whole argument array, so its elements fill the
            // placeholders in order.
            case 102:
                return getUrl(50) + "/v2/api/auth1";



            case 103:
                return getUrl(50) + "/v2/api/auth2";


            case 104:
                return getUrl(50) + "/v2/api/auth_check";

            case 118:
                return getUrl(51) + "/v3/station/list/ALL.xml";

            case 140:
                return getUrl(51) + "/noa_smh/android/";
            case 141:
                return getUrl(50) + "/contact_app1";
            case 142:
                return getUrl(50) + "/contact_app3";


            case 152:
                return getUrl(51) + String.format("/v2/station_select/%s.xml", obj);
            case 153:
                return getUrl(51) + "/v2/station/exclude_areafree/list.json";


            case 105:
                return getUrl(51) + String.format("/v3/station/list/%s.xml", obj);

            // 放送局の番組表
            case 122:
                // %2$s and %1$s swap the argument order: arguments ("A", "B") give
                // "/v3/program/top/B/A.xml"; ids 121 and 123 use the same order.
                return getUrl(51) + String.format("/v3/program/top/%2$s/%1$s.xml", obj);
            case 121:
                return getUrl(51) + String.format("/v3/program/date/%2$s/%1$s.xml", obj);

            case 123:
                return getUrl(51) + String.format("/v3/program/station/date/%2$s/%1$s.xml", obj);
            case 120:
                return getUrl(51) + String.format("/v3/program/now/%1$s.xml", obj);

            case 112:
                return getUrl(51) + String.format("/v2/areafeed/%s/%s.xml", obj);
            case 111:
                // %03d zero-pads the third argument to three digits, so ("a", "b", 7) gives
                // "/v2/station/feed/a/b_007.xml"; a non-integer in that position throws
                // IllegalFormatConversionException.
                return getUrl(51) + String.format("/v2/station/feed/%s/%s_%03d.xml", obj);
            case 113:
                return getUrl(51) + String.format("/v2/feed-icon/%dx%d/%s.png", obj);


            case 106:
                // The second argument must be an integer type to satisfy %d.
                return getUrl(50) + String.format("/v2/api/playlist_create/%s?l=%d", obj);

            case 107:
                // Ignores obj; the path depends only on getAppId(), as it does for id 150.
                return getUrl(51) + String.format("/v2/appinfo/%s.txt", getAppId());

            case 150:
                return getUrl(51) + String.format("/res/app/store_version/%s.xml", getAppId());
            case 109:
                return getUrl(51) + String.format("/v2/information2/%s.xml", obj);

            case 115:
                return getUrl(52) + "/view.gif";
            case 117:
                return getUrl(52) + "/access.gif";

            case 133:
                return getUrl(53) + "/tet.gif";
            case 134:
                return getUrl(53) + "/tstet.gif";
            case 116:
                return getUrl(52) + "/click.gif";
            case 132:
                return getUrl(54) + "/share.gif";
        }
        // Every id without a case ends here, and buildIdNameMap relies on this throw to detect ids
        // that are not handled.
        throw new AssertionError("SolvolorMeta.getURL() missing data for id " + id);
    }
}
