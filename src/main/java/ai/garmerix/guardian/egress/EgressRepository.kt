/*
 * Holds the observed per-app DNS domains, the tunnel state with its error text, the block sets and
 * a blocked-query counter, each exposed to observers as a read-only StateFlow. The VPN service
 * calls record, isDomainBlocked, isUidBlocked and recordBlockedQuery for each query, while the
 * toggle, block and unblock methods edit the block sets. clearSession resets the flows and the
 * counter but keeps the block sets.
 */
package ai.garmerix.guardian.egress

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-scoped, in-memory store of the outbound flows observed through the VPN.
 * Nothing here is persisted, and this class never opens a network connection.
 * The blocked-domain / blocked-UID sets are lost when the process stops.
 */
object EgressRepository {

    private val lock = Any()
    /**
     * Keyed by "uid|domain", so one domain queried by two apps gives two entries; guarded by lock
     * together with the _observed snapshot.
     */
    private val flows = linkedMapOf<String, ObservedFlow>()

    private val _observed = MutableStateFlow<List<ObservedFlow>>(emptyList())
    val observed: StateFlow<List<ObservedFlow>> = _observed.asStateFlow()

    private val _tunnelState = MutableStateFlow(TunnelState.STOPPED)
    val tunnelState: StateFlow<TunnelState> = _tunnelState.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    private val _blockedDomains = MutableStateFlow<Set<String>>(emptySet())
    val blockedDomains: StateFlow<Set<String>> = _blockedDomains.asStateFlow()

    private val _blockedUids = MutableStateFlow<Map<Int, String>>(emptyMap())
    val blockedUids: StateFlow<Map<Int, String>> = _blockedUids.asStateFlow()

    private val _blockedQueryCount = MutableStateFlow(0)
    val blockedQueryCount: StateFlow<Int> = _blockedQueryCount.asStateFlow()

    /**
     * Always overwrites lastError, so a call without an error clears any earlier message.
     */
    fun setTunnelState(state: TunnelState, error: String? = null) {
        _tunnelState.value = state
        _lastError.value = error
    }

    fun record(uid: Int, packageName: String?, appLabel: String, domain: String, attribution: AttributionQuality) {
        synchronized(lock) {
            // Example: uid 10123 querying example.com gives key "10123|example.com"; every
            // unattributed query shares uid -1.
            val key = "$uid|$domain"
            val existing = flows[key]
            // A repeat keeps the first packageName, appLabel and attribution and only raises count
            // and refreshes lastSeenMs.
            flows[key] = if (existing != null) {
                existing.copy(count = existing.count + 1, lastSeenMs = System.currentTimeMillis())
            } else {
                ObservedFlow(
                    uid = uid,
                    packageName = packageName,
                    appLabel = appLabel,
                    domain = domain,
                    count = 1,
                    lastSeenMs = System.currentTimeMillis(),
                    attribution = attribution
                )
            }
            // Publishes a new list on each record, highest count first; the sort is stable, so
            // equal counts keep insertion order.
            _observed.value = flows.values.sortedByDescending { it.count }
        }
    }

    fun recordBlockedQuery() {
        _blockedQueryCount.value = _blockedQueryCount.value + 1
    }

    /**
     * Only an exact lowercase name matches, so "Example.COM" hits a stored "example.com" but a
     * subdomain does not.
     */
    fun isDomainBlocked(domain: String): Boolean = domain.lowercase() in _blockedDomains.value

    /**
     * A negative uid, used for an unknown owner, is never reported as blocked.
     */
    fun isUidBlocked(uid: Int): Boolean = uid >= 0 && uid in _blockedUids.value

    /**
     * Returns the new state: true when the domain is now blocked.
     */
    fun toggleDomainBlock(domain: String): Boolean {
        val d = domain.lowercase()
        val nowBlocked = d !in _blockedDomains.value
        _blockedDomains.value = if (nowBlocked) _blockedDomains.value + d else _blockedDomains.value - d
        return nowBlocked
    }

    fun toggleUidBlock(uid: Int, label: String): Boolean {
        val nowBlocked = uid !in _blockedUids.value
        // Blocking stores the label with the uid; unblocking removes by uid alone.
        _blockedUids.value = if (nowBlocked) _blockedUids.value + (uid to label) else _blockedUids.value - uid
        return nowBlocked
    }

    fun blockDomain(domain: String) {
        _blockedDomains.value = _blockedDomains.value + domain.lowercase()
    }

    fun unblockDomain(domain: String) {
        _blockedDomains.value = _blockedDomains.value - domain.lowercase()
    }

    fun blockUid(uid: Int, label: String) {
        _blockedUids.value = _blockedUids.value + (uid to label)
    }

    fun unblockUid(uid: Int) {
        _blockedUids.value = _blockedUids.value - uid
    }

    /**
     * Block sets and tunnel state are left as they are.
     */
    fun clearSession() {
        synchronized(lock) {
            flows.clear()
            _observed.value = emptyList()
        }
        _blockedQueryCount.value = 0
    }
}
