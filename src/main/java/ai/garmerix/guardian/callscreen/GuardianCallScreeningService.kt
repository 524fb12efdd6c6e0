package ai.garmerix.guardian.callscreen

import ai.garmerix.guardian.behavioural.BehaviouralCallContext
import ai.garmerix.guardian.notify.GarmerixNotifier
import android.telecom.Call
import android.telecom.CallScreeningService
import android.util.Log

/**
 * [CallScreeningService] that evaluates the incoming number against the on-device
 * block/allow lists and then rejects the call (block), lets it ring with a notification
 * (warn), or lets it through (allow).
 *
 * Privacy: the number is masked before logging.
 */
class GuardianCallScreeningService : CallScreeningService() {

    override fun onScreenCall(callDetails: Call.Details) {
        val rawNumber: String? = callDetails.handle?.schemeSpecificPart

        // A failure in the behavioural hook is only logged, so screening still reaches
        // respondToCall below.
        runCatching {
            BehaviouralCallContext.onIncomingCallRinging(rawNumber)
        }.onFailure { ex ->
            Log.w(TAG, "BehaviouralCallContext.onIncomingCallRinging failed", ex)
        }
        val context = applicationContext
        CallScreeningRepository.ensureLoaded(context)
        // Both lists are copied to sets once, so the whole evaluation sees a single snapshot of
        // each list.
        val block = CallScreeningRepository.blockList.value.toSet()
        val allow = CallScreeningRepository.allowList.value.toSet()

        val verdict = CallScreeningRules.evaluate(
            rawNumber,
            block,
            allow
        )

        // Only this masked form goes to logcat and to the WARN notification text; the raw number
        // never does.
        val masked = maskPhoneNumber(rawNumber)
        // Avoid the raw number in logcat.
        Log.i(TAG, "Screened $masked verdict=${verdict.verdict} reason=${verdict.reason}")

        // A call with no handle is recorded under an empty number instead of null.
        CallScreeningRepository.recordScreened(context, rawNumber.orEmpty(), verdict)

        val response = CallScreeningService.CallResponse.Builder()
        when (verdict.verdict) {
            CallVerdict.BLOCK -> {
                response
                    .setDisallowCall(true)
                    .setRejectCall(true)
                    .setSkipCallLog(false) // Keep in the platform log.
                    .setSkipNotification(false)
            }
            CallVerdict.WARN -> {
                response
                    .setDisallowCall(false)
                    .setRejectCall(false)
                    .setSkipCallLog(false)
                    .setSkipNotification(false) // surface a private notification
                GarmerixNotifier.scamCall(
                    context,
                    "Suspicious call",
                    "$masked: ${verdict.reason}"
                )
            }
            CallVerdict.ALLOW -> {
                response
                    .setDisallowCall(false)
                    .setRejectCall(false)
                    .setSkipCallLog(false)
                    .setSkipNotification(false)
            }
        }
        // Every verdict leads here, so each screened call gets exactly one response.
        respondToCall(callDetails, response.build())
    }

    companion object {
        private const val TAG = "CallScreening"
    }
}
