/*
 * Wraps finishOnboarding as a plain function object, passing its stored context and onDone
 * callback.
 */
package ai.garmerix.guardian.onboarding

import android.content.Context

internal class FinishOnboardingAction(
    private val context: Context,
    private val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() = finishOnboarding(context, onDone)
}
