/*
 * Sits between the activity and the ServerCommunicator: it builds a communicator from the stored
 * host, password and port, listens for its events and forwards status, relay state and relay names
 * onward. Button presses from the GUI go the opposite way to the communicator, and every method
 * that uses sc needs RestartConnection to have run first.
 */
package eu.veltanix.relayboard;

import android.content.SharedPreferences;
import android.util.Log;

public class MainController implements ServerCommunicator.StatusChangeEventListener {

	private final static String TAG ="MainController";
	
	public MainController(SharedPreferences sh, MainActivity mainActivity) {
		Log.d(TAG, "Creating a new instance.");
		_sharedPreferences = sh;
		_mainActivity = mainActivity;
	}

	SharedPreferences _sharedPreferences;
	MainActivity _mainActivity;
	RelayBoardDeviceAdapter _rbAdapter;
	ServerCommunicator sc;

	/**
	 * Disconnects any previous communicator before creating a new one, so only one connection is
	 * active at a time.
	 */
	public void RestartConnection() {
		Log.d(TAG, "Restarting the connection.");
		if (sc != null) {
			sc.Disconnect();
		}

		String hostName = _sharedPreferences.getString("PREF_SERVER_NAME",
				"192.168.1.1");
		String passord = _sharedPreferences.getString("PREF_SERVER_PASSWORD",
						"");
		// The preferences screen stores the port as text; 10181 when the key is absent.
		int tcpPort = Integer.parseInt(_sharedPreferences.getString("PREF_SERVER_TCP_PORT",
				"10181"));

		sc = new ServerCommunicator(hostName, passord, tcpPort);
		sc.addStatusChangedEventListener(this);
		sc.Start();
	}

	public void setAdapter(RelayBoardDeviceAdapter rbda) {
		_rbAdapter = rbda;
	}

	/**
	 * The activity is told first; on success that call returns only after the GUI is rebuilt, and
	 * then default names are built: for 2 boards this gives two rows of 9, "Relay Board 1"
	 * followed by "Relay 1" to "Relay 8", then the same for board 2.
	 */
	@Override
	public void statusHaveChanged(ServerCommunicator.StatusChangedEvent evt) {
		_mainActivity.ServerCommunicatorChanged(evt.getStatus());
		if (evt.getStatus() == ServerCommunicator.ConnectionStatus.SucussfullyConnected) {
			_relayDescryptions = new String[sc
					.getCountOfBoardsConnectedToRemoteServer()][];
					for(int i=0;i<_relayDescryptions.length;i++)
					{
					_relayDescryptions[i] = new String[9];
					_relayDescryptions[i][0] = "Relay Board " + (i+1); 
					for(int j=1;j<_relayDescryptions[i].length;j++)
					{
						_relayDescryptions[i][j] = "Relay " + j;
					}
					}
		}
	}

	/**
	 * Events are dropped until setAdapter has supplied an adapter; the cast keeps only the low 8
	 * bits of the state.
	 */
	@Override
	public void recivedRelayState(ServerCommunicator.RecivedRelayStateEvent evt) {
		if(_rbAdapter != null){
			_rbAdapter.UpdateGuiButtonState(evt.getBoard(), (byte) evt.getState());
		}
		
	}

	String[][] _relayDescryptions;

	@Override
	public void recivedRelayNames(ServerCommunicator.RecivedRelayNamesEvent evt) {
		if(_rbAdapter != null){
			_rbAdapter.UpdateRelayNames(evt.getBoard(), evt.getNames());
		}
	}

	public String getCurrentHost() {
		return sc.getHost();
	}

	public void actionButtonPressed(int board, int button) {
		sc.SetPressed(board, button);
	}

	public void actionButtonReleased(int board, int button) {
		sc.SetReleased(board, button);
	}

	/**
	 * Sends a board's settings as SettingsActivity stores them: the name and the eight relay
	 * names, then the astable mask with bit i for Astab(i+1); then asks for the board's names
	 * again so the GUI shows what the server holds.
	 */
	public void SendBoardSettings(int board, SharedPreferences settings) {
		String[] names = new String[Settings.RELAY_COUNT + 1];
		names[0] = settings.getString("Name", "");
		int astabileMask = 0;
		for (int i = 1; i <= Settings.RELAY_COUNT; i++) {
			names[i] = settings.getString("Relay" + i, "");
			if (settings.getBoolean("Astab" + i, false)) {
				astabileMask |= 1 << (i - 1);
			}
		}
		sc.SendSetNames(names, board);
		sc.SetAstabile(board, (byte) astabileMask);
		sc.SendGetNames(board);
	}

	public int getCountOfBoardsConnectedToRemoteServer() {
		return sc.getCountOfBoardsConnectedToRemoteServer();
	}

	/**
	 * After this, sc is null and RestartConnection must run again before any other call.
	 */
	public void StopConnector() {
		sc.removeStatusChangedEventListener(this);
		if (sc != null) {
			sc.Disconnect();
		}
		sc = null;
	}
}
