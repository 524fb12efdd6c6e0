/*
 * Relays notification listener lifecycle and notification post/remove events to NotificationBus.
 * Connect and disconnect flip the bus's connected flag, and each non-null StatusBarNotification is
 * passed on unchanged.
 */
package ai.garmerix.guardian.chatguard

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Forwards notification listener connection state and posted/removed
 * notifications to [NotificationBus].
 */
class ChatNotificationListener : NotificationListenerService() {

    override fun onListenerConnected() {
        NotificationBus.setConnected(true)
    }

    override fun onListenerDisconnected() {
        NotificationBus.setConnected(false)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        // The parameter is nullable, and a null event is dropped rather than dispatched; the same
        // guard applies on removal.
        sbn ?: return
        NotificationBus.dispatchPosted(sbn)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        sbn ?: return
        NotificationBus.dispatchRemoved(sbn)
    }
}
