package ai.garmerix.guardian.sos

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Takes no parameters and holds no state: a connectivity caveat with an icon, then an attribution
 * line, all in muted colour.
 */
@Composable
private fun SosDisclaimerCard() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
    ) {
        // Top alignment keeps the small icon level with the first line of the wrapped multi-line
        // text instead of centring it against the whole block.
        Row(verticalAlignment = Alignment.Top) {
            Icon(
                Icons.Filled.CheckCircle,
                null,
                Modifier.size(14.dp),
                tint = GarmerixColors.textMuted,
            )
            // 6 dp gap between the 14 dp icon and the caveat text.
            Spacer(Modifier.width(6.dp))
            Text(
                "Detection itself runs fully on-device and needs no connection. " +
                    "Sending the alert email does need one — if the phone has no signal " +
                    "or data at the moment an SOS fires, it cannot leave the device until " +
                    "connectivity returns. This is never a guarantee, only a best effort with retry.",
                color = GarmerixColors.textMuted,
                fontSize = 11.sp,
                lineHeight = 15.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Example Company · DPIIT Recognized Startup",
            color = GarmerixColors.textMuted,
            fontSize = 11.sp,
        )
    }
}

// State setters used as callbacks by the SOS screen and its nominee form dialog.
private fun setNomineeField1(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }
private fun setNomineeField2(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }
private fun setNomineeField3(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }
private fun setNomineeField4(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }
private fun setNomineeField5(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }
private fun setNomineeField6(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }
private fun setConsentTarget(state: androidx.compose.runtime.MutableState<ConsentTarget>, t: ConsentTarget) { state.value = t }
private fun setEditingNominee(state: androidx.compose.runtime.MutableState<Nominee>, n: Nominee) { state.value = n }
/**
 * Null is accepted and leaves no nominee selected.
 */
private fun setSelectedNominee(state: androidx.compose.runtime.MutableState<Nominee?>, n: Nominee?) { state.value = n }
private fun setStringState(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }
private fun setOtherStringState(state: androidx.compose.runtime.MutableState<String>, s: String) { state.value = s }
/**
 * The whole list is swapped in; changing a list in place never writes to the state, so readers of
 * it would not be told.
 */
private fun setNomineeListState(state: androidx.compose.runtime.MutableState<List<Nominee>>,
    list: List<Nominee>) { state.value = list }
/**
 * As with the nominee list, pass a new list rather than editing the current one.
 */
private fun setEvidenceListState(
    state: androidx.compose.runtime.MutableState<List<SosEvidenceEntry>>,
    list: List<SosEvidenceEntry>,
) { state.value = list }
private fun setStringListState(state: androidx.compose.runtime.MutableState<List<String>>,
    list: List<String>) { state.value = list }
