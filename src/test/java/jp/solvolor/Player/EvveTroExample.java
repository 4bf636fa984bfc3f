package jp.solvolor.Player;

import android.app.Activity;

import java.util.HashMap;

import jp.co.evvetro.ppsdk.core.PPCheckInResult;
import jp.co.evvetro.ppsdk.core.PPSDKManager;
import jp.co.evvetro.ppsdk.core.consts.PP3CUserInformationDisclosureType;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Example: the location SDK's public calls a caller makes, once the app has started the SDK
 * (ActCustomSchema.checkAppPermissionAndStart, through util.EvveTroManager.start).
 */
final class EvveTroExample {
	/** Takes a fresh location and checks in against the stored geofences. */
	static void checkIn(Activity activity, Function3<String, String, PPCheckInResult, Unit> callback) {
		HashMap<String, String> option = new HashMap<>();
		option.put("timeout", "20");
		PPSDKManager.sharedManager(activity).updateLocationAndCheckIn(activity, option, callback);
	}

	/** Shows how the SDK uses the user's information, as a dialog, a web page or a lower-half sheet. */
	static void showDisclosure(Activity activity, PP3CUserInformationDisclosureType type, Runnable closed) {
		PPSDKManager.sharedManager(activity).showUserInformationDisclosure(activity, type, new HashMap<>(), () -> {
			closed.run();
			return Unit.INSTANCE;
		});
	}
}
