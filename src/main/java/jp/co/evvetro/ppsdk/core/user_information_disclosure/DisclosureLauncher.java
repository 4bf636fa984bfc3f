/*
 * Loads disclosure data in a coroutine on the main dispatcher and then opens one of two
 * activities, a dialog or a lower-half screen, with the loaded info in the intent. Each public
 * show method wraps its target activity in a callback and passes that callback with the model to
 * the loader. The loader is skipped entirely for the WebView type, so no screen opens from here
 * for that type. Both start methods return Unit so they fit the Kotlin Function1 that the loader
 * invokes.
 */
package jp.co.evvetro.ppsdk.core.user_information_disclosure;

import android.app.Activity;
import android.content.Intent;

import jp.co.evvetro.ppsdk.core.consts.PP3CUserInformationDisclosureType;
import jp.co.evvetro.ppsdk.core.user_information_disclosure.entity.DisclosureInfo;
import jp.co.evvetro.ppsdk.core.user_information_disclosure.model.DisclosureLoadCoroutineKt;
import jp.co.evvetro.ppsdk.core.user_information_disclosure.model.DisclosureModel;
import jp.co.evvetro.ppsdk.core.user_information_disclosure.view.PP3CUserInformationDisclosureDialogActivity;
import jp.co.evvetro.ppsdk.core.user_information_disclosure.view.PP3CUserInformationDisclosureLowerHalfActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Ref;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

public abstract class DisclosureLauncher {
    public static Function0 pendingCallback;

    public static void showDisclosure(final Activity activity, final DisclosureModel model) {
        final Function1 callback = info -> startDialogActivity(activity, (DisclosureInfo) info);
        loadWithCallback(model, callback);
    }

    public static void showLowerHalfDisclosure(final Activity activity, final DisclosureModel model) {
        final Function1 callback = info -> startLowerHalfActivity(activity, (DisclosureInfo) info);
        loadWithCallback(model, callback);
    }


    /**
     * Only non-WebView models are loaded; for the WebView type nothing happens and the callback
     * never runs.
     */
    private static void loadWithCallback(final DisclosureModel model, final Function1 callback ) {
        if (model.type != PP3CUserInformationDisclosureType.WebView) {
            loadDisclosureData(model, callback);
        }
    }

    // Loads the disclosure data in a coroutine and hands the result to the callback.
    private static void loadDisclosureData(final DisclosureModel model, final Function1 callback) {
        // Fresh holders are made for each call and passed by reference into the Kotlin loader
        // together with the callback.
        final Ref.ObjectRef objectRef = new Ref.ObjectRef();

        final Ref.ObjectRef job = new Ref.ObjectRef();
        // Each call builds its own scope on the main dispatcher and starts the coroutine at once,
        // since CoroutineStart.DEFAULT is used.
        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> DisclosureLoadCoroutineKt.loadDisclosure(model, job, objectRef, callback, continuation));
    }

    public static Unit startDialogActivity(final Activity activity, final DisclosureInfo info) {
        final Intent intent = new Intent(activity, PP3CUserInformationDisclosureDialogActivity.class);
        // Both start methods use the same key, and DisclosureInfo is Serializable so it can travel
        // as an extra.
        intent.putExtra("INTENT_KEY_DATA_ENTITY", info);
        activity.startActivity(intent);
        // Zero resource ids turn off the enter and exit animations.
        activity.overridePendingTransition(0, 0);
        return Unit.INSTANCE;
    }

    public static Unit startLowerHalfActivity(final Activity activity, final DisclosureInfo info) {
        final Intent intent = new Intent(activity, PP3CUserInformationDisclosureLowerHalfActivity.class);
        intent.putExtra("INTENT_KEY_DATA_ENTITY", info);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
        return Unit.INSTANCE;
    }
}
