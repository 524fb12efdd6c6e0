package ai.garmerix.guardian.sos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// The EmptyStateCard list item: its CTA opens a blank add form.
internal class EmptyStateItem(
    private val formTarget: MutableState<Nominee?>,
    private val showAddForm: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Remembered, so recomposition reuses one handler; it reads the state holders when tapped,
        // so values stay current.
        val onAdd = remember { OpenAddFormOnEmpty(formTarget, showAddForm) }
        EmptyStateCard(onAddClick = onAdd)
    }
}
