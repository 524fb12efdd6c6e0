/*
 * Filters posted notifications down to the messaging packages in the label map, splits each one
 * into candidate message lines, and sends every new, non-blank line through ChatAnalyzer. Each
 * such line is counted as analyzed, and only lines that match a category are also stored as
 * flagged and raise an alert. The subscriber does nothing until start has supplied a context, and
 * the shared dedupe set keeps a reposted or updated notification from analyzing the same line
 * twice.
 */
package ai.garmerix.guardian.chatguard

import ai.garmerix.guardian.messages.FlaggedItem
import ai.garmerix.guardian.notify.GarmerixNotifier
import android.app.Notification
import android.content.Context
import android.os.Bundle
import android.service.notification.StatusBarNotification
import android.util.Log
import java.util.Collections

/**
 * Once started, listens on [NotificationBus] for notifications from the WhatsApp/Telegram packages
 * Chat Guard covers, runs each new message line through [ChatAnalyzer], records the counts in
 * [ChatGuardRepository], and raises one alert per flagged message via [GarmerixNotifier].
 */
object ChatMessageSubscriber {

    private const val TAG = "ChatMessageSubscriber"

    /** Messaging packages Chat Guard covers, mapped to their display labels. */
    private val MESSAGING_PACKAGE_LABELS = mapOf(
        "com.whatsapp" to "WhatsApp",
        "com.whatsapp.w4b" to "WhatsApp Business",
        "org.telegram.messenger" to "Telegram",
        "org.telegram.messenger.web" to "Telegram",
        "org.thunderdog.challegram" to "Telegram"
    )

    /** Bounded dedupe set keyed on notification key + message text; the oldest entry is dropped past capacity. */
    private const val DEDUPE_CAPACITY = 500
    /**
     * LinkedHashSet iterates in insertion order, so the first element is the oldest. The 501st
     * distinct key therefore evicts the first one added. A duplicate add returns false and does
     * not move the existing entry, and eviction runs inside the synchronized wrapper's lock.
     */
    private val seen: MutableSet<String> = Collections.synchronizedSet(
        object : LinkedHashSet<String>() {
            override fun add(element: String): Boolean {
                val added = super.add(element)
                if (added && size > DEDUPE_CAPACITY) {
                    val iterator = iterator()
                    if (iterator.hasNext()) {
                        iterator.next()
                        iterator.remove()
                    }
                }
                return added
            }
        }
    )

    /**
     * Both fields are volatile so the bus callback thread sees the context and flag written by
     * start.
     */
    @Volatile private var appContext: Context? = null
    @Volatile private var started = false

    private val subscriber = object : NotificationSubscriber {
        override fun onNotificationPosted(sbn: StatusBarNotification) {
            val ctx = appContext
            if (ctx != null) {
                val appLabel = MESSAGING_PACKAGE_LABELS[sbn.packageName]
                // Only mapped packages are processed, and any exception from one notification is
                // logged and dropped so it never propagates into the bus.
                if (appLabel != null) runCatching { handle(ctx, sbn, appLabel) }
                    .onFailure { e -> Log.w(TAG, "failed to process a messaging notification safely — ignoring it, no crash", e) }
            }
        }
    }

    /**
     * Every call refreshes the stored application context, but the bus subscription is registered
     * only on the first call.
     */
    fun start(context: Context) {
        appContext = context.applicationContext
        if (started) return
        started = true
        NotificationBus.subscribe(subscriber)
    }

    private fun handle(context: Context, sbn: StatusBarNotification, appLabel: String) {
        val extras = sbn.notification?.extras ?: return

        // The title is used as the sender, and a notification without one is skipped entirely.
        val senderName = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim().orEmpty()
        if (senderName.isBlank()) return

        // Prefer per-message lines, then the expanded text, then the plain text.
        val candidateBodies = candidateMessageLines(extras)
        for (body in candidateBodies) {
            val text = body.trim()
            if (text.isBlank()) continue

            // The NUL separator keeps key and text apart. When an updated notification re-lists
            // earlier lines under the same key, those lines are skipped and only the new ones are
            // analyzed.
            val dedupeKey = "${sbn.key}\u0000$text"
            if (!seen.add(dedupeKey)) continue

            val result = ChatAnalyzer.analyze(
                sourcePackage = sbn.packageName,
                sourceAppLabel = appLabel,
                sender = senderName,
                text = text,
                timestampMillis = if (sbn.postTime > 0L) sbn.postTime else System.currentTimeMillis()
            )

            // Counted before the match check, so the analyzed total includes clean messages.
            ChatGuardRepository.recordAnalyzed(context)
            if (!result.anyMatched) continue

            val entry = ChatGuardRepository.recordFlagged(context, result)

            // One alert per flagged message, labelled by its first matched category.
            val leading = result.matchedCategories.firstOrNull()
            // For example, "ROMANCE_SCAM" becomes "Romance scam". With no matched category,
            // generic label and explanation text is used.
            val riskLabel = leading?.categoryName?.replace('_', ' ')?.lowercase()?.replaceFirstChar(Char::uppercase)
                ?: "Scam patterns"
            val explanation = leading?.explanation ?: "This message shows scam patterns."
            GarmerixNotifier.scamChat(context, appLabel, senderName, riskLabel, explanation, FlaggedItem.Chat(entry).key)
        }
    }

    /**
     * The first non-empty source wins and the rest are ignored. Text-line arrays are returned
     * unfiltered, so blank entries are left for handle to skip.
     */
    private fun candidateMessageLines(extras: Bundle): List<String> {
        val textLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
        if (!textLines.isNullOrEmpty()) return textLines.map { it.toString() }

        val bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
        if (!bigText.isNullOrBlank()) return listOf(bigText)

        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        if (!text.isNullOrBlank()) return listOf(text)

        return emptyList()
    }
}
