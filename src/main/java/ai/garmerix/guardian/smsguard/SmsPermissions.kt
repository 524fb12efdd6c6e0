package ai.garmerix.guardian.smsguard

import android.Manifest

/** Runtime permissions SMS Guard asks for: incoming messages and the existing inbox. */
val SMS_PERMISSIONS: Array<String> = arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
