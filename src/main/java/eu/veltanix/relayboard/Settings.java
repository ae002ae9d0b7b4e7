/*
 * Serializable holder for relay board settings: an array of per-board records, each with an id,
 * eight relay descriptions defaulting to "Relay 1" to "Relay 8", an astable mask byte and a board
 * name.
 */
package eu.veltanix.relayboard;

import java.io.Serializable;

public class Settings implements Serializable{
	private static final long serialVersionUID = -1193521463429146141L;
	
	public static  final int RELAY_COUNT = 8;
	public RBSettings[] RelayBoards;
	
	public class RBSettings implements Serializable{		
		private static final long serialVersionUID = -103837899144217630L;
		
		public int BoardId;
		public String[] Descryption = {"Relay 1","Relay 2","Relay 3","Relay 4","Relay 5","Relay 6","Relay 7","Relay 8"};
		public byte AstabileMask;
		public String BoardName = "Board name";

	}
}
