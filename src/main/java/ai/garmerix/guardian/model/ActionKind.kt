package ai.garmerix.guardian.model

/** What should happen when a [CheckAction] is chosen. */
enum class ActionKind {
    /**
     * Kinds carry no fields; any target package is held in CheckAction.targetPackage.
     */
    UNINSTALL_APP,
    OPEN_APP_SETTINGS,
    SYSTEM_UPDATE_SETTINGS,
    DEV_OPTIONS_SETTINGS,
    SECURITY_SETTINGS,
    UNKNOWN_SOURCES_SETTINGS,
    AUTO_REVOKE_SETTINGS,
    MANUAL_GUIDANCE,
}
