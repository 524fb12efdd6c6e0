package ai.garmerix.guardian.onboarding

/** A runtime permission together with its title and the reason for requesting it. */
data class RuntimePermissionItem(val permission: String, val title: String, val reason: String)
