package jp.solvolor.Player;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start: ActCustomSchema launched as the launcher does. launchShowsThePolicy is also the
 * README's start command; it writes what the screen shows to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

	@Test
	public void launchShowsThePolicy() throws Exception {
		Device.install(Device.TOKYO);
		ActivityController<ActCustomSchema> controller = Device.launch(LAUNCHER);
		ActCustomSchema act = controller.get();
		Device.runUntil(() -> Device.isShown(act.findViewById(ViewIds.v0)), 10000);
		assertTrue(act.getCurrentFragment() instanceof AreaCheckFragment);
		writeScreenshot(act, new File("target/start-screen.png"));
	}

	@Test
	public void agreeingRunsTheAreaCheckToTheLiveTop() throws Exception {
		Device.install(Device.TOKYO);
		ActCustomSchema act = Device.startToLiveTop(Device.launch(LAUNCHER));
		assertEquals("JP13", act.solvolorManager.getCurrentArea().id);
		assertTrue(act.solvolorManager.findStation("SOLA") != null);
	}

	static void writeScreenshot(ActCustomSchema act, File file) throws Exception {
		View root = act.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
