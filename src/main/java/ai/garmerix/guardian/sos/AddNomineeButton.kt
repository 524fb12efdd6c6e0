/*
 * Renders the add-nominee button as a lazy list item. Clicking it clears the shared form target
 * and raises the add-form flag, so whatever reads these two states shows a blank form rather than
 * one filled in for editing.
 */
package ai.garmerix.guardian.sos

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lazy list item with the button that opens an empty add-nominee form.
 */
class AddNomineeButton(
    private val formTarget: MutableState<Nominee?>,
    private val showAddForm: MutableState<Boolean>
) {

    @Composable
    fun LazyItemScope.Content() {
        // Clearing formTarget matters because the same flag also opens the form for editing when
        // NomineeListItem sets a nominee first.
        OutlinedButton(onClick = {
            formTarget.value = null
            showAddForm.value = true
        }, modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(12.dp), content = {
            Text("Add nominee")
        })
    }

}
