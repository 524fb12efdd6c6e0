package ai.garmerix.guardian.behavioural

// A matching call-log row as read by ContactHistoryLookup.

data class CallLogRow(
    val type: CallLogEntryType,
    val timestampMillis: Long,
)
