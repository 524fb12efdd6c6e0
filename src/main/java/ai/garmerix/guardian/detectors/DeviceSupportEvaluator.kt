/*
 * Turns the device's security-patch date and SDK level into a DeviceSupportStatus with a band, a
 * headline and detail text. currentSignals reads Build.VERSION into a Signals snapshot, and
 * parsePatchMonths turns the patch string into whole months. evaluate then picks the band from the
 * month count alone. By default evaluate takes a fresh snapshot, but a hand-built Signals lets it
 * run without reading the device. The versions-behind count is passed through to the result and
 * only changes the wording of the final band.
 */
package ai.garmerix.guardian.detectors

import ai.garmerix.guardian.model.DeviceSupportBand
import ai.garmerix.guardian.model.DeviceSupportStatus
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Estimates how long a device has been without a security update.
 *
 * The status levels below are derived from the device's own security-patch date and how far
 * behind the newest known Android major release it is.
 */
object DeviceSupportEvaluator {

    /**
     * Raw inputs for evaluate. patchRaw keeps the original string so messages can quote it. As
     * built by currentSignals, monthsSincePatch is null exactly when that string is blank or
     * cannot be parsed.
     */
    data class Signals(
        val monthsSincePatch: Int?,
        val patchRaw: String?,
        val sdkInt: Int,
        val release: String,
        val versionsBehind: Int
    )

    fun currentSignals(): Signals {
        val patchRaw = try { Build.VERSION.SECURITY_PATCH } catch (e: Exception) { null }
        val months = parsePatchMonths(patchRaw)
        /**
         * A failed field read gives a placeholder rather than failing the whole snapshot: 0 for
         * the SDK and "?" for the release. An SDK of 0 makes versionsBehind come out as 35.
         */
        val sdk = try { Build.VERSION.SDK_INT } catch (e: Exception) { 0 }
        val release = try { Build.VERSION.RELEASE ?: "?" } catch (e: Exception) { "?" }
        /**
         * Clamped so a device newer than CURRENT_KNOWN_SDK reports 0 rather than a negative
         * number. For example, SDK 33 gives 2 behind and SDK 36 gives 0.
         */
        val versionsBehind = (CURRENT_KNOWN_SDK - sdk).coerceAtLeast(0)
        return Signals(months, patchRaw, sdk, release, versionsBehind)
    }

    /**
     * Months elapsed between [raw] (a "yyyy-MM-dd" security-patch date) and today, or null if
     * [raw] is missing or unparseable.
     */
    fun parsePatchMonths(raw: String?): Int? {
        if (raw.isNullOrBlank()) return null
        val patchDate = try {
            // Non-lenient parsing rejects out-of-range parts such as month 13 instead of rolling
            // them into the next year. The date is read in the default time zone.
            SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }.parse(raw)
        } catch (e: Exception) { null } ?: return null
        // A patch date in the future is clamped to zero elapsed time, so it gives 0 months instead
        // of a negative count.
        val diffMillis = (System.currentTimeMillis() - patchDate.time).coerceAtLeast(0)
        val days = TimeUnit.MILLISECONDS.toDays(diffMillis)
        // Divides days by an average month length and truncates. For example, 100 days gives 3.28,
        // so 3 months, and 29 days gives 0.
        return (days / 30.44).toInt()
    }

    fun evaluate(signals: Signals = currentSignals()): DeviceSupportStatus {
        val months = signals.monthsSincePatch
        // A null month count goes straight to UNKNOWN. The detail names the unparseable string
        // when one was reported, and otherwise says the field is empty.
        if (months == null) {
            return DeviceSupportStatus(
                band = DeviceSupportBand.UNKNOWN,
                headline = "Update status unknown",
                detail = "This device does not report a readable security-patch date " +
                    "(${signals.patchRaw?.let { "\"$it\" could not be parsed" } ?: "the field is empty"}), " +
                    "so update/support status can't be determined from here.",
                monthsSincePatch = null,
                androidVersionsBehind = signals.versionsBehind
            )
        }

        // Branches are checked in order, so each upper bound excludes the earlier ranges. 0–3
        // months is "Up to date", 4–5 is "Recently updated", 6–11 is overdue, 12–23 is
        // significantly overdue, and 24 or more is likely end of life.
        return when {
            months <= 3 -> DeviceSupportStatus(
                band = DeviceSupportBand.SUPPORTED,
                headline = "Up to date",
                detail = "Security patch level (${signals.patchRaw}) is current — updated within the last 3 months.",
                monthsSincePatch = months,
                androidVersionsBehind = signals.versionsBehind
            )
            months < MONTHS_OVERDUE -> DeviceSupportStatus(
                band = DeviceSupportBand.SUPPORTED,
                headline = "Recently updated",
                detail = "Security patch level (${signals.patchRaw}) is $months month${if (months == 1) "" else "s"} old — still within a normal update window.",
                monthsSincePatch = months,
                androidVersionsBehind = signals.versionsBehind
            )
            months < MONTHS_SIGNIFICANTLY_OVERDUE -> DeviceSupportStatus(
                band = DeviceSupportBand.OVERDUE,
                headline = "Updates overdue",
                detail = "No security update found in $months months. This may just mean an update " +
                    "is waiting for you — check Settings → Software update yourself before assuming " +
                    "anything worse.",
                monthsSincePatch = months,
                androidVersionsBehind = signals.versionsBehind
            )
            months < MONTHS_STRONG_EOL_SIGNAL -> DeviceSupportStatus(
                band = DeviceSupportBand.OVERDUE,
                headline = "Updates significantly overdue",
                detail = "No security update found in $months months — well past the pace most " +
                    "manufacturers keep, even on budget devices. It's still worth checking Settings → " +
                    "Software update yourself, but this length of gap is also consistent with the " +
                    "manufacturer having stopped supporting this model.",
                monthsSincePatch = months,
                androidVersionsBehind = signals.versionsBehind
            )
            else -> {
                // The clause is added only when the device is two or more versions behind. For
                // example, SDK 33 against 35 adds it, while SDK 34 does not.
                val behindClause = if (signals.versionsBehind >= 2)
                    ", and this device is ${signals.versionsBehind} major Android versions behind the " +
                        "current release" else ""
                DeviceSupportStatus(
                    band = DeviceSupportBand.LIKELY_EOL,
                    headline = "Manufacturer support has likely ended",
                    detail = "No security update found in $months months$behindClause. This app " +
                        "cannot query your manufacturer's official support database — no such feed " +
                        "is publicly available on-device — but going this long without any patch, " +
                        "this far behind, is well beyond every major manufacturer's normal update " +
                        "window. \"Check for updates\" will most likely find nothing. The honest " +
                        "next step is to plan on replacing this device, and in the meantime avoid " +
                        "using it for banking, UPI or storing sensitive data.",
                    monthsSincePatch = months,
                    androidVersionsBehind = signals.versionsBehind
                )
            }
        }
    }

    // Newest Android SDK level known to the app, used to count versions behind.
    private const val CURRENT_KNOWN_SDK = 35

    /**
     * These thresholds must stay in increasing order for the when branches in evaluate to cover
     * every month count between them.
     */
    private const val MONTHS_OVERDUE = 6
    private const val MONTHS_SIGNIFICANTLY_OVERDUE = 12
    private const val MONTHS_STRONG_EOL_SIGNAL = 24
}
