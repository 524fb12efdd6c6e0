/*
 * Function object that passes each call straight to the supplied logout callback, adding no logic.
 */
package ai.garmerix.guardian

class LogoutAction(
    private val onLogout: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onLogout()
    }
}
