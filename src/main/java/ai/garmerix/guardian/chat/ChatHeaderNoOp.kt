/*
 * Shared no-argument callback object whose invocation does nothing and returns Unit.
 */
package ai.garmerix.guardian.chat

internal object ChatHeaderNoOp : () -> Unit { override fun invoke() = Unit }
