package jp.solvolor.Player;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

/** Tests that begin where the app's start ends: launched in Tokyo and at the live top. */
abstract class StartedAtLiveTop {
	ActivityController<ActCustomSchema> controller;
	ActCustomSchema act;

	@Before
	public void startToLiveTop() throws Exception {
		controller = Device.launchToLiveTop();
		act = controller.get();
	}

	@After
	public void end() {
		controller.pause().stop().destroy();
	}
}
