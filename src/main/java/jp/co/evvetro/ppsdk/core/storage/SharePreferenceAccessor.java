/*
 * Wraps Android SharedPreferences behind typed get and put calls, opening the file by name on each
 * call in private mode. Keys beginning "debug." are routed to a second file whose name is the main
 * name plus ".debug". Every write uses apply, so it updates memory at once and reaches disk
 * asynchronously. The log index counter keeps a read-increment-write sequence inside a
 * synchronized method.
 */
package jp.co.evvetro.ppsdk.core.storage;

import android.content.Context;

import java.util.Map;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shareアクセッサクラスです.
 */
public final class SharePreferenceAccessor implements PP3CSharePreferenceAccessorIF {

    @NotNull
    public final Context context;
    @NotNull
    public final String preferenceName;
    @NotNull
    public final String debugPreferenceName;

    public SharePreferenceAccessor(@NotNull Context applicationContext, @NotNull String preferenceName) {
        this.context = applicationContext;
        this.preferenceName = preferenceName;
        // For example, a preference name of "p" gives a debug file named "p.debug".
        this.debugPreferenceName = preferenceName + ".debug";
    }

    @NotNull
    public String resolvePreferenceName(@NotNull String key) {
        // The prefix match is case-sensitive, and the key itself is stored unchanged in the debug
        // file, prefix included.
        if (StringsKt.startsWith(key, "debug.", false)) {
            return debugPreferenceName;
        }
        return preferenceName;
    }

    @Override
    public boolean getBoolean(@NotNull String name, boolean def) {
        return context.getSharedPreferences(resolvePreferenceName(name), Context.MODE_PRIVATE).getBoolean(name, def);
    }

    /**
     * The serviceStart option to request the activity-recognition permission (true unless the
     * option was given as false), as PPSDKManager stores it.
     */
    public boolean isRequestActivityPermit() {
        return getBoolean("isRequestActivityPermit", true);
    }

    /** The serviceStart option to request the Bluetooth permissions (true unless given as false). */
    public boolean isRequestBluetoothPermit() {
        return getBoolean("isRequestBluetoothPermit", true);
    }

    /** The serviceStart option to request the notification permission (true unless given as false). */
    public boolean isRequestPushPermit() {
        return getBoolean("isRequestPushPermit", true);
    }

    @Override
    public int getInt(@NotNull String name, int def) {
        return context.getSharedPreferences(resolvePreferenceName(name), Context.MODE_PRIVATE).getInt(name, def);
    }

    @Override
    public boolean getKeyFlag(@NotNull String name) {
        // Reports whether the key is present at all, whatever its value, including a stored false
        // or 0.
        Map<String, ?> map = context.getSharedPreferences(resolvePreferenceName(name), Context.MODE_PRIVATE).getAll();
        return map.containsKey(name);
    }

    @Override
    public synchronized int getLogIdx() {
        // The counter always lives in the main file, ignoring debug routing. The first call
        // returns 1, then 2, and so on. The synchronized modifier only keeps calls on this one
        // instance from sharing a number.
        int idx = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).getInt("log_idx", 0);
        idx ++;
        context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit().putInt("log_idx", idx).apply();
        return idx;
    }

    @Override
    public long getLong(@NotNull String name, long def) {
        return context.getSharedPreferences(resolvePreferenceName(name), Context.MODE_PRIVATE).getLong(name, def);
    }

    @Override
    public String getString(@NotNull String name, @Nullable String def) {
        return context.getSharedPreferences(resolvePreferenceName(name), Context.MODE_PRIVATE).getString(name, def);
    }

    @Override
    public void putBoolean(@NotNull String name, boolean value) {
        context.getSharedPreferences(resolvePreferenceName(name), Context.MODE_PRIVATE).edit().putBoolean(name, value).apply();
    }

    @Override
    public void putInt(@NotNull String name, int value) {
        context.getSharedPreferences(resolvePreferenceName(name), Context.MODE_PRIVATE).edit().putInt(name, value).apply();
    }

    @Override
    public void putLong(@NotNull String name, long value) {
        context.getSharedPreferences(resolvePreferenceName(name), Context.MODE_PRIVATE).edit().putLong(name, value).apply();
    }

    @Override
    public void putString(@NotNull String name, @Nullable String value) {
        // With SharedPreferences, storing null removes the key, so later reads get the caller's
        // default.
        context.getSharedPreferences(resolvePreferenceName(name), Context.MODE_PRIVATE).edit().putString(name, value).apply();
    }

    @Override
    public void removeKey(@NotNull String name) {
        context.getSharedPreferences(resolvePreferenceName(name), Context.MODE_PRIVATE).edit().remove(name).apply();
    }
}
