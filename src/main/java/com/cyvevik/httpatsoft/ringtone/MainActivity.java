/*
 * Inflates R.layout.main on creation and does nothing else; it reads no intent extras and holds no
 * fields.
 */
package com.cyvevik.httpatsoft.ringtone;

import android.app.Activity;
import android.os.Bundle;

/**
 * Main screen that the setup screen opens once everything is granted. It shows the app's name.
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
	}
}
