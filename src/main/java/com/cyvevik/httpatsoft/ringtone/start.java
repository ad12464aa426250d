/*
 * Permission screen that checks storage, contacts and phone-state grants, overlay permission and,
 * on API 23 to 25 only, notification-listener access. onCreate jumps straight to MainActivity when
 * the four main checks already pass, then sets up two looping videos, status icons and the proceed
 * button. A Timer fires every second and posts Timer_Tick to the UI thread, which refreshes each
 * icon and switches the button between "Launch App" and "Permissions...". Pressing the button
 * either opens MainActivity or calls permission(), which asks for permissions and opens the system
 * settings screens. Grants made there show up on the next tick.
 */
package com.cyvevik.httpatsoft.ringtone;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Timer;
import java.util.TimerTask;

public class start extends Activity {
    String packageName;
	TextView text1;

    int starttime;
	Timer timer;
	String enabledNotificationListeners;
	ContentResolver contentResolver;
	VideoView vid1,vid2;
	/**
	 * Static, so these views are shared by every instance of this activity, not just the current
	 * one.
	 */
	static ImageView tickp1,tickp2,tickp3;
	Button close1,proceed;

	ImageView tick1,tick2;
	@Override
	protected void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.start);

		final String[] PERMISSION_ALL = {
				"android.permission.ACTION_OPEN_DOCUMENT",
				"android.permission.READ_CALL_LOG",
				"android.permission.MANAGE_OWN_CALLS",
				"android.permission.MODIFY_PHONE_STATE",
				"android.permission.READ_PHONE_STATE",
				"android.permission.WRITE_SETTINGS",
				"android.permission.READ_CONTACTS",
				"RECEIVE_BOOT_COMPLETED",
				"android.permission.WAKE_LOCK",
				"android.permission.PROCESS_INCOMING_CALLS",
				"android.permission.MODIFY_PHONE_STATE",
				"android.permission.CALL_PHONE",
				"android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.READ_PHONE_NUMBERS",
				"android.permission.ANSWER_PHONE_CALLS",
				"android.permission.SYSTEM_ALERT_WINDOW",
				"android.permission.ACCESS_SUPERUSER",
				"android.permission.DISABLE_KEYGUARD",
				"android.permission.MODIFY_PHONE_STATE",
				"android.permission.STOP_APP_SWITCHES",
				"android.permission.CALL_PRIVILEGED" };


		// Fast path: when the three runtime grants and the overlay permission are all present,
		// every branch below starts MainActivity in a new task and finishes. finish() does not
		// return from onCreate, so the setup below still runs before the activity closes.
		if (doesUserHavePermission("android.permission.READ_EXTERNAL_STORAGE")&&doesUserHavePermission("android.permission.READ_CONTACTS")
				&&doesUserHavePermission("android.permission.READ_PHONE_STATE")&&Settings.canDrawOverlays(getApplicationContext())) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					// enabledNotificationListeners is still unassigned here, since it is first
					// read further down, and both branches do the same thing anyway.
					if (enabledNotificationListeners != null && enabledNotificationListeners.contains(packageName)) {
						Intent i = new Intent(start.this, MainActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
						finish();


					} else {
						Intent i = new Intent(start.this, MainActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
						finish();


					}
				}else {
					Intent i = new Intent(start.this, MainActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					finish();


				}
			}else {
				Intent i = new Intent(start.this, MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();


			}
		}

		vid1 = findViewById(R.id.vid1);
		vid2 = findViewById(R.id.vid2);

        tick1 = findViewById(R.id.tick1);
        tick2 = findViewById(R.id.tick2);

        tickp1 = findViewById(R.id.tickp1);
        tickp2 = findViewById(R.id.tickp2);
        tickp3 = findViewById(R.id.tickp3);
		text1 = findViewById(R.id.text1);
		proceed = findViewById(R.id.proceed);
		close1 = findViewById(R.id.close1);

		close1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){

				finish();
			}

		});

		// Read once for the initial listener icon; inside the API 23 to 25 block the same values
		// are read again before the check.
		contentResolver = getContentResolver();
		enabledNotificationListeners = Settings.Secure.getString(contentResolver,
				"enabled_notification_listeners");
		packageName = getPackageName();
		// Listener access is shown as ok or error only on API 23 up to, but not including, O;
		// every other level gets the na icon.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				contentResolver = getContentResolver();
				enabledNotificationListeners = Settings.Secure.getString(contentResolver,
						"enabled_notification_listeners");
				packageName = getPackageName();
				if (enabledNotificationListeners != null && enabledNotificationListeners.contains(packageName)) {
					tick2.setImageResource(R.drawable.tick_ok_sign);
				} else {
					tick2.setImageResource(R.drawable.sign_error);
				}
			}else {
				tick2.setImageResource(R.drawable.na);
			}
		}else {
			tick2.setImageResource(R.drawable.na);
		}
		proceed.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){

				// The label is set by Timer_Tick, so this reflects the checks from the last tick,
				// up to a second old.
				if (proceed.getText().equals("Launch App")){

					Intent i = new Intent(start.this, MainActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					finish();

				}else {
					permission();
				}

			}

		});

		// Builds an android.resource URI from the package name and raw resource id so VideoView
		// can play the bundled clip.
		String uripath2 = "android.resource://" + getPackageName() + "/" + R.raw.vid1;
		vid1.setVideoURI(Uri.parse(uripath2));
		vid1.start();
		// Looping is set in onPrepared because the MediaPlayer is only handed out once the video
		// is prepared.
		vid1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.setLooping(true);
			}
		});

		String uripath = "android.resource://" + getPackageName() + "/" + R.raw.vid2;
		vid2.setVideoURI(Uri.parse(uripath));
		vid2.start();
		vid2.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.setLooping(true);
			}
		});




		// Starts at once and repeats every 1000 ms on the Timer's own background thread, until
		// onDestroy cancels it.
		timer = new Timer();
		// starttime counts ticks: Timer_Tick adds one each second.
		starttime = 0;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				TimerMethod();
			}

		}, 0, 1000);



	}

	@Override
	protected void onDestroy() {
		// Stops further ticks so the timer thread no longer posts Timer_Tick for a destroyed
		// activity.
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * In an activity that is not handling an incoming IPC call, this checks the app's own grant.
	 */
	public boolean doesUserHavePermission(String permission){
		return checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;

	}

	/**
	 * Fires requests for everything at once: the runtime permission dialog, then the overlay
	 * settings screen if needed, then, on API 23 to 25 without listener access, the notification
	 * listener settings. These calls do not wait for each other. Nothing here reads the results;
	 * the next Timer_Tick shows them.
	 */
	public void permission(){
		final String[] PERMISSION_ALL = {
				"android.permission.ACTION_OPEN_DOCUMENT",
				"android.permission.READ_CALL_LOG",
				"android.permission.MANAGE_OWN_CALLS",
				"android.permission.MODIFY_PHONE_STATE",
				"android.permission.READ_PHONE_STATE",
				"android.permission.WRITE_SETTINGS",
				"android.permission.READ_CONTACTS",
				"RECEIVE_BOOT_COMPLETED",
				"android.permission.WAKE_LOCK",
				"android.permission.PROCESS_INCOMING_CALLS",
				"android.permission.MODIFY_PHONE_STATE",
				"android.permission.CALL_PHONE",
				"android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.READ_PHONE_NUMBERS",
				"android.permission.ANSWER_PHONE_CALLS",
				"android.permission.SYSTEM_ALERT_WINDOW",
				"android.permission.ACCESS_SUPERUSER",
				"android.permission.DISABLE_KEYGUARD",
				"android.permission.MODIFY_PHONE_STATE",
				"android.permission.STOP_APP_SWITCHES",
				"android.permission.CALL_PRIVILEGED" };

		// Request code 200 only labels this request.
		requestPermissions(PERMISSION_ALL, 200);

		if (!Settings.canDrawOverlays(this)) {
			startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				contentResolver = getContentResolver();
				enabledNotificationListeners = Settings.Secure.getString(contentResolver,
						"enabled_notification_listeners");
				packageName = getPackageName();
				if (enabledNotificationListeners != null && enabledNotificationListeners.contains(packageName)) {
				} else {
					startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
				}
			}
		}

	}

	/**
	 * Runs on the Timer thread, where views must not be touched.
	 */
	private void TimerMethod()
	{
		//This method is called directly by the timer
		//and runs in the same thread as the timer.

		//We call the method that will work with the UI
		//through the runOnUiThread method.
		this.runOnUiThread(Timer_Tick);
	}



	/**
	 * Refreshes every status icon and the button once per second. Example: on API 26 with storage,
	 * contacts, phone-state and overlay granted, tick2 shows na and the button reads "Launch App".
	 * On API 24 the same grants still show "Permissions..." until this package appears in
	 * enabled_notification_listeners.
	 */
	Runnable Timer_Tick = new Runnable() {
		public void run() {

			//This method runs in the same thread as the UI.

			starttime++;
			// Re-read each tick so changes made in the settings screens opened by permission() are
			// picked up.
			contentResolver = getContentResolver();
			enabledNotificationListeners = Settings.Secure.getString(contentResolver,
					"enabled_notification_listeners");
			packageName = getPackageName();

			if(doesUserHavePermission("android.permission.READ_EXTERNAL_STORAGE")){
				tickp1.setImageResource(R.drawable.tick_ok_sign);
			}else {
				tickp1.setImageResource(R.drawable.sign_error);
			}

			if(doesUserHavePermission("android.permission.READ_CONTACTS")){
				tickp2.setImageResource(R.drawable.tick_ok_sign);
			}else {
				tickp2.setImageResource(R.drawable.sign_error);
			}

			if(doesUserHavePermission("android.permission.READ_PHONE_STATE")){
				tickp3.setImageResource(R.drawable.tick_ok_sign);
			}else {
				tickp3.setImageResource(R.drawable.sign_error);
			}

			if (!Settings.canDrawOverlays(getApplicationContext())) {
				tick1.setImageResource(R.drawable.sign_error);

			}else {
				tick1.setImageResource(R.drawable.tick_ok_sign);
			}

			// Same API 23 to 25 rule as in onCreate for the listener icon.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					if (enabledNotificationListeners != null && enabledNotificationListeners.contains(packageName)) {
						tick2.setImageResource(R.drawable.tick_ok_sign);
					} else {
						tick2.setImageResource(R.drawable.sign_error);
					}
				} else {
					tick2.setImageResource(R.drawable.na);
				}
			} else {
				tick2.setImageResource(R.drawable.na);
			}

			// The button decision adds listener access to the four checks only on API 23 to 25;
			// elsewhere only the four checks decide.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					if (enabledNotificationListeners != null && enabledNotificationListeners.contains(packageName)) {

						if (doesUserHavePermission("android.permission.READ_EXTERNAL_STORAGE")&&doesUserHavePermission("android.permission.READ_CONTACTS")
								&&doesUserHavePermission("android.permission.READ_PHONE_STATE")&&Settings.canDrawOverlays(getApplicationContext())) {
							proceed.setText("Launch App");
							text1.setText("Permission Screen - All Ok");

						}else {
							proceed.setText("Permissions...");
							text1.setText("Permission Screen - All Not Ok");

						}
					}else {
						proceed.setText("Permissions...");
						text1.setText("Permission Screen - All Not Ok");

					}
				}else {
					if (doesUserHavePermission("android.permission.READ_EXTERNAL_STORAGE")&&doesUserHavePermission("android.permission.READ_CONTACTS")
							&&doesUserHavePermission("android.permission.READ_PHONE_STATE")&&Settings.canDrawOverlays(getApplicationContext())) {

						proceed.setText("Launch App");
						text1.setText("Permission Screen - All Ok");

					}else {
						proceed.setText("Permissions...");
						text1.setText("Permission Screen - All Not Ok");
					}
				}
			}else {

				if (doesUserHavePermission("android.permission.READ_EXTERNAL_STORAGE")&&doesUserHavePermission("android.permission.READ_CONTACTS")
						&&doesUserHavePermission("android.permission.READ_PHONE_STATE")&&Settings.canDrawOverlays(getApplicationContext())) {

					proceed.setText("Launch App");
					text1.setText("Permission Screen - All Ok");

				}else {
					proceed.setText("Permissions...");
					text1.setText("Permission Screen - All Not Ok");
				}
			}
		}
	};



}
