/*
 * Inflates R.layout.preview and copies the phone_number value from the default shared preferences
 * into the TextView with the same id. The copy happens once per creation, so a number stored later
 * only shows on a new instance of the screen.
 */
package com.cyvevik.httpatsoft.ringtone;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

/**
 * Incoming-call screen that IncomingCallReceiver opens on a ringing call. It shows the number the
 * receiver stored under phone_number.
 */
public class preview extends Activity {
	TextView phone_number;
	@Override
	protected void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preview);

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		phone_number = findViewById(R.id.phone_number);
		phone_number.setText(sharedPrefs.getString("phone_number", ""));
	}
}
