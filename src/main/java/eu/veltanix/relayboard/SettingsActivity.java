/*
 * Edits the stored settings of one relay board: its name, eight relay names and eight astable
 * flags, kept in a private SharedPreferences file named by the key passed in the launching intent.
 * onCreate binds the views, opens the preferences and fills the views from them, and pressing
 * back saves every field before asking whether to send the settings. The answer goes back to the
 * caller as RESULT_OK or RESULT_CANCELED, and only then does the activity finish.
 */
package eu.veltanix.relayboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

public class SettingsActivity extends Activity implements
		DialogInterface.OnClickListener {
	public static final String KEY = "RelayBoardSettingsKey";
	String _key;
	SharedPreferences _sharedPreferences;
	EditText _relayBoardName;
	EditText[] _relayName;
	CheckBox[] _relayAstabile;
	
	/*
	 *ACTIVITY METHODS
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent must carry the KEY extra, which names the preferences file.
		_key = getIntent().getExtras().getString(KEY); 

		setContentView(R.layout.relay_board_settings);

		_relayBoardName = (EditText) findViewById(R.id.relaySettingsEditTextName);
		
		// Index i holds relay i+1, matching the preference keys Relay1 to Relay8 and Astab1 to
		// Astab8.
		_relayName = new EditText[Settings.RELAY_COUNT];
		_relayName[0] = (EditText) findViewById(R.id.relaySettingsTextEditR1);
		_relayName[1] = (EditText) findViewById(R.id.relaySettingsTextEditR2);
		_relayName[2] = (EditText) findViewById(R.id.relaySettingsTextEditR3);
		_relayName[3] = (EditText) findViewById(R.id.relaySettingsTextEditR4);
		_relayName[4] = (EditText) findViewById(R.id.relaySettingsTextEditR5);
		_relayName[5] = (EditText) findViewById(R.id.relaySettingsTextEditR6);
		_relayName[6] = (EditText) findViewById(R.id.relaySettingsTextEditR7);
		_relayName[7] = (EditText) findViewById(R.id.relaySettingsTextEditR8);
		
		_relayAstabile = new CheckBox[Settings.RELAY_COUNT];
		_relayAstabile[0] = (CheckBox)findViewById(R.id.relaySettingsCheckBoxR1);
		_relayAstabile[1] = (CheckBox)findViewById(R.id.relaySettingsCheckBoxR2);
		_relayAstabile[2] = (CheckBox)findViewById(R.id.relaySettingsCheckBoxR3);
		_relayAstabile[3] = (CheckBox)findViewById(R.id.relaySettingsCheckBoxR4);
		_relayAstabile[4] = (CheckBox)findViewById(R.id.relaySettingsCheckBoxR5);
		_relayAstabile[5] = (CheckBox)findViewById(R.id.relaySettingsCheckBoxR6);
		_relayAstabile[6] = (CheckBox)findViewById(R.id.relaySettingsCheckBoxR7);
		_relayAstabile[7] = (CheckBox)findViewById(R.id.relaySettingsCheckBoxR8);
		
		/*
		 * Reading shared preferences
		 */
		_sharedPreferences = this.getApplicationContext()
				.getSharedPreferences(_key, Context.MODE_PRIVATE);

		// Updating view state acording to settings; filled here, before a saved state is
		// restored, so edits that are not saved yet survive a rotation.
		for (int i = 0; i < _relayName.length; ++i) {
			// Missing entries fall back to "Relay 1" to "Relay 8" and to unchecked.
			_relayName[i].setText(_sharedPreferences
					.getString("Relay" + (i + 1), "Relay " + (i + 1)));
			_relayAstabile[i].setChecked(_sharedPreferences.getBoolean("Astab" + (i + 1), false));
		}
		// Without a stored name the key supplies one, so "RelayBoardDev2" shows as "Relay Board
		// 2".
		_relayBoardName.setText(_sharedPreferences.getString("Name", _key.replace("RelayBoardDev", "Relay Board ")));
		_relayBoardName.requestFocus();

	}

	@Override
	public void onBackPressed() {
		// Writing shared preferences
		SharedPreferences.Editor editor = _sharedPreferences.edit();
		for (int i = 0; i < _relayName.length; ++i) {
			editor.putString("Relay" + (i + 1),
					_relayName[i].getText().toString());
			editor.putBoolean("Astab"+(i+1), _relayAstabile[i].isChecked());
		}
		editor.putString("Name", _relayBoardName.getText().toString());
		// commit() writes synchronously, so the values are stored before the dialog appears.
		editor.commit();
		
		// super.onBackPressed is not called here, so the activity stays open until a dialog button
		// is chosen.
		new AlertDialog.Builder(this)
		.setMessage(R.string.SettingsSendSettingsMessage)
		.setTitle(R.string.SettingsSendSettingsCaption)
		.setPositiveButton(R.string.SettingsSendSettingsBtnConfirm,this)
		.setNegativeButton(R.string.SettingsSendSettingsBtnDeny,this)
		.show();

	}

	@Override
	public void onClick(DialogInterface dialog,int which) {
		switch(which){
		case DialogInterface.BUTTON_NEGATIVE: setResult(RESULT_CANCELED); break;
		case DialogInterface.BUTTON_POSITIVE: setResult(RESULT_OK); break; 
		}
		// The result is set first so the caller receives it when this finishes the activity.
		super.onBackPressed();
	}
}
