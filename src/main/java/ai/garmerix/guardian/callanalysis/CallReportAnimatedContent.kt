/*
 * Renders the expanded body of one stored call report as a single Compose column, choosing which
 * sections appear from flags and fields on StoredCallReport. Notices for "analysis not run", "no
 * audio" and "audio but no speech" come first. The risk assessment and technique timeline need
 * live analysis to have run and speech to have been heard, while the matched-category list is
 * hidden only by the two no-audio flags. The recording, transcript and recognizer sections each
 * depend on their own fields. The delete button removes nothing itself; it only sets the
 * caller-owned confirmDelete state to true, leaving confirmation and removal to whoever observes
 * that state.
 */
package ai.garmerix.guardian.callanalysis

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.util.Locale

/**
 * Declared as an extension on AnimatedVisibilityScope, so it can only be called from inside an
 * AnimatedVisibility content block; confirmDelete is owned and read by the caller.
 */
@Composable
internal fun AnimatedVisibilityScope.CallReportAnimatedContent(
    report: StoredCallReport,
    confirmDelete: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp)
    ) {
        // When notRunReason is null, the generic sentence is shown instead, so this notice always
        // has text.
        if (!report.liveAnalysisRan) {
            Text(
                text = report.notRunReason ?: "Live analysis did not run for this call.",
                color = GarmerixColors.textSecondary,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
            Spacer(Modifier.height(10.dp))
        }

        // This check and the audioCapturedNoSpeech check below are independent, so if both flags
        // were set, both notices would render one after the other.
        if (report.noAudioCaptured) {
            // No usable audio was captured, so there is neither a "clean" nor a
            // "dangerous" verdict -- nothing was heard to judge.
            Text(
                text = "Live protection was listening during this call, but the microphone did not " +
                    "capture any usable audio — no transcript could be produced. This " +
                    "is not a verdict on whether the call was safe: nothing was heard " +
                    "to analyse, so nothing below was checked.",
                color = GarmerixColors.textSecondary,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
            Spacer(Modifier.height(10.dp))
        }

        if (report.audioCapturedNoSpeech) {
            // Distinct from noAudioCaptured: audio was captured, but it held no
            // recognisable speech.
            Text(
                text = "Live protection captured audio during this call, but no recognisable " +
                    "speech was found in it — no transcript could be produced. This " +
                    "is not a verdict on whether the call was safe: nothing was heard " +
                    "to analyse, so nothing below was checked.",
                color = GarmerixColors.textSecondary,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
            Spacer(Modifier.height(10.dp))
        }

        // Risk assessment and technique timeline only show when live analysis ran
        // and actually heard speech.
        if (report.liveAnalysisRan && !report.noAudioCaptured && !report.audioCapturedNoSpeech) {
            // The chip receives both the numeric score and its band, so it is the chip that
            // decides how they are shown together.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "RISK ASSESSMENT",
                    color = GarmerixColors.textMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
                Spacer(Modifier.width(8.dp))
                ScoreBandChip(report.finalRiskScore, report.finalRiskBand)
            }
            Spacer(Modifier.height(6.dp))
            // Shown only when a script name exists; confidence is treated as a fraction and
            // truncated, so 0.876 becomes 87%, and 0.999 becomes 99%, never rounded up.
            report.suspectedScriptDisplayName?.let { scriptName ->
                Text(
                    text = "Suspected script: $scriptName " +
                        "(${(report.suspectedScriptConfidence * 100).toInt()}% of the technique profile matched)",
                    color = GarmerixColors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 18.sp,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
            }
            // An empty timeline still produces a line of text, so the section never renders as a
            // bare heading.
            if (report.techniqueTimeline.isNotEmpty()) {
                for (hit in report.techniqueTimeline) {
                    // With two or more matched phrases, each is quoted and comma-joined,
                    // e.g. "otp", "code". With one or none, it falls back to the hit's single
                    // phrase.
                    val matchSummary = if (hit.matchedPhrases.size > 1) {
                        hit.matchedPhrases.joinToString(", ") { "\"$it\"" }
                    } else {
                        "\"${hit.phrase}\""
                    }
                    Column(modifier = Modifier.padding(bottom = 8.dp)) {
                        // Each hit is labelled by its offset from the report's start time, passed
                        // to formatElapsed as (hit time, start time), followed by two spaces and
                        // the technique name.
                        Text(
                            text = "+${formatElapsed(hit.atMillis, report.startedAtMillis)}  " +
                                hit.displayName,
                            color = GarmerixColors.textSecondary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = "$matchSummary — ${hit.explanation}",
                            color = GarmerixColors.textMuted,
                            fontSize = 12.sp,
                            lineHeight = 16.sp
                        )
                    }
                }
            } else {
                Text(
                    text = "No manipulation techniques detected in this session's transcript.",
                    color = GarmerixColors.textSecondary,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
            }

            Spacer(Modifier.height(4.dp))
        }

        // Unlike the risk section, this list does not require liveAnalysisRan, so a report whose
        // live analysis did not run still shows its category matches, e.g. "MATCHED CATEGORIES (0
        // of 12 checked)" followed by the no-patterns message.
        if (!report.noAudioCaptured && !report.audioCapturedNoSpeech) {
            Text(
                text = "MATCHED CATEGORIES (${report.matchedCategories.size} of ${report.totalCategoriesChecked} checked)",
                color = GarmerixColors.textMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )
            Spacer(Modifier.height(6.dp))
            if (report.matchedCategories.isEmpty()) {
                Text(
                    text = "No known scam patterns detected in this call's transcript.",
                    color = GarmerixColors.textSecondary,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
            } else {
                for (hit in report.matchedCategories) {
                    // Underscores become spaces but case is kept, so a category such as
                    // BANK_IMPERSONATION with phrases otp and pin shows as BANK IMPERSONATION:
                    // "otp", "pin".
                    Text(
                        text = "${hit.category.replace('_', ' ')}: ${hit.phrases.joinToString(", ") { "\"$it\"" }}",
                        color = GarmerixColors.textSecondary,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        modifier = Modifier.padding(bottom = 6.dp)
                    )
                }
            }
        }

        // This flag is checked on its own, not gated by liveAnalysisRan or by either audio flag.
        if (report.escalatedDuringCall) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = "The techniques detected during this call crossed the HIGH risk " +
                    "threshold — that is what triggered the live warning.",
                color = GarmerixColors.severityCritical,
                fontSize = 12.sp,
                lineHeight = 17.sp
            )
        }

        if (report.entities.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = "EXTRACTED DETAILS",
                color = GarmerixColors.textMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )
            Spacer(Modifier.height(6.dp))
            for (entity in report.entities) {
                // Entity types get underscores replaced and are then lowercased with the device's
                // default locale, so PHONE_NUMBER shows as "phone number"; the extracted text
                // itself is printed unchanged.
                Text(
                    text = "${entity.type.replace('_', ' ').lowercase(Locale.getDefault())}: ${entity.text}",
                    color = GarmerixColors.textSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 3.dp)
                )
            }
        }

        // The section appears when a recording path exists or when live analysis ran; in the
        // second case without a path, the else branch below explains why there is only a
        // transcript.
        if (report.recordingFilePath != null || report.liveAnalysisRan) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = "RECORDING",
                color = GarmerixColors.textMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )
            Spacer(Modifier.height(6.dp))
            // Keyed on the path, the existence check runs once per path while this composable
            // stays in composition, not on every recomposition, so a file removed during that time
            // is still reported as present until the path changes or the content is recomposed
            // from scratch.
            val fileExists = remember(report.recordingFilePath) {
                report.recordingFilePath != null && File(report.recordingFilePath).exists()
            }
            Text(
                text = when {
                    // Three cases: a path whose file exists gives the saved-duration message; a
                    // path whose file is gone gives the "no longer on disk" message; no path at
                    // all, reachable here only when live analysis ran, gives the transcript-only
                    // explanation.
                    report.recordingFilePath != null && fileExists ->
                        "${formatDuration(report.recordingDurationMillis)} of call audio " +
                            "saved on this device only. Never uploaded."

                    report.recordingFilePath != null && !fileExists ->
                        "This call's recording is no longer on disk (storage cap or manual removal)."

                    else ->
                        // Microphone ownership policy: mic is given to live
                        // transcription whenever a speech recognizer exists, so
                        // recording never runs alongside transcription on a given
                        // device.
                        "Transcript only — audio was not recorded for this session. The " +
                            "microphone is dedicated to live transcription whenever a " +
                            "speech recognizer is available, so recording and " +
                            "transcription never run at the same time on this device."
                },
                color = GarmerixColors.textSecondary,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
            // Playback is offered only under the same condition as the first message, so the
            // button never points at a missing file as far as the remembered check knows.
            if (report.recordingFilePath != null && fileExists) {
                Spacer(Modifier.height(8.dp))
                RecordingPlayButton(report.recordingFilePath)
            }
        }

        // A transcript that is empty or only whitespace hides the whole section, heading included.
        if (report.transcript.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = "TRANSCRIPT",
                color = GarmerixColors.textMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )
            Spacer(Modifier.height(6.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(GarmerixColors.surfaceElevated, RoundedCornerShape(10.dp))
                    .padding(12.dp)
            ) {
                Text(
                    text = report.transcript,
                    color = GarmerixColors.textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 17.sp
                )
            }
        }

        if (report.liveAnalysisRan) {
            Spacer(Modifier.height(10.dp))
            // recognizerMode is matched as an exact string, so any other value, including a
            // different case or null, falls to the "not recorded" text; the sentence about uploads
            // and speakers is appended to every branch.
            Text(
                text = (when (report.recognizerMode) {
                    "ON_DEVICE" -> "Recognised ON-DEVICE, from this call's speakerphone audio only. Audio never left this phone."
                    "ONLINE" -> "Recognised via the system's DEFAULT/CLOUD speech recognition " +
                        "service — audio for this session was sent off-device for " +
                        "transcription (no on-device model was available)."
                    "OFFLINE_VOSK" -> "Recognised with Vosk offline speech recognition, entirely on " +
                        "this phone. Audio never left this phone."
                    else -> "Which recognizer handled this session was not recorded."
                } + " Never uploaded to ExampleShield's own servers. ExampleShield does " +
                    "not identify speakers or read tone/emotion — only the words spoken."),
                color = GarmerixColors.textMuted,
                fontSize = 11.sp,
                lineHeight = 15.sp
            )
        }

        Spacer(Modifier.height(10.dp))
        // The click lambda is remembered without keys, so it keeps writing to the confirmDelete
        // instance captured on first composition even if a different state object is passed later.
        OutlinedButton(
            onClick = remember { { confirmDelete.value = true } },
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = GarmerixColors.severityCritical
            ),
            content = {
                ConfirmDeleteLabel()
            }
        )
    }
}
