package ai.garmerix.guardian.behavioural

// Call-log row type as read by ContactHistoryLookup.

enum class CallLogEntryType { INCOMING, OUTGOING, MISSED, OTHER }
