/*
 * Enumerates the two login stages, EMAIL then OTP, in declared order.
 */
package ai.garmerix.guardian.auth

enum class LoginStep {
    EMAIL,
    OTP,
}
