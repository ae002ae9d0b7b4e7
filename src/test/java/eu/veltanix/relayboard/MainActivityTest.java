package eu.veltanix.relayboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.RelayBoardServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private RelayBoardServer server;

	/**
	 * Either field may be null, because a test failed before setting it or cleared it after ending
	 * it itself.
	 */
	@After
	public void tearDown() throws IOException {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		if (server != null) {
			server.close();
		}
	}

	/** Starts the stand-in server and points the app at it. */
	private RelayBoardServer serve(int boards) throws IOException {
		// Port 0 lets the system choose a free port; the stored password must equal "secret" for
		// the login to succeed.
		server = new RelayBoardServer(0, "secret", boards);
		storeServer("127.0.0.1", "secret", server.getPort());
		return server;
	}

	/** Stores host, password and port as the preferences screen does, all as text. */
	private static void storeServer(String host, String password, int port) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("PREF_SERVER_NAME", host).putString("PREF_SERVER_PASSWORD", password)
				.putString("PREF_SERVER_TCP_PORT", Integer.toString(port)).commit();
	}

	private MainActivity connect() throws InterruptedException {
		// The tests treat a non-null gallery as proof that the login finished and the board count
		// arrived.
		MainActivity activity = start();
		waitFor(() -> activity._gallery != null);
		return activity;
	}

	private static RelayBoardDeviceView board(MainActivity activity, int board) {
		// The board index is zero-based, so board 1 is the one the server names "Relay Board 2" by
		// default.
		return activity._rbAdapter._relayBoardViews[board];
	}

	private static AlertDialog errorDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is itself an AlertDialog, so the connecting dialog is excluded here; the
		// result stays null until an error dialog is showing.
		return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? dialog : null;
	}

	private MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	/** Runs the paused main looper until the condition holds. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The limit is ten seconds. Idling delivers what background threads posted to the main
		// thread, and the short sleep gives those threads time to run.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void startShowsConnectingToStoredHost() throws Exception {
		// This socket accepts the connection into its backlog but never writes, so the app stays
		// in its connecting state.
		try (ServerSocket silent = new ServerSocket(0)) {
			storeServer("127.0.0.1", "", silent.getLocalPort());
			WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
			wifi.setWifiEnabled(false);
			MainActivity activity = start();
			// Wi-Fi was switched off before start, and the test expects the app to switch it back
			// on.
			assertTrue(wifi.isWifiEnabled());
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
			assertEquals("Connecting to 127.0.0.1", shadowOf((ProgressDialog) dialog).getMessage().toString());
			// No board to edit yet.
			shadowOf(activity).clickMenuItem(R.id.menuItempEditNames);
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
	}

	@Test
	public void loginShowsOneViewPerBoardTitledByTheServer() throws Exception {
		// The first name is the board's own, and the other eight name its relays.
		serve(3).setNames(2, "Garden", "1", "2", "3", "4", "5", "6", "7", "8");
		MainActivity activity = connect();
		assertEquals("Successfully connected to 127.0.0.1", ShadowToast.getTextOfLatestToast());
		assertEquals(3, activity._gallery.getAdapter().getCount());
		// A filled mark in the second of three places shows that this view is the second board.
		assertEquals(" ○  ●  ○  ", board(activity, 1)._textViewPosition.getText().toString());
		// Names arrive after the board count, so the test has to wait for them. Board 0 keeps the
		// server's default label.
		waitFor(() -> board(activity, 2)._textViewLabel.getText().toString().equals("Garden"));
		assertEquals("Relay Board 1", board(activity, 0)._textViewLabel.getText().toString());
	}

	@Test
	public void connectionErrorsShowTheirOwnMessage() throws Exception {
		serve(1);
		try (ServerSocket other = new ServerSocket(0)) {
			// Not a relay board server: a wrong first line; then one that closes at once.
			new Thread(() -> {
				try (Socket socket = other.accept()) {
					socket.getOutputStream().write("HTTP/1.0 400\n".getBytes());
					// Reading one byte waits until the client answers or closes. Only then is the
					// second connection accepted and closed at once, which makes the last two
					// cases depend on their order.
					socket.getInputStream().read();
					other.accept().close();
				} catch (IOException e) {
				}
			}).start();
			int closedPort;
			// The socket is closed straight away, so nothing listens on this port.
			try (ServerSocket closed = new ServerSocket(0)) {
				closedPort = closed.getLocalPort();
			}
			Object[][] cases = { { "127.0.0.1", "wrong", server.getPort(), "Wrong password" },
					{ "", "secret", server.getPort(), "Unknown or unreachable host" },
					{ "127.0.0.1", "secret", closedPort, "Unknown or unreachable host" },
					{ "127.0.0.1", "secret", other.getLocalPort(), "Protocol error: this is not a relay board server" },
					{ "127.0.0.1", "secret", other.getLocalPort(), "Connection error" } };
			for (Object[] c : cases) {
				storeServer((String) c[0], (String) c[1], (Integer) c[2]);
				start();
				waitFor(() -> errorDialog() != null);
				assertEquals(c[3], shadowOf(errorDialog()).getMessage().toString());
				// Each case gets a fresh activity. After the loop the field is cleared because the
				// last activity has already been destroyed.
				controller.pause().stop().destroy();
			}
		}
		controller = null;
	}

	@Test
	public void retryConnectsAgainAfterTheServerDropsTheSession() throws Exception {
		serve(1);
		MainActivity activity = connect();
		// The server keeps listening, so the retry can open a new session.
		server.closeSessions();
		waitFor(() -> errorDialog() != null);
		assertEquals("Disconnected from the server", shadowOf(errorDialog()).getMessage().toString());
		RelayBoardDeviceGallery dropped = activity._gallery;
		errorDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A new gallery and exactly one session show that a second login took place.
		waitFor(() -> activity._gallery != dropped && server.getSessionCount() == 1);
	}

	@Test
	public void relayStateFromTheServerChecksTheButtons() throws Exception {
		serve(2);
		MainActivity activity = connect();
		// 0x85 is binary 10000101, which should check buttons 0, 2 and 7 of board 1. Waiting on
		// button 7 assumes that one update sets all of them.
		server.setState(1, 0x85);
		waitFor(() -> board(activity, 1)._buttons[7].isChecked());
		for (int i = 0; i < 8; i++) {
			assertEquals("button " + i, i == 0 || i == 2 || i == 7, board(activity, 1)._buttons[i].isChecked());
			assertEquals(false, board(activity, 0)._buttons[i].isChecked());
		}
	}

	@Test
	public void touchingAButtonSwitchesTheRelay() throws Exception {
		serve(3);
		MainActivity activity = connect();
		RelayBoardDeviceView view = board(activity, 1);
		// Relay 6 is astable: on while held, and a swipe that cancels the touch releases it.
		activity._mainController.sc.SetAstabile(1, (byte) 0x40);
		view._buttons[6].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// On the server a press sets an astable bit and the release clears it, so relay 6 should
		// end up off.
		view._buttons[6].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		view._buttons[3].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view._buttons[3].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitFor(() -> view._buttons[3].isChecked());
		// Button 3 is not astable, so the press toggles bit 3 on (0x08). Bit 6 is clear, which
		// shows the cancel released relay 6.
		assertEquals(0x08, server.getState(1));
		assertEquals(0, server.getState(0));
	}

	@Test
	public void relayNamesFromTheServerShowOnTheBoard() throws Exception {
		serve(2).setNames(1, "Hall", "Lamp", "Fan", "Door", "Heater", "Pump", "Bell", "Gate", "Light");
		MainActivity activity = connect();
		waitFor(() -> board(activity, 1)._textViewLabel.getText().toString().equals("Hall"));
		// Relay names 1 to 8 go to buttons 0 to 7, as both the off text and the on text.
		assertEquals("Lamp", board(activity, 1)._buttons[0].getText().toString());
		assertEquals("Light", board(activity, 1)._buttons[7].getTextOn().toString());
		assertEquals("Relay 8", board(activity, 0)._buttons[7].getText().toString());
	}

	@Test
	public void closingTheAppDisconnects() throws Exception {
		serve(1);
		connect();
		controller.pause().stop().destroy();
		controller = null;
		// Destroying the activity should make the app close its session with the server.
		waitFor(() -> server.getSessionCount() == 0);
	}

	/** Edit names for the gallery's second board: types a name, relay names and one astable flag, then back. */
	private static void editSecondBoard(MainActivity activity, String name, int button) {
		// The second board is selected, so the editor's key ends in 2.
		activity._gallery.setSelection(1);
		shadowOf(activity).clickMenuItem(R.id.menuItempEditNames);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("RelayBoardDev2", started.intent.getStringExtra(SettingsActivity.KEY));
		ActivityController<SettingsActivity> edit = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup();
		SettingsActivity settings = edit.get();
		settings._relayBoardName.setText(name);
		for (int i = 0; i < 8; i++) {
			settings._relayName[i].setText(name + " " + i);
		}
		settings._relayAstabile[2].setChecked(true);
		// Turning the screen, which builds the screen anew, keeps what was typed.
		settings = edit.recreate().get();
		settings.onBackPressed();
		// Backing out shows a dialog, and the button passed in decides whether the edits are sent.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings.isFinishing());
		// The result is handed back to MainActivity here by the test itself.
		shadowOf(activity).receiveResult(started.intent, shadowOf(settings).getResultCode(), null);
		edit.pause().stop().destroy();
	}

	@Test
	public void editedNamesAreSentOnlyWhenChosen() throws Exception {
		serve(3);
		MainActivity activity = connect();
		editSecondBoard(activity, "Kept", DialogInterface.BUTTON_NEGATIVE);
		// Nothing can be waited for when nothing is sent, so a fixed pause gives any send time to
		// reach the server.
		Thread.sleep(700);
		assertEquals("Relay Board 2", server.getNames(1)[0]);
		assertEquals(0, server.getAstable(1));

		editSecondBoard(activity, "Porch", DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> board(activity, 1)._textViewLabel.getText().toString().equals("Porch"));
		assertEquals("[Porch, Porch 0, Porch 1, Porch 2, Porch 3, Porch 4, Porch 5, Porch 6, Porch 7]",
				Arrays.toString(server.getNames(1)));
		// Checking _relayAstabile[2] should send a mask with only bit 2 set, which is 0x04.
		assertEquals(0x04, server.getAstable(1));
		assertEquals("Porch 7", board(activity, 1)._buttons[7].getText().toString());
		assertEquals("Relay Board 1", server.getNames(0)[0]);
	}

	@Test
	public void preferencesTakeEffectAtOnce() throws Exception {
		RelayBoardServer first = serve(1);
		MainActivity activity = connect();
		shadowOf(activity).clickMenuItem(R.id.menuItemOpenPreferences);
		IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PreferenceActivity.class.getName(), opened.intent.getComponent().getClassName());
		PreferenceActivity screen = Robolectric.buildActivity(PreferenceActivity.class, opened.intent).setup().get();

		// Only the port preference changes; host and password still match the new server.
		server = new RelayBoardServer(0, "secret", 2);
		((EditTextPreference) screen.findPreference("PREF_SERVER_TCP_PORT")).setText(Integer.toString(server.getPort()));
		// The app should leave the first server and log in to the second, which has two boards.
		waitFor(() -> server.getSessionCount() == 1 && first.getSessionCount() == 0
				&& activity._gallery.getAdapter().getCount() == 2);
		first.close();

		((ListPreference) screen.findPreference("PREF_APP_ORIENTATION")).setValue("Portrait");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

		// Back from the preferences while disconnected: the app retries.
		server.closeSessions();
		waitFor(() -> errorDialog() != null);
		RelayBoardDeviceGallery dropped = activity._gallery;
		// The negative button should open the preferences, which the test then returns from
		// cancelled.
		errorDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		opened = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
		waitFor(() -> activity._gallery != dropped);

		controller.pause().stop().destroy();
		// The orientation is stored as a preference, so a new activity should come up in portrait
		// too.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, connect().getRequestedOrientation());
	}

	/** The width SetSize gives each relay button of a board of the given width. */
	private static int buttonWidth(int boardWidth) {
		// The result is truncated. For a 1000-pixel board, 500 * 0.8 gives 400.
		return (int) ((boardWidth / 2.0) * 0.8);
	}

	@Test
	public void boardSizesFollowTheScreen() throws Exception {
		serve(3);
		MainActivity activity = connect();
		// Until the layout pass runs, the width is 0.
		waitFor(() -> activity._gallery.getWidth() > 0);
		assertEquals(buttonWidth(activity._gallery.getWidth()), board(activity, 2)._buttons[0].getLayoutParams().width);

		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		shadowOf(Looper.getMainLooper()).idle();
		int width = activity._gallery.getWidth();
		assertTrue(width > activity._gallery.getHeight());
		// In landscape the test expects three boards across, sharing the width less 60. For
		// example, 1920 gives 620 per board and 248 per button.
		assertEquals(buttonWidth((width - 60) / 3), board(activity, 2)._buttons[0].getLayoutParams().width);
		// The selected board stays the second one after the configuration change.
		assertEquals(1, activity._gallery.getSelectedItemPosition());

		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean("PREF_APP_MULTI_LANDSCAPE_MODE", false).commit();
		shadowOf(Looper.getMainLooper()).idle();
		// With multi-board landscape turned off, one board again fills the gallery's width.
		assertEquals(buttonWidth(width), board(activity, 2)._buttons[0].getLayoutParams().width);
	}
}
