/*
 * Defines the app's screens, each with a full label, a shorter label and a flag for whether it
 * shows in the bottom bar. Only HYGIENE, CALLS and VERIFIED_CALL set that flag, so every other
 * screen must be reached some other way.
 */
package ai.garmerix.guardian

enum class AppScreen(val label: String, val shortLabel: String, val inBottomBar: Boolean) {
    HYGIENE("Device Hygiene", "Device", inBottomBar = true),
    CALLS("Call Protection", "Calls", inBottomBar = true),
    MESSAGES("Messages", "Messages", inBottomBar = false),
    CAMERA_LOCK("Camera Lock", "Camera", inBottomBar = false),
    CALL_SCREENING("Call Screening", "Screening", inBottomBar = false),
    VERIFIED_CALL("Verified Call", "Verified", inBottomBar = true),
    UPI_GUARD("GarmerixPe", "GarmerixPe", inBottomBar = false),
    SOS("Trusted Contacts", "SOS", inBottomBar = false),
    NETWORK("Network Monitor", "Network", inBottomBar = false),
    PRIVACY("Privacy & Data", "Privacy", inBottomBar = false),
    PERMISSIONS("Permissions", "Permissions", inBottomBar = false),
}
