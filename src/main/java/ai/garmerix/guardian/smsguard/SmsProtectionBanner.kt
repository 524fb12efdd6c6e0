/*
 * Lazy-list item that draws ProtectionOnBanner from two State holders. Because invoke reads their
 * values during composition, the banner recomposes when either the analyzed count or the flagged
 * list changes.
 */
package ai.garmerix.guardian.smsguard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class SmsProtectionBanner(
    private val analyzedCount: State<Int>,
    private val flagged: State<List<FlaggedSms>>,
) {
  @Composable
  fun invoke(item: LazyItemScope) {
    ProtectionOnBanner(analyzedCount.value, flagged.value.size)
  }
}
