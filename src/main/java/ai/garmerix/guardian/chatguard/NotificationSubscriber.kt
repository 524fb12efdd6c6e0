/*
 * Callback contract for NotificationBus; only the removal callback has an empty default.
 */
package ai.garmerix.guardian.chatguard

import android.service.notification.StatusBarNotification

interface NotificationSubscriber {
    fun onNotificationPosted(sbn: StatusBarNotification)

    fun onNotificationRemoved(sbn: StatusBarNotification) {}
}
