/*
 * Why a nominee slot is disarmed, or that it is armed.
 */
package ai.garmerix.guardian.sos

enum class NomineeArmState {
    DISARMED_MISSING_PHONE,
    DISARMED_MISSING_EMAIL,
    DISARMED_NO_USER_CONSENT,
    DISARMED_NOMINEE_NOT_ACCEPTED,
    DISARMED_CONSENT_STALE,
    ARMED,
}
