package ai.garmerix.guardian.messages

import ai.garmerix.guardian.chatguard.FlaggedChatMessage
import ai.garmerix.guardian.smsguard.FlaggedSms

/** One row in the unified list — a flagged chat message or a flagged SMS. */
internal sealed interface FlaggedItem {
    val ts: Long
    /**
     * The source prefix keeps keys distinct when a chat message and an SMS share an id, e.g.
     * "chat:7" versus "sms:7".
     */
    val key: String

    data class Chat(val message: FlaggedChatMessage) : FlaggedItem {
        override val ts: Long get() = message.timestampMillis
        override val key: String get() = "chat:${message.id}"
    }

    data class Sms(val sms: FlaggedSms) : FlaggedItem {
        override val ts: Long get() = sms.timestampMillis
        override val key: String get() = "sms:${sms.id}"
    }
}
