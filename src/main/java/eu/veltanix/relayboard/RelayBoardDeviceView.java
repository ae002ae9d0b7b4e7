/*
 * One relay board: eight toggle buttons, a title and a row of position dots, inflated from a
 * layout. Presses and releases go to the controller with this board's index and the button number;
 * the buttons are not clickable, so their checked state changes only when new state arrives. State
 * and names may come from any thread: they are stored in fields and then applied through a Handler
 * on the thread that built the view.
 */
package eu.veltanix.relayboard;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class RelayBoardDeviceView extends LinearLayout implements
		View.OnTouchListener {
	public static final int MSG_NEW_RELAY_VALUE = 0;
	public static final int MSG_NEW_NAMES_RECIVED = 1;
	
	Context _context;
	int _id, _devCount;
	/**
	 * Button i matches bit i of the state byte and entry i + 1 of the name array.
	 */
	ToggleButton[] _buttons = new ToggleButton[Settings.RELAY_COUNT];
	TextView _textViewLabel, _textViewPosition;
	MainController _mc = null;
	static int checkwhatsup = 0;
	private String[] _descryptions;
	
	public RelayBoardDeviceView(Context context, int id, int devCount) {
		super(context);
		_context = context;
		_id = id;
		_devCount = devCount;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.relay_board, this);
		_buttons[0] = (ToggleButton) findViewById(R.id.toggleButtonRelay01);
		_buttons[1] = (ToggleButton) findViewById(R.id.toggleButtonRelay02);
		_buttons[2] = (ToggleButton) findViewById(R.id.toggleButtonRelay03);
		_buttons[3] = (ToggleButton) findViewById(R.id.toggleButtonRelay04);
		_buttons[4] = (ToggleButton) findViewById(R.id.toggleButtonRelay05);
		_buttons[5] = (ToggleButton) findViewById(R.id.toggleButtonRelay06);
		_buttons[6] = (ToggleButton) findViewById(R.id.toggleButtonRelay07);
		_buttons[7] = (ToggleButton) findViewById(R.id.toggleButtonRelay08);

		_textViewLabel = (TextView) findViewById(R.id.textViewRelayBoardLabel);
		_textViewPosition = (TextView) findViewById(R.id.textViewPosition);

		for (int i = 0; i < _buttons.length; i++) {
			_buttons[i].setOnTouchListener(this);
			// Not clickable, so a tap never flips the button by itself; only guiUpdateState sets
			// it.
			_buttons[i].setClickable(false);
		}

		_textViewLabel.setTextColor(_textViewLabel.getCurrentTextColor());
		_textViewPosition.setTextColor(_textViewPosition.getCurrentTextColor());
		
		String temp = "";
	
		
		// Each device adds " ○ ", or " ● " for this one, then one more space; e.g. 3 devices with
		// id 1 give " ○  ●  ○  ".
		if (devCount > 1) {
			for (int i = 0; i < devCount; i++) {
				temp += " ";
				if (i == id)
					temp += "●";
				else
					temp += "○";
				temp += " ";
			}
			temp += " ";
			_textViewLabel.setText("Relay Board "+ (id + 1));
		} else {
			temp = " ";
			_textViewLabel.setText("Relay Board");
		}
		_textViewPosition.setText(temp);
		
		setBackgroundResource(R.drawable.background);
	}

	/**
	 * Height is split into 10% title, 80% for four button rows and 10% bar; each share uses 80%
	 * for the item and 10% for each margin. E.g. height 500 gives a 40-pixel title with 5-pixel
	 * margins and 80-pixel buttons with 10-pixel margins; width 400 gives 160-pixel buttons with
	 * 20-pixel margins.
	 */
	public void SetSize(int width, int height) {
		double textHeight = height * 0.1;
		double buttonsHeight = height * 0.8;
		int barHeight = (int) (height * 0.1);

		int textHeightSize = (int) (textHeight * 0.8);
		int textHeightPad = (int) ((textHeight / 2.0) * 0.2);
		
		int barHeightSize = (int) (barHeight * 0.8);
		int barHeightPad = (int) ((barHeight / 2) * 0.2);
		
		int buttonPadHeight = (int) ((buttonsHeight / 4.0) * 0.1);
		int buttonHeight = (int) ((buttonsHeight / 4.0) * 0.8);

		int buttonWidthPadInside = (int) ((width / 2.0) * 0.1);
		int buttonWidthPadOutside = (int) ((width / 2.0) * 0.1); // padding is 5% of
															// region width
		int buttonWidth = (int) ((width / 2.0) * 0.8);

		for (int i = 0; i < _buttons.length; i++) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					buttonWidth, buttonHeight);
			lp.topMargin = buttonPadHeight;
			lp.bottomMargin = buttonPadHeight;
			// Even indices are the left column, so their outer margin is on the left.
			if (i % 2 == 0) { // odd rule, because id starts from 0
				lp.leftMargin = buttonWidthPadOutside;
				lp.rightMargin = buttonWidthPadInside;
			} else {
				lp.leftMargin = buttonWidthPadInside;
				lp.rightMargin = buttonWidthPadOutside;				
			}
			_buttons[i].setLayoutParams(lp);
		}
	
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, textHeightSize);
			lp.topMargin = textHeightPad;
			lp.bottomMargin = textHeightPad;
			lp.leftMargin = 0;
			lp.rightMargin = 0;
			_textViewLabel.setLayoutParams(lp);
			
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, barHeightSize);
			lp1.topMargin = barHeightPad;
			lp1.bottomMargin = barHeightPad;
			lp1.leftMargin = 0;
			lp1.rightMargin = 0;
			_textViewPosition.setLayoutParams(lp1);
		
		
		
		
	}	
	
	/**
	 * The button's index is found by scanning the array; an index equal to the length means the
	 * view is not one of the buttons and the event is not consumed. Down and up are consumed even
	 * with no controller set; other actions, such as moves, are not.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		boolean retVal = false;
		int buttonNumber;
		for (buttonNumber = 0; buttonNumber < _buttons.length; buttonNumber++) {
			if (v.equals(_buttons[buttonNumber]))
				break;
		}
		if (buttonNumber < _buttons.length) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (_mc != null) {
					_mc.actionButtonPressed(_id, buttonNumber);
				}
				break;
			// A touch that leaves the button's bounds, or that the gallery cancels to scroll, counts
			// as a release.
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (_mc != null) {
					_mc.actionButtonReleased(_id, buttonNumber);
				}
				break;
			default:
				return retVal;
			}
			retVal = true;
		}
		return retVal;
	}

	public void SetController(MainController mc) {
		_mc = mc;
	}

	
	private byte currentState = 0;
	/**
	 * A set bit checks the button and a clear bit unchecks it, and setChecked is called only when
	 * the state differs; e.g. 0x05 checks buttons 0 and 2.
	 */
	private void _guiUpdateState(byte state) {
		for (int i = 0; i < _buttons.length; i++) {
			if (((1 << i) & state) == (1 << i)) {
				if (_buttons[i].isChecked() == false) {
					_buttons[i].setChecked(true);
				}
			} else {
				if (_buttons[i].isChecked() == true) {
					_buttons[i].setChecked(false);
				}
			}
		}

	}

	/**
	 * Only the latest byte is kept, so if several messages are waiting, each one applies the
	 * newest state.
	 */
	void guiUpdateState(byte state) {
		currentState = state;
		handler.sendEmptyMessage(MSG_NEW_RELAY_VALUE);
		
	}

	
	/**
	 * Created without a Looper, so it runs on the looper of the thread that constructs the view.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NEW_RELAY_VALUE:
				_guiUpdateState(currentState);
				break;
			case MSG_NEW_NAMES_RECIVED:
				updateDescryptions(_descryptions);
				break;
			}

		}
		
	};

	/**
	 * Same store-then-post pattern as guiUpdateState; the latest array wins.
	 */
	public void updateDescryptionsSafe(String[] desc) {
		_descryptions = desc;
		handler.sendEmptyMessage(MSG_NEW_NAMES_RECIVED);
		
	}
	/**
	 * Needs at least nine entries: 0 is the title and 1 to 8 name the buttons. The same text is
	 * used for on and off, so toggling never changes the caption.
	 */
	private void updateDescryptions(String[] desc) {
		_textViewLabel.setText(desc[0]);
		for (int i = 0; i < _buttons.length; i++) {
			_buttons[i].setText(desc[i+1]);
			_buttons[i].setTextOn(desc[i+1]);
			_buttons[i].setTextOff(desc[i+1]);
			
		}
	}
}
