/*
 * Keeps one board view per device, all built up front, and serves them to a list widget by
 * position. Size, controller, relay state and names are passed down to the view at the given
 * index; the views are never rebuilt or swapped.
 */
package eu.veltanix.relayboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class RelayBoardDeviceAdapter extends BaseAdapter {
	RelayBoardDeviceView[] _relayBoardViews;
	Context _context;
	SharedPreferences _sp;
	/**
	 * Each view gets its own index and the total count so it can label itself and draw its
	 * position dots.
	 */
	RelayBoardDeviceAdapter(Context context, int deviceCount) {
		_context = context;
		_relayBoardViews = new RelayBoardDeviceView[deviceCount];
		for (int i = 0; i < _relayBoardViews.length; i++) {
			_relayBoardViews[i] = new RelayBoardDeviceView(_context, i, deviceCount);
		}
	}
	public void setSize(int width, int height) {
		for (int i = 0; i < _relayBoardViews.length;i++) {
			_relayBoardViews[i].SetSize(width, height);
			_relayBoardViews[i].forceLayout();
			
		}
	}
	public int getCount() {
		return _relayBoardViews.length;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * convertView is ignored and the same prebuilt view is always returned, so a board keeps its
	 * button state when it scrolls away and back.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		return _relayBoardViews[position];
	}
	
	/**
	 * The adapter registers itself with the controller first, then every view gets the controller
	 * so its touches reach it.
	 */
	public void SetController(MainController mc) {
		mc.setAdapter(this);
		for (int i = 0; i < _relayBoardViews.length; i++) {
			_relayBoardViews[i].SetController(mc);
		}
	}
	
	/**
	 * A board index past the end is ignored without error; state is a bitmask handled by the view.
	 */
	public void UpdateGuiButtonState(int board, byte state) {
		if (board < _relayBoardViews.length) {
			_relayBoardViews[board].guiUpdateState(state);
		}
	}
	
	public void UpdateRelayNames(int board, String[] desc) {
		if (board < _relayBoardViews.length) {
			_relayBoardViews[board].updateDescryptionsSafe(desc);
		}
	}
	
	
	
}
