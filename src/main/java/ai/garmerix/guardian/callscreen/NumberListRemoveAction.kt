/*
 * Binds one entry to a remove callback as a no-argument function.
 */
package ai.garmerix.guardian.callscreen

internal class NumberListRemoveAction(
    private val onRemove: (String) -> Unit,
    private val entry: String,
) : () -> Unit {
    override fun invoke() {
        onRemove(entry)
    }
}
