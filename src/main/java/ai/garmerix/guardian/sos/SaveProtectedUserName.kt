/*
 * A suspending pass-through that stores the derived name through
 * SosFireStateStore.setProtectedUserName.
 */
package ai.garmerix.guardian.sos

import android.content.Context

internal suspend fun saveProtectedUserName(context: Context, derived: String) =
    SosFireStateStore.setProtectedUserName(context, derived)
