/*
 * Stand-in for the relay board server, the machine that drives the relay boards, which can't be
 * had here. It speaks the server's side of the line protocol as ServerCommunicator speaks it, over
 * one set of boards held in memory and shared by all clients, so that the app can be run and
 * tested against it. It listens on 127.0.0.1 only and prints each line it receives with the board
 * state that follows.
 *
 * Run: java stubs/RelayBoardServer.java <port> <password> <boards>
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RelayBoardServer implements Runnable {
	public static final String VERSION_LINE = "\uFEFFRelayBoardServer.Ver. 1.0";

	private final ServerSocket _serverSocket;
	private final String _password;
	private final int[] _states;
	private final int[] _astables;
	private final String[][] _names;
	private final List<Socket> _sessions = new CopyOnWriteArrayList<>();

	public RelayBoardServer(int port, String password, int boards) throws IOException {
		_serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		_password = password;
		_states = new int[boards];
		_astables = new int[boards];
		_names = new String[boards][];
		for (int b = 0; b < boards; b++) {
			_names[b] = new String[9];
			_names[b][0] = "Relay Board " + (b + 1);
			for (int i = 1; i < 9; i++) {
				_names[b][i] = "Relay " + i;
			}
		}
		Thread accepting = new Thread(this, "RelayBoardServer");
		accepting.setDaemon(true);
		accepting.start();
	}

	public static void main(String[] args) throws Exception {
		RelayBoardServer server = new RelayBoardServer(Integer.parseInt(args[0]), args[1],
				Integer.parseInt(args[2]));
		System.out.println("Relay board server on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}

	public int getPort() {
		return _serverSocket.getLocalPort();
	}

	public synchronized int getState(int board) {
		return _states[board];
	}

	public synchronized void setState(int board, int mask) {
		_states[board] = mask & 0xFF;
	}

	public synchronized int getAstable(int board) {
		return _astables[board];
	}

	public synchronized String[] getNames(int board) {
		return _names[board].clone();
	}

	public synchronized void setNames(int board, String... names) {
		_names[board] = names.clone();
	}

	/** The number of clients whose session is open. */
	public int getSessionCount() {
		return _sessions.size();
	}

	/** Drops every open session; the server goes on listening. */
	public void closeSessions() throws IOException {
		for (Socket session : _sessions) {
			session.close();
		}
	}

	public void close() throws IOException {
		_serverSocket.close();
		closeSessions();
	}

	@Override
	public void run() {
		try {
			while (true) {
				Socket session = _serverSocket.accept();
				_sessions.add(session);
				new Thread(() -> serve(session), "RelayBoardServer session").start();
			}
		} catch (IOException e) {
			// Closed.
		}
	}

	private void serve(Socket session) {
		try (session) {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(session.getInputStream(), StandardCharsets.UTF_8));
			Writer writer = new OutputStreamWriter(session.getOutputStream(), StandardCharsets.UTF_8);
			byte[] random = new byte[16];
			new SecureRandom().nextBytes(random);
			String challenge = toHex(random);
			writer.write(VERSION_LINE + "\nHash " + challenge + "\n");
			writer.flush();
			String line = reader.readLine();
			System.out.println(line);
			if (line == null || !line.equals("AuthHash " + toHex(sha512(_password + challenge)))) {
				writer.write("AuthStatus Refused\n");
				writer.flush();
				return;
			}
			writer.write("AuthStatus OK\nRepCount " + _states.length + "\n");
			writer.flush();
			while ((line = reader.readLine()) != null) {
				String reply = answer(line);
				System.out.println(line.replace('\0', '|') + "  -> states " + states());
				writer.write(reply);
				writer.flush();
			}
		} catch (IOException e) {
			// The session ends.
		} finally {
			_sessions.remove(session);
		}
	}

	/** Applies one client line to the boards and gives the reply lines, empty when there are none. */
	synchronized String answer(String line) {
		String[] words = line.split(" ");
		StringBuilder reply = new StringBuilder();
		switch (words[0]) {
		case "GetState":
			reply.append("RepState");
			for (int i = 1; i < words.length; i++) {
				int board = Integer.parseInt(words[i]);
				reply.append(' ').append(board).append(' ').append(_states[board]);
			}
			reply.append('\n');
			break;
		case "GetNames":
			for (int i = 1; i < words.length; i++) {
				int board = Integer.parseInt(words[i]);
				reply.append("RepNames ").append(board).append(' ');
				for (String name : _names[board]) {
					reply.append(name).append('\0');
				}
				reply.append('\n');
			}
			break;
		case "SetPress":
		case "SetRelea": {
			int board = Integer.parseInt(words[1]);
			int bit = 1 << Integer.parseInt(words[2]);
			boolean astable = (_astables[board] & bit) != 0;
			if (words[0].equals("SetPress")) {
				// An astable relay is on while its button is held; any other toggles on press.
				_states[board] = astable ? _states[board] | bit : _states[board] ^ bit;
			} else if (astable) {
				_states[board] &= ~bit;
			}
			break;
		}
		case "SetNames": {
			String[] parts = line.split(" ", 3);
			String[] names = parts.length == 3 ? parts[2].split("\0") : new String[0];
			if (names.length == 9) {
				_names[Integer.parseInt(parts[1])] = names;
			}
			break;
		}
		case "SetAstab":
			// Board and mask pairs; the app sends the mask as a signed byte.
			for (int i = 1; i + 1 < words.length; i += 2) {
				_astables[Integer.parseInt(words[i])] = Integer.parseInt(words[i + 1]) & 0xFF;
			}
			break;
		default:
			break;
		}
		return reply.toString();
	}

	private synchronized String states() {
		return Arrays.toString(_states);
	}

	private static byte[] sha512(String text) {
		try {
			return MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.US_ASCII));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}
}
