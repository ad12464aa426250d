/*
 * Checks IncomingCallReceiver in two ways: by sending phone-state broadcasts through the
 * application, which reach the registered receiver and open preview, and by calling onReceive
 * directly on a subclass that records which call hooks fire. Both ways build their intents with
 * phoneState. The phone_state and phone_number values in the default shared preferences are the
 * shared state that the assertions read, and preview displays the number from there.
 */
package com.cyvevik.httpatsoft.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private static Intent phoneState(String state, String number) {
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
	}

	/**
	 * sendBroadcast only queues delivery on the main looper, so idling it is what makes the
	 * receiver run before the assertions read the preferences.
	 */
	private void broadcast(String state, String number) {
		app.sendBroadcast(phoneState(state, number));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Rings with the given number and checks that the state and number were stored. It then
	 * creates the preview screen that was started and returns the text it displays.
	 */
	private String ringAndShowPreview(String number) throws Exception {
		broadcast(TelephonyManager.EXTRA_STATE_RINGING, number);
		assertEquals("Ringing", prefs.getString("phone_state", null));
		assertEquals(number, prefs.getString("phone_number", null));

		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(preview.class.getName(), next.getComponent().getClassName());
		preview screen = (preview) StartTest.open(next);
		return ((TextView) screen.findViewById(R.id.phone_number)).getText().toString();
	}

	@Test
	public void ringingBroadcastStoresTheNumberAndOpensPreview() throws Exception {
		assertEquals("5550101", ringAndShowPreview("5550101"));

		// An idle broadcast between two calls with different numbers shows that each ring
		// overwrites phone_number and that preview shows the newest number, not the first.
		broadcast(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertEquals("Idle", prefs.getString("phone_state", null));
		assertEquals("5550199", ringAndShowPreview("5550199"));
	}

	/** Records the hooks that the receiver reaches. */
	static class RecordingReceiver extends IncomingCallReceiver {
		final List<String> hooks = new ArrayList<>();

		@Override protected void onIncomingCallStarted(Context ctx, String number, Date start) { hooks.add("incomingStarted " + number); }
		@Override protected void onOutgoingCallStarted(Context ctx, String number, Date start) { hooks.add("outgoingStarted"); }
		@Override protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) { hooks.add("incomingEnded " + number); }
		@Override protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) { hooks.add("outgoingEnded"); }
		@Override protected void onMissedCall(Context ctx, String number, Date start) { hooks.add("missed " + number); }

		/**
		 * Feeds each state straight to onReceive, bypassing broadcast delivery, always with the
		 * number 5550123, and returns this so that calls can be chained.
		 */
		RecordingReceiver receive(Context context, String... states) {
			for (String state : states) {
				onReceive(context, phoneState(state, "5550123"));
			}
			return this;
		}
	}

	@Test
	public void stateChangesReachTheMatchingHooks() {
		String ringing = TelephonyManager.EXTRA_STATE_RINGING;
		String offhook = TelephonyManager.EXTRA_STATE_OFFHOOK;
		String idle = TelephonyManager.EXTRA_STATE_IDLE;

		// Ringing twice and then idle without offhook counts as a missed call, and the repeated
		// ringing adds no second started hook.
		assertEquals(List.of("incomingStarted 5550123", "missed 5550123"),
				new RecordingReceiver().receive(app, ringing, ringing, idle).hooks);
		assertEquals(List.of("incomingStarted 5550123", "incomingEnded 5550123"),
				new RecordingReceiver().receive(app, ringing, offhook, idle).hooks);
		// Offhook reached from idle starts an outgoing call rather than an incoming one.
		assertEquals(List.of("outgoingStarted", "outgoingEnded"),
				new RecordingReceiver().receive(app, idle, offhook, idle).hooks);
	}

	@Test
	public void storesIdleAndOffhookAndSkipsOutgoingCallBroadcasts() {
		RecordingReceiver receiver = new RecordingReceiver().receive(app, TelephonyManager.EXTRA_STATE_OFFHOOK);
		assertEquals("Offhook", prefs.getString("phone_state", null));
		receiver.receive(app, TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals("Idle", prefs.getString("phone_state", null));

		// The action is changed to NEW_OUTGOING_CALL while the ringing state is kept. The checks
		// below show that it stores nothing, fires no hook and opens no screen.
		receiver.onReceive(app, phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550123")
				.setAction("android.intent.action.NEW_OUTGOING_CALL"));
		assertEquals("Idle", prefs.getString("phone_state", null));
		assertFalse(prefs.contains("phone_number"));
		assertEquals(List.of("outgoingStarted", "outgoingEnded"), receiver.hooks);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
