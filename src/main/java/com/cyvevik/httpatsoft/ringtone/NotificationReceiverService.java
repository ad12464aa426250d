/*
 * Notification listener service that overrides nothing, so it keeps the inherited default
 * callbacks.
 */
package com.cyvevik.httpatsoft.ringtone;

import android.service.notification.NotificationListenerService;

public class NotificationReceiverService extends NotificationListenerService {

}
