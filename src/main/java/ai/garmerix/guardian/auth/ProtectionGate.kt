/*
 * Reports whether SecurePrefs marks the app authenticated, and treats any thrown error as not
 * authorized.
 */
package ai.garmerix.guardian.auth

import ai.garmerix.guardian.storage.SecurePrefs
import android.content.Context

object ProtectionGate {
    fun isAuthorized(context: Context): Boolean = try {
        SecurePrefs.isAuthenticated(context.applicationContext)
    } catch (_: Throwable) {
        false
    }
}
