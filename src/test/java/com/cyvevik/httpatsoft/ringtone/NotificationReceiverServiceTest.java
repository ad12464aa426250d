/*
 * Asks the package manager which services in this package answer the notification listener
 * interface, and checks that there is exactly one, NotificationReceiverService. It also checks
 * that this service is guarded by the bind permission the system requires for notification access.
 */
package com.cyvevik.httpatsoft.ringtone;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.service.notification.NotificationListenerService;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverServiceTest {
	@Test
	public void manifestOffersTheNotificationListenerForNotificationAccess() {
		Application app = RuntimeEnvironment.getApplication();
		List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
				new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0);

		// A second matching declaration would fail this count even if the first one were correct.
		assertEquals(1, found.size());
		assertEquals(NotificationReceiverService.class.getName(), found.get(0).serviceInfo.name);
		assertEquals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", found.get(0).serviceInfo.permission);
	}
}
