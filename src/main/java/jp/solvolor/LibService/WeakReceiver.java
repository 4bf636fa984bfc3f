/*
 * Forwards broadcasts by reflection to a public method taking (Context, Intent) on an object held
 * only weakly, so registering the receiver does not keep that object alive. The method is resolved
 * once in the constructor, which throws if it is missing. When a broadcast arrives after the
 * object was collected, the receiver unregisters itself through the received context and logs any
 * failure.
 */
package jp.solvolor.LibService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import jp.solvolor.LibUtil.Logger;

/**
 * use this if broadcast handled by activity or fragment.
 */
@SuppressWarnings("unused")
public final class WeakReceiver extends BroadcastReceiver {

    static final Logger log = new Logger("WeakReceiver");

    private final WeakReference<Object> refObject;
    private final Method method;

    public WeakReceiver(Object obj, String method_name) {
        refObject = new WeakReference<>(obj);
        try {
            Class<?> cls = obj.getClass();
            // getMethod finds only public methods, including inherited ones, so a private or
            // protected handler makes the constructor throw.
            method = cls.getMethod(method_name, Context.class, Intent.class);
        } catch (Throwable th) {
            log.e(th);
            throw new RuntimeException("can't find method.", th);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Object obj = refObject.get();
        if (obj == null) {
            try {
                context.unregisterReceiver(this);
            } catch (Throwable th) {
                log.e(th);
            }
            return;
        }
        try {
            method.invoke(obj, context, intent);
        } catch (Throwable th) {
            log.e(th);
            // Failures inside the handler are logged and rethrown wrapped, so they reach the
            // broadcast dispatcher.
            throw new RuntimeException("can't call method.", th);
        }
    }
}
