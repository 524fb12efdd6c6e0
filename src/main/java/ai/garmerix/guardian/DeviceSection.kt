/*
 * Names the Device tab's expandable sections, each with its display title.
 */
package ai.garmerix.guardian

enum class DeviceSection(val title: String) {
    HYGIENE_SCORE("Hygiene Score"),
    OS_UPDATES("OS & Updates"),
    DEVICE_INTEGRITY("Device Integrity"),
    PERMISSIONS("Permissions"),
}
