/*
 * Drives the start setup screen under Robolectric: it launches the screen from the package's
 * launcher intent and grants storage, contacts, phone state and overlay access through shadows. It
 * then reads the title, button text, icons and videos that the screen's timer refreshes. Because
 * those refreshes come from timer ticks, checks wait in real time while draining the main looper.
 * Other test classes reuse open to build any activity named in a started intent.
 */
package com.cyvevik.httpatsoft.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Opens the activity that the intent names, with that intent. */
	static Activity open(Intent intent) throws Exception {
		// setup() runs create, start and resume, so the returned activity has laid out its views
		// and already run any start-up redirect.
		Class<? extends Activity> type =
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Resolves the launcher entry from the manifest, so start must remain the package's launcher
	 * activity.
	 */
	private start launch() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return (start) open(launcher);
	}

	private void grantAll() {
		shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.READ_CONTACTS", "android.permission.READ_PHONE_STATE");
		ShadowSettings.setCanDrawOverlays(true);
	}

	/** Runs the main looper until a tick of the screen's timer has set the title. */
	private static void awaitTitle(start activity, String title) throws InterruptedException {
		// Allows up to 50 rounds of 100 ms, about five seconds, which spans several one-second
		// ticks. If no round matches, the final assert reports the last title seen.
		for (int i = 0; i < 50 && !title.equals(activity.text1.getText().toString()); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(title, activity.text1.getText().toString());
	}

	private static int icon(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** Storage, contacts, phone state and overlay access all show this icon. */
	private static void assertAccessIcons(start activity, int drawable) {
		// tickp1 to tickp3 are read through the class, not the instance.
		for (ImageView access : Arrays.asList(start.tickp1, start.tickp2, start.tickp3, activity.tick1)) {
			assertEquals(drawable, icon(access));
		}
	}

	@Test
	public void setupScreenShowsEachAccessAndRefreshesEverySecond() throws Exception {
		start activity = launch();

		awaitTitle(activity, "Permission Screen - All Not Ok");
		assertEquals("Permissions...", activity.proceed.getText().toString());
		assertAccessIcons(activity, R.drawable.sign_error);
		// tick2 is checked on its own because it shows na rather than the error icon when nothing
		// is granted.
		assertEquals(R.drawable.na, icon(activity.tick2));

		for (VideoView video : Arrays.asList(activity.vid1, activity.vid2)) {
			// Each video URI must name this package as its authority and end in the id of a
			// readable raw resource, so a renamed or missing clip fails here.
			Uri uri = Uri.parse(shadowOf(video).getVideoURIString());
			assertEquals(app.getPackageName(), uri.getAuthority());
			int id = Integer.parseInt(uri.getLastPathSegment());
			assertEquals("raw", app.getResources().getResourceTypeName(id));
			assertTrue(app.getResources().openRawResource(id).read() >= 0);
		}

		grantAll();
		awaitTitle(activity, "Permission Screen - All Ok");
		assertEquals("Launch App", activity.proceed.getText().toString());
		assertAccessIcons(activity, R.drawable.tick_ok_sign);
	}

	@Test
	public void setupScreenIsSkippedWhenEverythingIsGranted() throws Exception {
		// With everything granted before launch, start opens MainActivity and finishes during
		// setup, without waiting for any timer tick.
		grantAll();
		start activity = launch();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	private static List<String> startedActions(ShadowActivity shadow) {
		List<String> actions = new ArrayList<>();
		// Drains the queue of started intents, so each call sees only the intents started since
		// the previous call.
		for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
			actions.add(started.getAction());
		}
		return actions;
	}

	@Test
	public void permissionsButtonRequestsAccessAndOpensOverlaySettingsOnlyWhenMissing() throws Exception {
		start activity = launch();
		ShadowActivity shadow = shadowOf(activity);

		activity.proceed.performClick();
		ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
		// containsAll lets the request include further permissions beyond these three.
		assertEquals(200, request.requestCode);
		assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
				"android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_CONTACTS",
				"android.permission.READ_PHONE_STATE")));
		assertTrue(startedActions(shadow).contains(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));

		// Once overlay access is granted, a click must no longer open the overlay settings screen.
		ShadowSettings.setCanDrawOverlays(true);
		activity.proceed.performClick();
		assertFalse(startedActions(shadow).contains(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
	}

	@Test
	public void launchAppButtonOpensMainActivityAndCloses() throws Exception {
		start activity = launch();
		grantAll();
		awaitTitle(activity, "Permission Screen - All Ok");

		activity.proceed.performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closeButtonClosesTheScreenAndItsTimerStops() throws Exception {
		ActivityController<start> controller = Robolectric.buildActivity(start.class).setup();
		start activity = controller.get();

		activity.close1.performClick();
		assertTrue(activity.isFinishing());

		// After destroy, the title is cleared and the looper is driven for about two seconds, past
		// at least one one-second tick. A timer that was still running would set the title again.
		controller.pause().stop().destroy();
		activity.text1.setText("");
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("", activity.text1.getText().toString());
	}

	@Test
	public void mainScreenShowsTheAppName() throws Exception {
		grantAll();
		// launch with everything granted queues MainActivity, which is then created from that same
		// intent.
		Activity main = open(shadowOf(launch()).getNextStartedActivity());

		ViewGroup content = main.findViewById(android.R.id.content);
		assertEquals(app.getString(R.string.app_name), ((TextView) content.getChildAt(0)).getText().toString());
	}
}
