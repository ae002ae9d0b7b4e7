package eu.veltanix.relayboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/** Stores host, password and port as the preferences screen does, all as text. */
	private static void storeServer(String host, String password, int port) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("PREF_SERVER_NAME", host).putString("PREF_SERVER_PASSWORD", password)
				.putString("PREF_SERVER_TCP_PORT", Integer.toString(port)).commit();
	}

	private MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	/** Runs the paused main looper until the condition holds. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void startShowsConnectingToStoredHost() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			storeServer("127.0.0.1", "", silent.getLocalPort());
			start();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
			assertEquals("Connecting to 127.0.0.1", shadowOf((ProgressDialog) dialog).getMessage().toString());
		}
	}
}
