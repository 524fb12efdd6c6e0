/*
 * Shows the auto-speaker card and saves each toggle through the repository.
 */
package ai.garmerix.guardian.callanalysis

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

// List item showing the auto-speaker setting.
@Composable
internal fun LazyItemScope.AutoSpeakerItem(
    autoSpeakerEnabled: State<Boolean>,
    context: Context
) {
    // Reading .value inside the composable makes the card recompose whenever the setting's state
    // changes.
    AutoSpeakerSettingCard(
        enabled = autoSpeakerEnabled.value,
        onToggle = AutoSpeakerToggleHandler(
            context
        )
    )
}
