/*
 * Feeds reply lines straight to ServerCommunicator.ParseCommand and records the events its
 * listeners receive, without opening any connection. It checks which replies become events and
 * that a removed listener hears nothing.
 */
package eu.veltanix.relayboard;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerCommunicatorTest {
	/** Writes each event it gets as a short text. */
	static class Recorder implements ServerCommunicator.StatusChangeEventListener {
		final List<String> events = new ArrayList<>();

		public void statusHaveChanged(ServerCommunicator.StatusChangedEvent evt) {
			// For status events, the status's text is recorded.
			events.add(evt.getStatus().toString());
		}

		public void recivedRelayState(ServerCommunicator.RecivedRelayStateEvent evt) {
			events.add("state " + evt.getBoard() + " " + evt.getState());
		}

		public void recivedRelayNames(ServerCommunicator.RecivedRelayNamesEvent evt) {
			events.add("names " + evt.getBoard() + " " + String.join(",", evt.getNames()));
		}
	}

	@Test
	public void repliesBecomeEventsOnlyWhenWhole() {
		ServerCommunicator sc = new ServerCommunicator("127.0.0.1", "", 10181);
		Recorder recorder = new Recorder();
		sc.addStatusChangedEventListener(recorder);
		// The trailing "1 200" should be reported as -56, which is 200 - 256, meaning the state
		// arrives as a signed byte.
		sc.ParseCommand("RepState 0 5 1 200");
		// A board with no state value is expected to produce no event at all.
		sc.ParseCommand("RepState 0 5 1");
		// Names are split on NUL, so the space in "Big Hall" stays. This reply holds nine names,
		// the board's name plus eight relay names.
		sc.ParseCommand("RepNames 1 Big Hall\0a\0b\0c\0d\0e\0f\0g\0h\0");
		// Only eight names are given here, and no event is expected.
		sc.ParseCommand("RepNames 1 Hall\0a\0b\0c\0d\0e\0f\0g\0");
		sc.ParseCommand("RepCount 4");
		assertEquals(List.of("state 0 5", "state 1 -56", "names 1 Big Hall,a,b,c,d,e,f,g,h"), recorder.events);
		assertEquals(4, sc.getCountOfBoardsConnectedToRemoteServer());
	}

	@Test
	public void aRemovedListenerGetsNoMoreEvents() {
		ServerCommunicator sc = new ServerCommunicator("", "", 10181);
		Recorder kept = new Recorder();
		Recorder removed = new Recorder();
		sc.addStatusChangedEventListener(removed);
		sc.addStatusChangedEventListener(kept);
		sc.removeStatusChangedEventListener(removed);
		// A second removal finds no pair and changes nothing.
		sc.removeStatusChangedEventListener(removed);
		// Disconnecting a communicator that never connected is expected to report Idle to the
		// remaining listener.
		sc.Disconnect();
		assertEquals(List.of(), removed.events);
		assertEquals(List.of("Idle"), kept.events);
	}
}
