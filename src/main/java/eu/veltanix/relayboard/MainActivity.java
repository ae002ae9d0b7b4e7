/*
 * Runs the single screen of a relay board remote control: it reads display settings, switches
 * Wi‑Fi on, creates a MainController and starts the server connection. Connection status,
 * preference changes and board count updates all arrive as Handler messages and are processed on
 * the main thread, which shows progress or error dialogs and rebuilds the RelayBoardDeviceGallery.
 * On a successful connection the reporting thread is held in a busy-wait until the GUI thread has
 * built the new board adapter, so the two threads share the _waitingForReInit flag.
 */
package eu.veltanix.relayboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

public class MainActivity extends Activity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	// ////////////////////////////////////WIFI/////////////////////////////////////////////

	private WifiManager wifiManager;

	/**
	 * Keeps the WifiManager in a field and only asks for Wi‑Fi to be enabled when it is off; it
	 * does not wait for the radio to come up before the connection is started in onCreate.
	 */
	private void turnOnWiFi() {
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}

	// ///////////////////////////////GUI////////////////////////////////////////////////
	private static final String TAG = "MainActivity";

	// // GUI Elements
	RelayBoardDeviceAdapter _rbAdapter;
	RelayBoardDeviceGallery _gallery;
	LinearLayout _linearLayoutMain;
	Intent IntentOpenPreferences;
	MainActivity mainActivity;

	/**
	 * Static so other activities can apply the same rule; the stored PREF_APP_ORIENTATION value is
	 * compared with entries 0, 1 and 2 of the PreferenceAppOrientationValues array, which map to
	 * sensor, portrait and landscape.
	 */
	static void setOrientation(Activity activity) {
		// / Set the orientation of the whole app depending on settings
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		String value = prefs
				.getString("PREF_APP_ORIENTATION", "Automatic");
		String[] items = activity.getResources().getStringArray(R.array.PreferenceAppOrientationValues);			
		// A stored value that matches none of the three entries leaves the requested orientation
		// unchanged.
		if (value.equals(items[0])) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} 
		else if (value.equals(items[1])) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} 
		else if (value.equals(items[2])) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	/**
	 * Order matters: the preferences and the main layout must exist before the controller is built
	 * and the connection started, because status messages can then arrive and add the gallery to
	 * _linearLayoutMain.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "OnCreate method.");

		// // Try to set device orientation.
		setOrientation(this);

		// // Try to turn on wifi
		turnOnWiFi();

		_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		_sharedPreferences.registerOnSharedPreferenceChangeListener(this);

		setContentView(R.layout.main);
		_linearLayoutMain = (LinearLayout) findViewById(R.id.linearLayoutMain);

		IntentOpenPreferences = new Intent(this, PreferenceActivity.class);
		mainActivity = this;

		// // Create MainController

		_mainController = new MainController(_sharedPreferences, this);
		
		// //Start connection.
		_mainController.RestartConnection();
	}

	/**
	 * Only the gallery is resized here; before the first successful connection _gallery is null
	 * and nothing happens.
	 */
	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		if (_gallery != null) {
			_gallery.RefreshSize();
		}
	}

	// //////////////////////settings//////////////////////////////////////////
	void OpenSettings() {
		// Returning from the preferences screen lands in onActivityResult, which may retry the
		// connection.
		startActivityForResult(IntentOpenPreferences,
				INTENT_SHOW_PREFERENCES_RESULT);
	}

	/**
	 * Any finished child activity triggers the same retry check in onActivityResult; only the
	 * edit names result is told apart by its request code.
	 */
	public static final int INTENT_SHOW_PREFERENCES_RESULT = 0;
	public static final int INTENT_SHOW_EDIT_NAMES = 1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menuItemOpenPreferences:
			OpenSettings();
			break;
		case R.id.menuItempEditNames:
			OpenEditNames();
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Edits the settings of the board shown in the gallery, stored under "RelayBoardDev" + its
	 * number from 1; there is nothing to edit before the boards are shown.
	 */
	private void OpenEditNames() {
		if (_gallery != null) {
			_editedBoard = _gallery.getSelectedItemPosition();
			Intent intent = new Intent(this, SettingsActivity.class);
			intent.putExtra(SettingsActivity.KEY, "RelayBoardDev" + (_editedBoard + 1));
			startActivityForResult(intent, INTENT_SHOW_EDIT_NAMES);
		}
	}

	int _editedBoard;

	/**
	 * Retries only while the flag is false, which holds from start-up until SucussfullyConnected
	 * and again after Disconnected or Idle. Otherwise, board settings the user chose to send go
	 * to the server.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!_properlyConnectedAndInitialized) {
			RetryConnection();
		} else if (requestCode == INTENT_SHOW_EDIT_NAMES && resultCode == RESULT_OK) {
			_mainController.SendBoardSettings(_editedBoard, getApplicationContext()
					.getSharedPreferences("RelayBoardDev" + (_editedBoard + 1), Context.MODE_PRIVATE));
		}
	}

	/**
	 * Progress dialog that is displayed during connection procedure.
	 */
	private ProgressDialog _connectionDialog;

	/**
	 * Built once on first use and reused, so every later status message updates the same dialog
	 * instead of stacking new ones.
	 */
	private ProgressDialog getConnectingDialog() {
		if (_connectionDialog == null) {
			_connectionDialog = new ProgressDialog(this);

			_connectionDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_connectionDialog
					.setTitle(getString(R.string.MainActivityConnectingToServer));
			_connectionDialog.setMessage(getString(R.string.MainActivityPleaseWait));
			// Lets the user leave a hanging connection attempt and correct host, port or password.
			_connectionDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
					getString(R.string.MainActivitySettings),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							OpenSettings();
						}
					});
		}
		return _connectionDialog;
	}

	private AlertDialog _errorDialog;

	/**
	 * Created lazily and reused; it cannot be cancelled, so the user must choose Retry or Settings
	 * to close it.
	 */
	private AlertDialog getErrorDialog() {
		if (_errorDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// This text is always replaced through setMessage before the handler shows the dialog.
			builder.setMessage("Meassage")
					.setTitle(getString(R.string.MainActivityError))
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(getString(R.string.MainActivityRetry),
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int id) {
									RetryConnection();
								}
							})
					.setNegativeButton(getString(R.string.MainActivitySettings),
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int id) {
									OpenSettings();
								}
							});
			_errorDialog = builder.create();
		}
		return _errorDialog;
	}

	protected void RetryConnection() {
		_mainController.RestartConnection();
	}

	/** Handles multi threading and communication between threads. */
	private Handler handler = new Handler() {
		// The Handler is created while the activity is constructed on the main thread, so all of
		// these cases run there and may touch views and dialogs.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Rebuilds the gallery using the board count reported by the server, not the stored
			// preference value.
			case MSG_BOARD_COUNT_CHANGED:
				// It will "automatically" reinitialize View
				ReinitializeGUIIfNecessary();
				break;
			case MSG_BOARD_ORIENTATION_CHANGED:
				setOrientation(MainActivity.this);
				if (_gallery != null) {
					_gallery.RefreshSize();
				}
				break;

			case MSG_COMUNICATOR_STATUS_CHAGNED:
				// msg.obj carries the status passed to ServerCommunicatorChanged.
				final ServerCommunicator.ConnectionStatus status = (ServerCommunicator.ConnectionStatus) msg.obj;

				switch (status) {
				case Disconnected:
					 _properlyConnectedAndInitialized = false;
					getConnectingDialog().dismiss();
					getErrorDialog().setMessage(
							getString(R.string.MainActivityDisconnectedFromServer));
					getErrorDialog().show();
					break;
				case Connecting:
					getErrorDialog().dismiss();
					getConnectingDialog().setMessage(
							getString(R.string.MainActivityConnectingTo) + " " + _mainController.getCurrentHost());
					getConnectingDialog().show();
					break;
				case SucussfullyConnected:
					getConnectingDialog().dismiss();
					Toast.makeText(MainActivity.this,
									getString(R.string.MainActivitySuccessfullyConnectedTo) + " " + _mainController.getCurrentHost(),
							Toast.LENGTH_LONG).show();
					// The GUI is rebuilt before the flag is set, and that rebuild also releases
					// the thread waiting in ServerCommunicatorChanged.
					ReinitializeGUIIfNecessary();
					_properlyConnectedAndInitialized = true;
					break;
				case ConnectionError:
					getConnectingDialog().dismiss();
					getErrorDialog().setMessage(
							getString(R.string.MainActivityConnectionError));
					getErrorDialog().show();
					break;
				case ProtocolError:
					getConnectingDialog().dismiss();
					getErrorDialog().setMessage(
							getString(R.string.MainActivityProtocolError));
					getErrorDialog().show();
					break;
				case Idle:
					_properlyConnectedAndInitialized = false;
					// This must not happen.
					assert (false);
					break;
				// Only the text of the already visible connecting dialog changes here; it stays
				// open.
				case AuthorizedReaddingData:
					getConnectingDialog().setMessage(
							getString(R.string.MainActivityReadingDataFromServer));
					break;
				case UnknownHost:
					getConnectingDialog().dismiss();
					getErrorDialog().setMessage(
							getString(R.string.MainActivityUnknownHost));
					getErrorDialog().show();
					break;
				case WrogPassword:
					getConnectingDialog().dismiss();
					getErrorDialog().setMessage(
							getString(R.string.MainActivityWrongPassword));
					getErrorDialog().show();
					break;
				}

				break;
			// Host, password and port changes all restart the connection with the newly stored
			// values.
			case MSG_BOARD_SERVER_SETTINGS_CHANGED:
				_mainController.RestartConnection();
				break;
			}
		}
	};
	// ///////////Variables//////////////////

	SharedPreferences _sharedPreferences;
	private boolean _properlyConnectedAndInitialized = false;
	/**
	 * Set true by the reporting thread and cleared by ReinitializeGUIIfNecessary on the GUI
	 * thread.
	 */
	private volatile boolean _waitingForReInit = true;
	String GetLastSettingsChange;
	MainController _mainController;

	/**
	 * Codes for Message.what; they only need to differ from each other within this handler.
	 */
	public final static int MSG_BOARD_COUNT_CHANGED = 3;
	public final static int MSG_BOARD_ORIENTATION_CHANGED = 4;
	public final static int MSG_COMUNICATOR_STATUS_CHAGNED = 6;
	public final static int MSG_BOARD_SERVER_SETTINGS_CHANGED = 7;

	boolean _updatePreferencesBoardCount = false;
	boolean _updatePreferencesServerNameOrPassword = false;

	////////////////Methods//////////////////
	
	public void ServerCommunicatorChanged(final ServerCommunicator.ConnectionStatus status) {
		// Called from the communicator's listener callback; the status is posted to the handler
		// rather than handled here, so dialogs are never touched off the main thread. On success
		// the flag is raised before posting, so the GUI thread cannot clear it first.
		if (status == ServerCommunicator.ConnectionStatus.SucussfullyConnected)
			_waitingForReInit = true;
		handler.sendMessage(Message.obtain(handler,
				MSG_COMUNICATOR_STATUS_CHAGNED, status));		
		// On success the calling thread polls every 5 ms until the GUI has built its adapter, so
		// the controller's follow-up work runs only after the board views exist.
		if(status == ServerCommunicator.ConnectionStatus.SucussfullyConnected){
			// Block the caller until the GUI thread has rebuilt the board views.
			while(_waitingForReInit){
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}					
			}
		}
	}

	/**
	 * Replaces the whole gallery: drop the old view, build an adapter sized by the controller's
	 * board count, wire it to the controller, then attach a new gallery.
	 */
	private void ReinitializeGUIIfNecessary() {
		try {
			// Any exception while removing the old gallery is swallowed so the rebuild always goes
			// on.
			_linearLayoutMain.removeView(_gallery);
		} catch (Exception e){
		}

		_rbAdapter= new RelayBoardDeviceAdapter(this, _mainController
					.getCountOfBoardsConnectedToRemoteServer());
		
		_rbAdapter.SetController(_mainController);
		
		// The waiting thread is released as soon as the adapter exists, before the gallery is
		// created and added.
		_waitingForReInit = false;
		_gallery = new RelayBoardDeviceGallery(this,_rbAdapter);
		_gallery.setAdapter(_rbAdapter);

		_linearLayoutMain.addView(_gallery);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (_updatePreferencesBoardCount == true) {
			_updatePreferencesBoardCount = false;
		}
	}

	/**
	 * Stops preference changes and the communicator first so no more callbacks reach a
	 * half-torn-down activity, then clears the views.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();
		Log.d(TAG, "onDestroy");
		_sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		_mainController.StopConnector();
		_mainController = null;

		_rbAdapter = null;
		_linearLayoutMain.removeAllViews();
		_gallery = null;
	}

	void reinitializeGUIForNumberOfBoards(int boardCount) {
	}

	void updatePrferencesOrBoardCount() {
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void startConnection() {
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only changes in the default preferences that were registered in onCreate are handled;
		// each key is turned into a handler message instead of being acted on here.
		if ( sharedPreferences.equals(_sharedPreferences))
		{
			
			if(key.equals(PreferenceActivity.KEY_PREF_BOARD_COUNT))
			{
				handler.sendEmptyMessage(MSG_BOARD_COUNT_CHANGED);
			}
			else if(key.equals(PreferenceActivity.KEY_PREF_ORIENTATION)||
					key.equals(PreferenceActivity.KEY_PREF_MULTI_LANDSCAPE))
			{
				handler.sendEmptyMessage(MSG_BOARD_ORIENTATION_CHANGED);
			}
			else if(key.equals(PreferenceActivity.KEY_PREF_SERVER_NAME)||
					key.equals(PreferenceActivity.KEY_PREF_SERVER_PASSWORD)||
					key.equals(PreferenceActivity.KEY_PREF_SERVER_TCP_PORT))
					{
				handler.sendEmptyMessage(MSG_BOARD_SERVER_SETTINGS_CHANGED);
					}
		}
		
	}
}
