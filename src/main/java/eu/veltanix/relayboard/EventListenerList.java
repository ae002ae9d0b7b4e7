/*
 * Keeps listeners as pairs in one array: the listener's class, then the listener. Every change
 * replaces the array, so a thread that fires events walks the array it got while others add or
 * remove listeners.
 */
package eu.veltanix.relayboard;

import java.util.EventListener;

public class EventListenerList {
	private volatile Object[] _listenerList = new Object[0];

	/**
	 * Pairs in the order they were added: element 2n is the class, 2n + 1 the listener.
	 */
	public Object[] getListenerList() {
		return _listenerList;
	}

	public synchronized <T extends EventListener> void add(Class<T> t, T l) {
		Object[] temp = new Object[_listenerList.length + 2];
		System.arraycopy(_listenerList, 0, temp, 0, _listenerList.length);
		temp[temp.length - 2] = t;
		temp[temp.length - 1] = l;
		_listenerList = temp;
	}

	/**
	 * Removes the last pair added for this class and listener; nothing happens when there is none.
	 */
	public synchronized <T extends EventListener> void remove(Class<T> t, T l) {
		for (int i = _listenerList.length - 2; i >= 0; i -= 2) {
			if (_listenerList[i] == t && _listenerList[i + 1].equals(l)) {
				Object[] temp = new Object[_listenerList.length - 2];
				System.arraycopy(_listenerList, 0, temp, 0, i);
				System.arraycopy(_listenerList, i + 2, temp, i, temp.length - i);
				_listenerList = temp;
				return;
			}
		}
	}
}
