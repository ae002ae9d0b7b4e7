/*
 * Shows the relay boards as a swipeable gallery that fills its parent, with 30 pixels between
 * items. Every size change stores the new size in static fields and resizes all boards through the
 * adapter. In landscape, the multi-landscape preference (default true) fits three boards across
 * the width.
 */
package eu.veltanix.relayboard;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Gallery;

public class RelayBoardDeviceGallery extends Gallery {
	/**
	 * Static, so the last measured size is shared by all galleries and survives the creation of a
	 * new one; both start at 0.
	 */
	static int _lastWidth = 0, _lastHeight = 0;
	RelayBoardDeviceAdapter _relayBoardDeviceAdapter;
	public RelayBoardDeviceGallery(Context context, RelayBoardDeviceAdapter relayBoardDeviceAdapter) {
		super (context);
		_relayBoardDeviceAdapter = relayBoardDeviceAdapter; 
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		setLayoutParams(lp);
		setUnselectedAlpha(1.0f);
		setSpacing(30);
		

	}
	
	public void SetDeviceAdapter(RelayBoardDeviceAdapter relayBoardDeviceAdapter) {
		_relayBoardDeviceAdapter = relayBoardDeviceAdapter;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		super.onSizeChanged(w, h, oldw, oldh);
		_lastWidth = w;
		_lastHeight = h;
		RefreshSize();
		
	}
	
	public void RefreshSize() {
		// A square area (height equal to width) takes the landscape branch.
		if (_lastHeight > _lastWidth) { // Portrait - always one device
			_relayBoardDeviceAdapter.setSize(_lastWidth, _lastHeight);
		} else { //landscape
			 boolean multiLandscapeMode = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("PREF_APP_MULTI_LANDSCAPE_MODE", true);
			 
			 if (multiLandscapeMode == false) {
					_relayBoardDeviceAdapter.setSize(_lastWidth, _lastHeight);
			 } else {
				 // Two gaps of the 30-pixel spacing are removed, then the rest is split three
				 // ways, e.g. width 1280 gives (1280 - 60) / 3 = 406 per board.
				 int boardWidth = (_lastWidth - 2 * 30) / 3;
				 _relayBoardDeviceAdapter.setSize(boardWidth, _lastHeight);
				 // Moving the selection from the first board to the second puts a neighbour on
				 // each side of the centred item.
				 if (_relayBoardDeviceAdapter.getCount() > 1) {
					 int selected = getSelectedItemPosition();
					 if (selected == 0) {
						 setSelection(1);
					 }
				 }
			 }
		}
	}
}
