/*
 * Renders the Compose screen for a DNS egress monitor, taking every piece of live state from
 * `EgressRepository` flows through `collectAsState`, so each emission recomposes the parts that
 * read it. `EgressMonitorScreen` builds a `LazyColumn` whose items depend on tunnel state and the
 * observed data: the explainer, a banner below Android 10, the control card with stats, active
 * blocks, one row per observed lookup, and a footer. Block and unblock taps in the rows and the
 * active-blocks card call `EgressRepository` directly, and the updated sets flow back in to
 * recolour the buttons and rebuild the list. Starting and stopping the tunnel are left to the
 * caller's lambdas.
 */
package ai.garmerix.guardian.egress

import ai.garmerix.guardian.storage.SecurePrefs
import ai.garmerix.guardian.ui.theme.GarmerixColors
import android.os.Build
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Top-level screen. Start and stop are not handled here: both lambdas go straight to
 * `TunnelControlCard`, so the caller decides what a start or stop request does. Everything else is
 * read from `EgressRepository` or written back to it.
 */
@Composable
fun EgressMonitorScreen(onStartRequested: () -> Unit, onStopRequested: () -> Unit) {
    // Captured during composition because the Toast calls below run inside click lambdas, outside
    // composition, where `LocalContext` cannot be read.
    val context = LocalContext.current
    // Each of these six collectors subscribes for as long as the screen is composed. A new value
    // from any of them recomposes the `LazyColumn` content, which recomputes every blocked flag
    // per row.
    val tunnelState by EgressRepository.tunnelState.collectAsState()
    val lastError by EgressRepository.lastError.collectAsState()
    val observed by EgressRepository.observed.collectAsState()
    val blockedDomains by EgressRepository.blockedDomains.collectAsState()
    val blockedUids by EgressRepository.blockedUids.collectAsState()
    val blockedQueryCount by EgressRepository.blockedQueryCount.collectAsState()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { ExplainerCard(tunnelState) }
        // `Q` is API 29, Android 10, so the banner appears only on older devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            item { SdkLimitationBanner() }
        }
        // The control card and stats share one list item so the stats stay directly under the
        // card. The inner 14dp spacing matches the list's own spacing.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                TunnelControlCard(
                    tunnelState = tunnelState,
                    onStart = onStartRequested,
                    onStop = onStopRequested,
                    lastError = lastError,
                )
                // Stats need both a running tunnel and at least one lookup. For example, a stopped
                // tunnel that still holds old entries in `observed` shows no stats.
                if (tunnelState == TunnelState.RUNNING && observed.isNotEmpty()) {
                    StatsRow(observed, blockedQueryCount)
                }
            }
        }
        // Unlike the lookup list, this card does not depend on tunnel state, so blocks can be
        // reviewed and removed while the tunnel is stopped.
        if (blockedDomains.isNotEmpty() || blockedUids.isNotEmpty()) {
            item { ActiveBlocksCard(blockedDomains, blockedUids) }
        }
        // The lookup list, its empty-state card and the future-blocking note appear only while the
        // tunnel is `RUNNING`.
        if (tunnelState == TunnelState.RUNNING) {
            if (observed.isEmpty()) {
                item { EmptyObservationCard() }
            } else {
                item {
                    Text(
                        text = "RECENT LOOKUPS",
                        color = GarmerixColors.textMuted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.2.sp,
                    )
                }
                // `appBlocked` is only true for a non-negative uid. The code treats a negative uid
                // as a lookup with no app to block, so such rows never report the app as blocked.
                items(observed) { flow ->
                    ObservedFlowRow(
                        flow = flow,
                        domainBlocked = blockedDomains.contains(flow.domain),
                        appBlocked = flow.uid >= 0 && blockedUids.containsKey(flow.uid),
                        onToggleDomainBlock = {
                            if (blockedDomains.contains(flow.domain)) {
                                EgressRepository.unblockDomain(flow.domain)
                            } else {
                                EgressRepository.blockDomain(flow.domain)
                                Toast
                                    .makeText(
                                        context,
                                        "Blocked: ${flow.domain}. Restart the tunnel to activate.",
                                        Toast.LENGTH_LONG,
                                    )
                                    .show()
                            }
                        },
                        onToggleAppBlock = {
                            if (flow.uid >= 0) {
                                // Same toggle pattern for apps. `blockUid` also stores `appLabel`,
                                // which `ActiveBlocksCard` later shows as "App: <label>". The
                                // outer `uid >= 0` check makes a tap on a negative uid do nothing.
                                if (blockedUids.containsKey(flow.uid)) {
                                    EgressRepository.unblockUid(flow.uid)
                                } else {
                                    EgressRepository.blockUid(flow.uid, flow.appLabel)
                                    Toast
                                        .makeText(
                                            context,
                                            "Blocked: ${flow.appLabel}. Go Offline and back Online to apply.",
                                            Toast.LENGTH_LONG,
                                        )
                                        .show()
                                }
                            }
                        },
                    )
                }
                // Shown after the rows, so it appears only when the tunnel is running and at least
                // one lookup exists.
                item { FutureBlockingCard() }
            }
        }
        // The footer is the last item in every state.
        item { HowItWorksFooterCard() }
    }
}

/**
 * Collapsible explainer. It opens expanded on the first visit ever and collapsed on later visits,
 * and tapping the header row flips it. The closing warning about blocking shows only while the
 * tunnel passed in is `RUNNING`.
 */
@Composable
private fun ExplainerCard(tunnelState: TunnelState) {
    val context = LocalContext.current
    // Read once when the card enters composition. The `LaunchedEffect` below writes the seen flag,
    // and that write cannot turn this value or the initial expansion false during the current
    // visit.
    val firstLaunch = remember { !SecurePrefs.hasSeenEgressExplainer(context) }
    var expanded by remember { mutableStateOf(firstLaunch) }
    // Keyed on `Unit`, so this runs once each time the card enters composition, after it has first
    // been shown. The flag is written only when this visit was the first, and later visits start
    // collapsed.
    LaunchedEffect(Unit) {
        if (firstLaunch) SecurePrefs.markEgressExplainerSeen(context)
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
    ) {
        Column(Modifier.fillMaxWidth().padding(18.dp)) {
            // The whole header row is the tap target. It toggles local state only; nothing is
            // persisted.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "NETWORK EGRESS MONITOR",
                    color = GarmerixColors.textMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.2.sp,
                    modifier = Modifier.weight(1f),
                )
                Icon(
                    imageVector = if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                    contentDescription = if (expanded) "Hide details" else "Show details",
                    tint = GarmerixColors.textMuted,
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Shows which apps on this phone are looking up which internet domains, and how often.",
                color = GarmerixColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
            // The detail bullets animate in and out; the summary sentence above stays visible in
            // both states.
            AnimatedVisibility(visible = expanded) {
                Column(Modifier.fillMaxWidth()) {
                    Spacer(Modifier.height(12.dp))
                    Bullet("This looks at outbound DNS lookups from all apps on this phone, locally. It never chains to someone else's DNS server, never sends your data anywhere external, and needs no account.")
                    Bullet("GARMERIX cannot see whether an app is sending account numbers, passwords, OTPs, or other data inside an encrypted HTTPS connection — encrypted traffic does not expose its contents to anything on this phone.")
                    Bullet("GARMERIX does not decrypt HTTPS traffic, and will not. Viewing the contents of encrypted connections would require generating its own certificate authority and impersonating websites — it is excluded by design, not by oversight.")
                    Bullet("An app with its own hardcoded DNS server (bypassing the system DNS setting) or an already-open connection will not show up here.")
                    // Tells the user blocking is live only while the tunnel runs. Blocking works
                    // by failing DNS lookups, not by cutting connections.
                    if (tunnelState == TunnelState.RUNNING) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = "Blocking is active on this tunnel. A blocked domain returns a \"not found\" reply instantly instead of reaching the real server — it does not prevent the app from ever contacting that address, only from its DNS lookup succeeding.",
                            color = GarmerixColors.severityHigh,
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
            // The hint is shown only while collapsed, so it disappears once the details are open.
            if (!expanded) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "Tap to see how it works, and what it cannot see.",
                    color = GarmerixColors.textMuted,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Shown only below Android 10 (guarded by the caller). It warns that lookups cannot be tied to an
 * app there.
 */
@Composable
private fun SdkLimitationBanner() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = GarmerixColors.surfaceElevated),
    ) {
        Text(
            text = "Full app identification (which app made each lookup) requires Android 10 or newer. This device shows " +
                "domain activity only — every lookup is attributed to \"unknown\" until you're on Android 10+.",
            modifier = Modifier.padding(14.dp),
            color = GarmerixColors.severityHigh,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
    }
}

/**
 * Derives three tiles from the list and takes the fourth from the repository counter. Apps counts
 * distinct uid values, so all entries sharing one uid, negative or not, count once. Example: (uid
 * 10100, a.com, count 3), (10100, b.com, 2), (10200, a.com, 1) gives Apps 2, Domains 2, Lookups 6.
 */
@Composable
internal fun StatsRow(observed: List<ObservedFlow>, blockedQueryCount: Int) {
    val uniqueApps = observed.map { it.uid }.toSet().size
    val uniqueDomains = observed.map { it.domain }.toSet().size
    // Sums each entry's `count`, not the number of entries; in the example above, three rows yield
    // 6.
    val totalLookups = observed.sumOf { it.count }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        StatTile("Apps", uniqueApps.toString(), Modifier.weight(1f))
        StatTile("Domains", uniqueDomains.toString(), Modifier.weight(1f))
        StatTile("Lookups", totalLookups.toString(), Modifier.weight(1f))
        // "Blocked" is not derived from `observed`. It is the repository's separate counter, so it
        // can exceed what the visible list suggests.
        StatTile("Blocked", blockedQueryCount.toString(), Modifier.weight(1f))
    }
}

/**
 * The caller passes `weight(1f)` in `modifier`, which makes all four tiles share the row width
 * equally.
 */
@Composable
private fun StatTile(label: String, value: String, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = value,
                color = GarmerixColors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                text = label,
                color = GarmerixColors.textMuted,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Placeholder used only when the tunnel is running and `observed` is empty.
 */
@Composable
private fun EmptyObservationCard() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
    ) {
        Column(Modifier.padding(18.dp)) {
            Text(
                text = "Waiting for traffic",
                color = GarmerixColors.textMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.2.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "No DNS lookups observed yet. Browse around on this phone or wait a moment — the next entry appears here within seconds.",
                color = GarmerixColors.textSecondary,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }
    }
}

/**
 * Lists every blocked domain, then every blocked app, each with its own Unblock link. Unblocking
 * here calls the repository directly and shows no Toast. The card is shown whenever either
 * collection is non-empty.
 */
@Composable
internal fun ActiveBlocksCard(blockedDomains: Set<String>, blockedUids: Map<Int, String>) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = GarmerixColors.surfaceElevated),
    ) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Text(
                text = "ACTIVE BLOCKS",
                color = GarmerixColors.textMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.2.sp,
            )
            Spacer(Modifier.height(8.dp))
            blockedDomains.forEach { domain ->
                BlockChipRow(
                    label = "Domain: $domain",
                    onUnblock = { EgressRepository.unblockDomain(domain) },
                )
            }
            // Destructures each map entry. The label is the one stored by `blockUid`, not looked
            // up again.
            blockedUids.forEach { (uid, label) ->
                BlockChipRow(
                    label = "App: $label",
                    onUnblock = { EgressRepository.unblockUid(uid) },
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(
                text = "New lookups matching a block get an instant \"not found\" reply instead of reaching the real server. " +
                    "This does not close connections already open, and cannot stop an app that has a domain's address hardcoded or already cached.",
                color = GarmerixColors.textMuted,
                fontSize = 11.sp,
                lineHeight = 15.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

/**
 * The label takes the remaining width via `weight`, keeping "Unblock" at the right edge.
 * `clickable` comes before `padding`, so the 6dp padding is part of the tap target.
 */
@Composable
private fun BlockChipRow(label: String, onUnblock: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = GarmerixColors.textPrimary,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = "Unblock",
            color = GarmerixColors.brandBlue,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .clickable(onClick = onUnblock)
                .padding(6.dp),
        )
    }
}

/**
 * Stateless row: the blocked flags and both toggle actions come from the caller, so this row never
 * touches the repository itself.
 */
@Composable
internal fun ObservedFlowRow(
    flow: ObservedFlow,
    domainBlocked: Boolean,
    appBlocked: Boolean,
    onToggleDomainBlock: () -> Unit,
    onToggleAppBlock: () -> Unit,
) {
    // Remembered so the formatter is built once per row instead of on every recomposition.
    val timeFormat = remember { SimpleDateFormat("HH:mm:ss", Locale.getDefault()) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
    ) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = flow.appLabel,
                        color = GarmerixColors.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = flow.domain,
                        color = GarmerixColors.brandBlue,
                        fontSize = 13.sp,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = "${flow.count}×",
                        color = GarmerixColors.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Black,
                    )
                    // `lastSeenMs` is turned into a `Date` and shown as a 24-hour local time of
                    // day, for example "last 14:05:09".
                    Text(
                        text = "last ${timeFormat.format(Date(flow.lastSeenMs))}",
                        color = GarmerixColors.textMuted,
                        fontSize = 10.sp,
                    )
                }
            }
            // Any attribution other than `CONFIRMED` gets a note. `UNSUPPORTED_SDK` has its own
            // text, and every other value shares the generic one.
            if (flow.attribution != AttributionQuality.CONFIRMED) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = when (flow.attribution) {
                        AttributionQuality.UNSUPPORTED_SDK -> "App attribution unavailable on this Android version"
                        else -> "App attribution could not be confirmed for this lookup"
                    },
                    color = GarmerixColors.severityMedium,
                    fontSize = 11.sp,
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BlockToggleButton(
                    label = if (domainBlocked) "Unblock domain" else "Block domain",
                    active = domainBlocked,
                    onClick = onToggleDomainBlock,
                )
                // No app button for a negative uid, matching the `uid >= 0` guard in the caller's
                // toggle.
                if (flow.uid >= 0) {
                    BlockToggleButton(
                        label = if (appBlocked) "Unblock app" else "Block app",
                        active = appBlocked,
                        onClick = onToggleAppBlock,
                    )
                }
            }
        }
    }
}

/**
 * The active state uses the critical colour for both the text and a 14%-alpha background tint.
 * `clickable` precedes `padding`, so the padded area also responds to taps.
 */
@Composable
private fun BlockToggleButton(label: String, active: Boolean, onClick: () -> Unit) {
    val color = if (active) GarmerixColors.severityCritical else GarmerixColors.textSecondary
    Box(
        modifier = Modifier
            .background(color.copy(alpha = 0.14f), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
    ) {
        Text(
            text = label,
            color = color,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The bullet is a separate `Text`, so wrapped lines of the body align under the body text, not
 * under the dot.
 */
@Composable
private fun Bullet(text: String) {
    Row(Modifier.fillMaxWidth().padding(bottom = 6.dp)) {
        Text(text = "•  ", color = GarmerixColors.textMuted, fontSize = 13.sp)
        Text(text = text, color = GarmerixColors.textSecondary, fontSize = 13.sp, lineHeight = 18.sp)
    }
}

/**
 * Notes that blocking affects only later lookups; open connections keep running.
 */
@Composable
private fun FutureBlockingCard() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = GarmerixColors.surfaceElevated),
    ) {
        Text(
            text = "Blocking applies to future lookups: a blocked domain or app gets a \"not found\" reply from its next lookup on. " +
                "Connections already open keep running.",
            modifier = Modifier.padding(14.dp),
            color = GarmerixColors.textMuted,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
    }
}

/**
 * Collects `tunnelState` itself instead of taking it as a parameter. `expanded` is kept as a
 * `MutableState` object, not a delegated var, because the object itself is handed to
 * `ExplainerToggle`. It starts collapsed each time the card is composed and is not persisted.
 */
@Composable
private fun HowItWorksFooterCard() {
    val tunnelState by EgressRepository.tunnelState.collectAsState()
    val expanded = remember { mutableStateOf(false) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
    ) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            // The click handler comes from `ExplainerToggle(expanded)`. The icon below reads
            // `expanded.value`, so any change made through that state recomposes the arrow and its
            // description.
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = ExplainerToggle(expanded)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "HOW IT WORKS",
                    color = GarmerixColors.textMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.2.sp,
                    modifier = Modifier.weight(1f),
                )
                Icon(
                    imageVector = if (expanded.value) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                    contentDescription = if (expanded.value) "Hide how it works" else "Show how it works",
                    tint = GarmerixColors.textMuted,
                )
            }
            // `ExplainerDetails(tunnelState)` is evaluated on every recomposition, so the content
            // it supplies is built with the current tunnel state.
            AnimatedVisibility(visible = expanded.value, content = ExplainerDetails(tunnelState))
        }
    }
}
