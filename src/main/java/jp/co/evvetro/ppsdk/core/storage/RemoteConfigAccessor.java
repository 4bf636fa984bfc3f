/*
 * Holds the remote configuration as a parsed JSON object backed by its own preference file,
 * together with an s3key and an update time. The constructor restores all three.
 * updateRemoteConfig replaces them and persists them, while the plain setters change memory only.
 * getValue walks a dotted path through the JSON and returns the caller's default whenever any step
 * is missing, null or of the wrong type.
 */
package jp.co.evvetro.ppsdk.core.storage;

import android.content.Context;

import java.util.Iterator;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CJsonValue;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDKのリモートコンフィグを扱うアクセッサクラスです
 */
public final class RemoteConfigAccessor implements PP3CRemoteConfigAccessorIF {
    @Nullable
    public JSONObject remoteConfigJson;
    /**
     * A dedicated preference file, separate from the accessor used by the other settings classes.
     */
    @NotNull
    public final SharePreferenceAccessor sharePreferences;
    public String s3key;
    public long updateTime;

    public RemoteConfigAccessor(@NotNull Context context) {
        sharePreferences = new SharePreferenceAccessor(context,"jp.evvetro.ppsdk3.pp3c_remote_config");
        setS3key(sharePreferences.getString("s3key",null));
        setUpdateTime(sharePreferences.getLong("update_time",0));

        try {
            String configJson = sharePreferences.getString("remote_config",null);
            if (configJson != null) {
                // If the stored JSON is malformed, the exception below is swallowed and the field
                // keeps its initial null, so getValue returns defaults until the next update.
                this.remoteConfigJson = new JSONObject(configJson);
            } else {
                this.remoteConfigJson = null;
            }
        } catch (JSONException e) {
            // 保存済みのJSONが不正な場合は無視する
        }
    }

    @Nullable
    @Override
    public String getS3key() {
        return s3key;
    }

    @Override
    public long getUpdateTime() {
        return updateTime;
    }

    @Nullable
    @Override
    public Object getValue(@NotNull String jsonPath, @NotNull Class kClass,Object def) {
        // With no config loaded, every lookup yields the default.
        if (remoteConfigJson == null) {
            return def;
        }

        PP3CJsonValue res = new PP3CJsonValue(false,false, null);
        // Dots always split the path into nested keys. For example,
        // "debug.userlog_create_interval" looks up key debug as an object, then
        // userlog_create_interval inside it.
        Sequence<String> el = StringsKt.splitToSequence(jsonPath,new String[]{"."},false,0);
        JSONObject json = remoteConfigJson;

        int idx = 0;
        Iterator<String> iterator = el.iterator();
        while (iterator.hasNext()) {
            String elem = iterator.next();
            // Every segment but the last must be a JSONObject. For example, with {"a":{"b":5}},
            // "a.b" as int returns 5, but "x.b" stops at x and returns the default.
            if (idx < SequencesKt.count(el) -1) {
                // 最後のインデックスが来る前はjsonをdigに行く
                PP3CJsonValue tmp = parseJsonValue(json, elem, JSONObject.class);
                res = tmp;
                // レスポンスにjsonが存在しなかった場合は無効値として打ち切る
                if (!res.isKeyExist() || res.isNull() || res.getValue() == null) {
                    res = new PP3CJsonValue(false,false, null);
                    break;
                }
                json = (JSONObject) res.getValue();
            } else {
                // 最後のキーに来たら利用者の期待する型でparseする
                PP3CJsonValue tmp = parseJsonValue(json, elem, kClass);
                res = tmp;
                break;
            }
            idx++;
        }

        // 取得できたデータが存在しない もしくは 利用者の期待する型ではなかった場合はデフォルト値を返す
        if (!res.isKeyExist() || res.isNull() || res.getValue() == null) {
            return def;
        }

        return res.getValue();
    }

    /**
     * Matching is strict on the runtime class org.json produced. An int request only accepts an
     * Integer, so a Long or Double value counts as missing. A type mismatch, like a missing key,
     * reports keyExist false.
     */
    public static PP3CJsonValue parseJsonValue(JSONObject json, String key, Class<?> type) {
        final boolean exist =  json.has(key);
        if (!exist) {
            return new PP3CJsonValue(false,false,null);
        }
        final boolean isNull = json.isNull(key);
        if (isNull) {
            return new PP3CJsonValue(exist,isNull,null);
        }

        Object value;
        try {
            value = json.get(key);

            if (type.equals(boolean.class) && value instanceof  Boolean) {
                return new PP3CJsonValue(exist,false,value);
            } else if (type.equals(int.class) && value instanceof Integer) {
                return new PP3CJsonValue(exist,false,value);
            } else if (type.equals(double.class) && value instanceof Double) {
                return new PP3CJsonValue(exist,false,value);
            } else if (type.equals(String.class) && value instanceof String) {
                return new PP3CJsonValue(exist,false,value);
            } else if (type.equals(JSONObject.class) && value instanceof  JSONObject) {
                return new PP3CJsonValue(exist,false,value);
            }
        }  catch (JSONException e) {
            // 取得できない場合は無効値を返す
        }

        return new PP3CJsonValue(false,false,null);
    }

    @Override
    public void setS3key(@Nullable String s3key) {
        // setS3key and setUpdateTime change memory only. Only updateRemoteConfig writes the
        // preference file.
        this.s3key = s3key;
    }

    @Override
    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public void updateRemoteConfig(@NotNull String s3key, long updateTime, @NotNull String appconfig) {
        // The s3key and update time are assigned before the JSON is parsed. A parse failure
        // therefore leaves them changed in memory, unsaved, with the old JSON still in place.
        this.s3key = s3key;
        this.updateTime = updateTime;
        try {
            this.remoteConfigJson = new JSONObject(appconfig);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        sharePreferences.putString("s3key",s3key);
        // The parsed object is serialized again, so the stored text is org.json's form rather than
        // the exact input.
        sharePreferences.putString("remote_config",String.valueOf(this.remoteConfigJson));
        sharePreferences.putLong("update_time",updateTime);
    }
}
