/*
 * Writes the inverse of the flag captured at construction, not the current map value, into
 * DeviceSectionUiState for its section.
 */
package ai.garmerix.guardian

internal class DeviceSectionToggle(
    private val section: DeviceSection,
    private val expanded: Boolean,
) : () -> Unit {
    public override fun invoke() {
        DeviceSectionUiState.expanded[section] = !expanded
    }
}
