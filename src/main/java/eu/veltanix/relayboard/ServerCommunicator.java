/*
 * Keeps one TCP session with a relay board server on a background thread and turns its line-based
 * text protocol into listener events. Start spawns a thread that runs run(): it connects, answers
 * a hash challenge with a SHA-512 digest of the password, reads the board count, requests names
 * and states, then loops reading lines and dispatching them through ParseCommand. Outgoing
 * commands from UI callers, the 500 ms polling timer and the connection thread all go through the
 * synchronized SendCommand on one shared writer. Status changes, relay states and relay names
 * reach registered StatusChangeEventListener instances synchronously, on whichever thread produced
 * them.
 */
package eu.veltanix.relayboard;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Timer;
import java.util.TimerTask;

public class ServerCommunicator implements Runnable {
	private static final String TAG = "ServerCommunicator";
	/**
	 * Compared for exact equality with the first space-separated token of the server's first line,
	 * so the leading byte order mark must be present there too.
	 */
	static final String CommandInProtFirstLine = "\uFEFFRelayBoardServer.Ver.";
	static final String CommandInProtHash = "Hash";
	static final String CommandInProtAuthStatusOk = "AuthStatus OK";
	static final String CommandInRepState = "RepState";
	static final String CommandInRepCount = "RepCount";
	static final String CommandInRepNames = "RepNames";
	static final String CommandInRepAstab = "RepAstab";
	static final String CommandOutProtAuthHash = "AuthHash";
	static final String CommandOutGetState = "GetState";
	static final String CommandOutSetReleased = "SetRelea";
	static final String CommandOutSetPressed = "SetPress";
	static final String CommandOutGetNames = "GetNames";
	static final String CommandOutSetNames = "SetNames";
	static final String CommandOutSetAstabile = "SetAstab";

	/**
	 * Reported through setCommunicatorState; a good session moves from Connecting through
	 * AuthorizedReaddingData to SucussfullyConnected, otherwise run() ends in one of the error
	 * states.
	 */
	public enum ConnectionStatus {
		Idle, Connecting, WrogPassword, ProtocolError, ConnectionError, UnknownHost, Disconnected, AuthorizedReaddingData, SucussfullyConnected
	}

	private String _host;
	private String _password;
	private int _tcpPort;
	private Socket _socket = null;
	/**
	 * Cleared by Disconnect before the socket closes, which lets the end of run() tell a local
	 * disconnect from a dropped connection.
	 */
	private boolean _connected = false;
	private boolean _authorizated = false;
	private boolean _wrongPassword = false;
	private BufferedReader _reader;
	private BufferedWriter _writer;
	private ConnectionStatus _communicatorState = ConnectionStatus.Idle;
	/** Created when polling starts, so a session that fails before it leaves no timer thread. */
	private Timer _schedulerTimer;
	/**
	 * Runs on the timer's own thread every 500 ms once run() reaches SucussfullyConnected, polling
	 * the state of every known board.
	 */
	private TimerTask _scheduleCheckRelayStateTimerTask = new TimerTask() {
		@Override
		public void run() {
			SendGetState();
		}
	};

	ServerCommunicator(String host, String password, int tcpPort) {
		Log.d(TAG, "Creating new instance.");
		_host = host;
		_password = password;
		_tcpPort = tcpPort;
	}

	/**
	 * Set from the server's RepCount reply; it bounds the board indexes sent by SendGetState and
	 * SendGetAllNames and stays 0 until that reply arrives.
	 */
	private int _countOfBoardsConnectedToRemoteServer;

	public int getCountOfBoardsConnectedToRemoteServer() {
		return _countOfBoardsConnectedToRemoteServer;
	}

	public ConnectionStatus getCommunicatorState() {
		return _communicatorState;
	}

	/**
	 * Listeners run synchronously on the calling thread, which for every state except Connecting
	 * and Idle is the connection thread.
	 */
	private void setCommunicatorState(ConnectionStatus state) {
		_communicatorState = state;
		fireStatusChangedEvent(new StatusChangedEvent(this, state));
	}

	public boolean isAuthorizated() {
		return _authorizated;
	}

	public void setHost(String host) {
		_host = host;
	}

	/**
	 * The session runs on a new thread so the caller is not blocked while connecting or reading;
	 * an earlier connected socket is closed first.
	 */
	public void Start() {
		Log.d(TAG, "Starting the server.");

		if (null != _socket && _socket.isConnected())
			try {
				_socket.close();
			} catch (IOException e) {
			}

		setCommunicatorState(ConnectionStatus.Connecting);
		Thread t = new Thread(this);
		t.start();
	}

	void Disconnect() {
		Log.d(TAG, "Disconnecting.");

		// Cleared before closing so the ending read loop in run() skips the Disconnected event;
		// this method reports Idle instead.
		_connected = false;
		// Before any connection _socket is null, and the NullPointerException is swallowed.
		try {
			_socket.close();
		} catch (UnknownHostException e) {
		} catch (IOException e) {
		} catch (NullPointerException e) {
		}
		setCommunicatorState(ConnectionStatus.Idle);
	}

	boolean IsConnected() {

		// A closed socket still reports that it was connected once.
		return (_socket != null) ? _socket.isConnected() && !_socket.isClosed() : false;
	}

	/**
	 * Synchronized because the timer thread, the connection thread and UI callers share one
	 * writer; each call writes a whole line and flushes it. Write errors, and commands sent before
	 * run() has opened the writer, are dropped, so a lost connection shows up only through the
	 * read loop in run().
	 */
	synchronized void SendCommand(String line) {

		try {
			_writer.write(line);
			_writer.flush();
		} catch (IOException e) {
		} catch (NullPointerException e) {
		}
	}

	void SetPressed(int board, int relay) {
		SendCommand(CommandOutSetPressed + " " + Integer.toString(board) + " " + Integer.toString(relay) + "\n");
	}

	void SetReleased(int board, int relay) {
		SendCommand(CommandOutSetReleased + " " + Integer.toString(board) + " " + Integer.toString(relay) + "\n");
	}

	/**
	 * The state is narrowed to a byte before it reaches the event, so only values from -128 to 127
	 * pass unchanged; 200 would arrive as -56.
	 */
	void UpdateGuiButtonState(int board, int state) {
		fireRecivedRelayStateEvent(new RecivedRelayStateEvent(this, board, (byte) state));
	}

	/**
	 * Sends each array index as the board number followed by its value, so {3, 0} becomes
	 * "SetAstab 0 3 1 0".
	 */
	void SetAstabile(int[] table) {
		String temp = CommandOutSetAstabile;
		for (int i = 0; i < table.length; ++i) {
			temp += " " + i + " " + table[i];
		}
		temp += "\n";
		SendCommand(temp);
	}

	void CommandRepState(String[] command) {
		// RepState [Board State Board2 State2 ...]
		// length 1 + n*2

		if (command.length % 2 == 1 && command.length >= 3) {
			// The odd-length check keeps i+2 in range. Example: "RepState 0 5 1 3" has length 5;
			// i=0 gives board 0 state 5, i=2 gives board 1 state 3, and i=4 ends the loop.
			for (int i = 0; i < command.length - 1; i += 2) {
				UpdateGuiButtonState(Integer.parseInt(command[i + 1]),
						Integer.parseInt(command[i + 2]));
			}
		}
	}

	/**
	 * Expects the count as the second token, as in "RepCount 3".
	 */
	void CommandRepCount(String[] command) {
		_countOfBoardsConnectedToRemoteServer = Integer.parseInt(command[1]);
	}

	void SetAstabile(int board, byte value) {
		SendCommand(CommandOutSetAstabile + " " + board + " " + value + "\n");
	}

	/**
	 * With three boards this sends "GetState 0 1 2"; with a count of 0 it sends the bare command.
	 */
	void SendGetState() {
		String temp = CommandOutGetState;
		for (int i = 0; i < _countOfBoardsConnectedToRemoteServer; ++i) {
			temp += " " + i;
		}
		temp += "\n";
		SendCommand(temp);
	}

	void SendGetNames(int i) {
		SendCommand(CommandOutGetNames + " " + Integer.toString(i) + "\n");
	}

	void SendGetAllNames() {
		String temp = CommandOutGetNames;
		for (int i = 0; i < _countOfBoardsConnectedToRemoteServer; ++i) {
			temp += " " + i;
		}
		temp += "\n";
		SendCommand(temp);
	}

	void SendSetNames(String[] names, int board) {
		// SetNames board [Names ....]{\0}
		String temp = CommandOutSetNames + " " + board + " ";

		// Each name is terminated by a NUL character, the separator CommandRepNames splits on.
		for (int i = 0; i < names.length; ++i) {
			temp += names[i] + '\0';
		}
		// Newlines inside names become spaces so the whole command stays one protocol line before
		// its terminating newline.
		temp = temp.replace("\n", " ") + "\n";
		SendCommand(temp);
	}

	/**
	 * The first token selects the handler: RepState may appear anywhere inside it, the other
	 * replies must match exactly, and unknown replies are ignored.
	 */
	void ParseCommand(String command) {
		if (command != null) {
			String[] splitedCommand = command.split(" ");
			if (splitedCommand[0].contains(CommandInRepState)) {
				CommandRepState(splitedCommand);
			} else if (splitedCommand[0].equals(CommandInRepCount)) {
				CommandRepCount(splitedCommand);
			} else if (splitedCommand[0].equals(CommandInRepNames)) {
				// Gets the raw line rather than the tokens so names containing spaces survive.
				CommandRepNames(command);
			} else if (splitedCommand[0].equals(CommandInRepAstab)) {
				CommandRepAstab(splitedCommand);
			}
		}
	}

	private void CommandRepAstab(String[] splitedCommand) {
	}

	private void CommandRepNames(String command) {
		// A limit of three parts keeps every space after the board number inside the names part.
		String[] temp = command.split(" ", 3);
		if (temp.length == 3) {
			int board = Integer.parseInt(temp[1]);
			String[] names = temp[2].split("\0");
			// String.split drops trailing empty pieces, so a final NUL adds none; the event fires
			// only for exactly nine pieces and other replies are dropped.
			if (names.length == 9) {
				fireRecivedRelayNamesEvent(new RecivedRelayNamesEvent(this, board, names));
			}
		}
	}

	@Override
	public void run() {

		_wrongPassword = false;
		// A null or empty host reports UnknownHost without any connection attempt.
		if (null != _host && !_host.equals("")) {

			try {
				_socket = new Socket(_host, _tcpPort);
				_reader = new BufferedReader(new InputStreamReader(
						_socket.getInputStream(), "UTF8"));
				_writer = new BufferedWriter(new OutputStreamWriter(
						_socket.getOutputStream(), "UTF8"));

			} catch (UnknownHostException e) {
				setCommunicatorState(ConnectionStatus.UnknownHost);
				return;
			} catch (IOException e) {
				// Any other I/O failure while opening the socket is also reported as UnknownHost.
				setCommunicatorState(ConnectionStatus.UnknownHost);
				return;
			}

			_connected = _socket.isConnected();
			String[] line;

			// Protocol version check
			try {
				// The handshake order is fixed: version line, then "Hash <challenge>", then this
				// client's AuthHash, then the exact line "AuthStatus OK".
				if (!_reader.readLine().split(" ")[0].equals(CommandInProtFirstLine)) {
					_connected = false;
					_socket.close();
					setCommunicatorState(ConnectionStatus.ProtocolError);
					return;
				}

				// Hash request
				line = _reader.readLine().split(" ");
				if (!line[0].equals(CommandInProtHash)) {
					_connected = false;
					_socket.close();
					setCommunicatorState(ConnectionStatus.ProtocolError);
					return;
				}
				String challenge = line[1];

				// Hash sent
				// The digest covers the password immediately followed by the challenge, as ASCII
				// bytes, and is sent as 128 uppercase hex characters.
				MessageDigest md = MessageDigest.getInstance("SHA-512");
				md.update((_password + challenge).getBytes("ASCII"));
				byte[] sha512hash = md.digest();

				_writer.write(CommandOutProtAuthHash + " "
						+ toHexString(sha512hash) + "\n");
				_writer.flush();

				// Confirmation OK retrieved
				if (!_reader.readLine().equals(CommandInProtAuthStatusOk)) {
					// Any reply other than the exact OK line is treated as a rejected password.
					_wrongPassword = true;
					_connected = false;
					setCommunicatorState(ConnectionStatus.WrogPassword);
					_socket.close();
					return;
				}
				_authorizated = true;

			} catch (IOException | NullPointerException e) {
				// Connection problem; a null line means the server closed the connection.
				_connected = false;
				setCommunicatorState(ConnectionStatus.ConnectionError);
				return;
			} catch (NoSuchAlgorithmException e) {
				// SHA-512 algorithm problem.
				e.printStackTrace();
				return;
			}

			// reading initial data from remote server
			try {
				setCommunicatorState(ConnectionStatus.AuthorizedReaddingData);
				// The server must announce the board count first; names and states are requested
				// only after it is known, since both commands list indexes 0 to count-1.
				line = _reader.readLine().split(" ");
				if (!line[0].equals(CommandInRepCount)) {
					_connected = false;
					_socket.close();
					setCommunicatorState(ConnectionStatus.Disconnected);
					return;
				}
				CommandRepCount(line);
				SendGetAllNames();
				SendGetState();
			} catch (IOException | NullPointerException e) {
				// A null line: the server closed the connection before sending the count.
				setCommunicatorState(ConnectionStatus.Disconnected);
				_connected = false;
				return;
			}
			setCommunicatorState(ConnectionStatus.SucussfullyConnected);
			// Polling starts at once and repeats every 500 ms until the read loop ends.
			_schedulerTimer = new Timer("Get relay state scheduler timer");
			_schedulerTimer.schedule(_scheduleCheckRelayStateTimerTask, 0, 500);

			// Reading data
			try {
				while (_socket.isConnected()) {
					String command = _reader.readLine();
					// End of stream: the remote side closed the connection
					if (command == null)
						break;
					ParseCommand(command);
				}
			} catch (IOException e) {
				// Connection problem
			}
			// _connected is still true only when the server or an I/O error ended the session;
			// after Disconnect it is false and Idle was already reported.
			if (_connected) {
				setCommunicatorState(ConnectionStatus.Disconnected);
			} else {
				_connected = false;
			}
			// A cancelled java.util.Timer accepts no further tasks.
			_schedulerTimer.cancel();

		} else {
			setCommunicatorState(ConnectionStatus.UnknownHost);
		}
	} // End of run method.

	/**
	 * Maps each byte to two hex digits, high nibble first; masking with 0xFF makes negative bytes
	 * positive, so 0x3A (58) gives 58/16=3 and 58%16=10, "3A", and -1 gives "FF".
	 */
	public static String toHexString(byte[] bytes) {
		char[] hexArray = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };

		char[] hexChars = new char[bytes.length * 2];

		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;

			hexChars[j * 2] = hexArray[v / 16];
			hexChars[j * 2 + 1] = hexArray[v % 16];
		}

		return new String(hexChars);
	}

	/*
	 * EVENTS
	 */

	protected EventListenerList listenerList = new EventListenerList();

	/**
	 * One listener receives all three kinds of notification, each called on the thread that raised
	 * it.
	 */
	public interface StatusChangeEventListener extends EventListener {
		public void statusHaveChanged(StatusChangedEvent evt);

		public void recivedRelayState(RecivedRelayStateEvent evt);

		public void recivedRelayNames(RecivedRelayNamesEvent evt);

	}

	public class StatusChangedEvent extends EventObject {
		private static final long serialVersionUID = -7930788897813031932L;

		private ConnectionStatus _currentState;

		public StatusChangedEvent(Object source, ConnectionStatus currentState) {
			super(source);

			_currentState = currentState;
		}

		public ConnectionStatus getStatus() {
			return _currentState;
		}
	}

	public class RecivedRelayStateEvent extends EventObject {
		private static final long serialVersionUID = -6235075851670250592L;

		private int _board;
		private int _state;

		public RecivedRelayStateEvent(Object source, int board, byte state) {
			super(source);

			_board = board;
			_state = state;
		}

		public int getBoard() {
			return _board;
		}

		public int getState() {
			return _state;
		}
	}

	public class RecivedRelayNamesEvent extends EventObject {
		private static final long serialVersionUID = 8778284997107609784L;

		private String[] _names;
		private int _board;

		public RecivedRelayNamesEvent(Object source, int board, String[] names) {
			super(source);

			_names = names;
			_board = board;
		}

		public String[] getNames() {
			return _names;

		}

		public int getBoard() {
			return _board;
		}
	}

	/**
	 * Listeners are stored under the StatusChangeEventListener class key, the only key the fire
	 * methods deliver to.
	 */
	public void addStatusChangedEventListener(StatusChangeEventListener listener) {
		listenerList.add(StatusChangeEventListener.class, listener);
	}

	public void removeStatusChangedEventListener(StatusChangeEventListener listener) {
		listenerList.remove(StatusChangeEventListener.class, listener);
	}

	void fireStatusChangedEvent(StatusChangedEvent evt) {
		Object[] listeners = listenerList.getListenerList();
		// Each listener occupies two elements - the first is the listener class
		// and the second is the listener instance
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == StatusChangeEventListener.class) {
				((StatusChangeEventListener) listeners[i + 1]).statusHaveChanged(evt);
			}
		}
	}

	void fireRecivedRelayStateEvent(RecivedRelayStateEvent evt) {
		Object[] listeners = listenerList.getListenerList();
		// Each listener occupies two elements - the first is the listener class
		// and the second is the listener instance
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == StatusChangeEventListener.class) {
				((StatusChangeEventListener) listeners[i + 1]).recivedRelayState(evt);
			}
		}
	}

	void fireRecivedRelayNamesEvent(RecivedRelayNamesEvent evt) {
		Object[] listeners = listenerList.getListenerList();
		// Each listener occupies two elements - the first is the listener class
		// and the second is the listener instance
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == StatusChangeEventListener.class) {
				((StatusChangeEventListener) listeners[i + 1]).recivedRelayNames(evt);
			}
		}
	}

	/*
	 * EVENTS END
	 */

	public String getHost() {
		return _host;
	}

}
