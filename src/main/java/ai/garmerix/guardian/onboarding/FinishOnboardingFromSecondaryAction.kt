/*
 * Invoking this function object calls finishOnboarding with its stored context and onDone
 * callback.
 */
package ai.garmerix.guardian.onboarding

import android.content.Context

internal class FinishOnboardingFromSecondaryAction(
    private val context: Context,
    private val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() = finishOnboarding(context, onDone)
}
