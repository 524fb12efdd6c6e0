package ai.garmerix.guardian.otpcontext

/**
 * The scam-pattern facets the live-call transcript gives us about a call. All boolean, derived
 * from the spoken words and the caller's number.
 *
 * All fields default false / callerNumberUnknown=true, so "nothing heard yet" = no signal.
 */
data class TranscriptSignals(
    val claimsRideHailingDriver: Boolean = false,        // "I am calling from Ola/Uber/Rapido"
    val claimsLawEnforcementOrDigitalArrest: Boolean = false, // TRAI / CBI / Mumbai Crime Branch / RBI / "digital arrest"
    val spokenDigitsMatchLiveOtp: Boolean = false,       // the repeat-back proof
    val callerNumberUnknown: Boolean = true,             // not a contact / not a known service
    val hasCallbackRefusalOrSecrecyOrder: Boolean = false, // fake-ID + tamper: "can't give number" OR
    //                                                       "don't tell anyone" / "keep this secret"
    val deliveryScriptHasRefundFeeOrQr: Boolean = false,
)
