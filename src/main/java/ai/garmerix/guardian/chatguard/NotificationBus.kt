/*
 * Fans out status-bar notification posts and removals to every registered subscriber, and holds a
 * connected flag that only this module can set. Dispatch walks a copy-on-write list, so
 * subscribers can join or leave while a dispatch is running. Each callback runs inside
 * runCatching, so one subscriber that throws does not stop delivery to the rest.
 */
package ai.garmerix.guardian.chatguard

import android.service.notification.StatusBarNotification

import java.util.concurrent.CopyOnWriteArrayList

object NotificationBus {
    private val subscribers = CopyOnWriteArrayList<NotificationSubscriber>()

    /**
     * Volatile so that a thread calling isConnected sees the latest value written by setConnected.
     */
    @Volatile
    private var connected: Boolean = false

    fun isConnected(): Boolean = connected

    internal fun setConnected(value: Boolean) {
        connected = value
    }

    fun subscribe(subscriber: NotificationSubscriber) {
        if (subscribers.contains(subscriber).not()) {
            subscribers += subscriber
        }
    }

    fun unsubscribe(subscriber: NotificationSubscriber) {
        subscribers -= subscriber
    }

    internal fun dispatchPosted(sbn: StatusBarNotification) {
        subscribers.forEach { subscriber ->
            runCatching { subscriber.onNotificationPosted(sbn) }
        }
    }

    internal fun dispatchRemoved(sbn: StatusBarNotification) {
        subscribers.forEach { subscriber ->
            runCatching { subscriber.onNotificationRemoved(sbn) }
        }
    }
}
