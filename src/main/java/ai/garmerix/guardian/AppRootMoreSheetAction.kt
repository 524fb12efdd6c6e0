/*
 * Click handler that opens the More sheet. It only sets the shared flag to true and never toggles
 * it.
 */
package ai.garmerix.guardian

import androidx.compose.runtime.MutableState

internal class AppRootMoreSheetAction(
    private val showMoreSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMoreSheet.value = true
    }
}
