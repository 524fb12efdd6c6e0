/*
 * Binds one entry to a removal callback, making a removal action that takes no arguments.
 */
package ai.garmerix.guardian.cameralock

@Suppress("unused")
internal class RemoveEntryAction(
    private val onRemove: (String) -> Unit,
    private val entry: String,
) : () -> Unit {
    override fun invoke() {
        onRemove(entry)
    }
}
