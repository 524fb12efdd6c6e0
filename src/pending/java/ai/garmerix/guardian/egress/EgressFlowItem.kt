package ai.garmerix.guardian.egress

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * List body: one row per observed flow. Its domain is checked against
 * [blockedDomains] and its app uid against [blockedUids].
 */
@Composable
internal fun EgressFlowItem(
    items: List<ObservedFlow>,
    blockedDomains: State<Set<String>>,
    blockedUids: State<Map<Int, Any>>,
    context: Context,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val flow = items[index]
    val blocked = blockedDomains.value
    val isBlocked = flow.domain.lowercase() in blocked
    val uidBlocked = blockedUids.value.containsKey(flow.uid)
    ObservedFlowRow(
        flow = flow,
        domainBlocked = isBlocked,
        appBlocked = uidBlocked,
        onToggleDomainBlock = {
            context.startActivity(KidReportInput.intent(KidReportType.DOMAIN_BLOCK, flow.domain, context))
        },
        onToggleAppBlock = {
            context.startActivity(KidReportInput.intent(KidReportType.APP_BLOCK, flow.uid.toString(), context))
        },
    )
}
