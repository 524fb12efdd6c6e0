/*
 * Builds an ACTION_AUTO_REVOKE_PERMISSIONS intent aimed at one package through a "package:" URI.
 */
@file:JvmName("AutoRevokeDetectorKt")

package ai.garmerix.guardian.detectors

import android.content.Intent
import android.net.Uri

fun autoRevokeIntent(packageName: String): Intent =
    Intent(Intent.ACTION_AUTO_REVOKE_PERMISSIONS, Uri.fromParts("package", packageName, null))
