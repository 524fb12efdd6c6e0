package ai.garmerix.guardian.chat

import ai.garmerix.guardian.verifiedcall.VerifiedCallRepository

/**
 * Merges the server roster ([VerifiedCallRepository.PresenceUser], carrying presence) with locally
 * known and directory usernames into a single de-duplicated, presence-sorted contact list.
 *
 * When not yet registered there is no live presence — every contact is [PresenceStatus.UNKNOWN] and the
 * bare names are still shown.
 */
object ContactsMerge {

    enum class PresenceStatus { ONLINE, BUSY, UNKNOWN, OFFLINE }

    data class Contact(val username: String, val presence: PresenceStatus)

    fun merge(
        roster: List<VerifiedCallRepository.PresenceUser>,
        knownUsernames: Collection<String>,
        selfUsername: String?,
        registrationState: VerifiedCallRepository.RegistrationState,
        directoryUsernames: Collection<String> = emptyList(),
    ): List<Contact> {
        val registered = registrationState == VerifiedCallRepository.RegistrationState.REGISTERED
        val rosterByName = roster.associateBy { it.username }
        /**
         * Concatenating the sources and calling toSet removes duplicates. Blank names and the
         * caller's own username are dropped, and a null selfUsername excludes nothing.
         */
        val names = (rosterByName.keys + knownUsernames + directoryUsernames).filter { it.isNotBlank() && it != selfUsername }.toSet()
        return names.map { name ->
            val presence = when {
                !registered -> PresenceStatus.UNKNOWN
                // Busy users are also in the roster, so BUSY must be tested before ONLINE.
                rosterByName[name]?.busy == true -> PresenceStatus.BUSY
                name in rosterByName -> PresenceStatus.ONLINE
                else -> PresenceStatus.OFFLINE
            }
            Contact(name, presence)
        }.sortedWith(compareBy({ presenceRank(it.presence) }, { it.username }))
    }

    /**
     * This ranking alone sets the display order of presence groups.
     */
    private fun presenceRank(presence: PresenceStatus): Int = when (presence) {
        PresenceStatus.ONLINE -> 0
        PresenceStatus.BUSY -> 1
        PresenceStatus.UNKNOWN -> 2
        PresenceStatus.OFFLINE -> 3
    }
}
