/*
 * Renders a card of still-pending grants that can only be given from system Settings: notification
 * listener access, drawing over other apps, and the call-screening role. Each pending flag decides
 * whether its row appears at all, so granted items are left out and every shown row passes granted
 * = false. Each row's button hands an Intent to a caller-supplied activity-result launcher, so the
 * caller gets a result when the user comes back and can recompute the flags. The overlay and role
 * launches are wrapped so that a failed launch shows a short Toast instead of throwing.
 */
package ai.garmerix.guardian.onboarding

import ai.garmerix.guardian.ui.theme.GarmerixColors
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each launcher is used only from its own row's click handler. The context supplies the package
 * name for the overlay URI, the RoleManager service and the Toasts.
 */
@Composable
internal fun OnboardingSpecialAccessItem(
    notificationPending: Boolean,
    overlayPending: Boolean,
    callScreeningPending: Boolean,
    notificationLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    overlayLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    roleLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = GarmerixColors.surface),
                ) {
                    Column(modifier = Modifier.fillMaxWidth().padding(18.dp)) {
                        Text(
                            "SPECIAL ACCESS",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.1.sp,
                            color = GarmerixColors.textMuted,
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Android requires these to be granted from system Settings, not a normal app prompt — each button below opens the right screen directly.",
                            fontSize = 12.sp,
                            lineHeight = 17.sp,
                            color = GarmerixColors.textSecondary,
                        )
                        Spacer(Modifier.height(14.dp))
                        // When all three flags are false, the card still shows its heading and
                        // explanation but has no rows beneath them.
                        if (notificationPending) {
                            SpecialAccessRow(
                                title = "Notification access",
                                reason = "Detects incoming WhatsApp/Telegram/Meet video calls to lock your camera before you answer.",
                                granted = false,
                                buttonLabel = "Open notification access settings",
                                onClick = {
                                    notificationLauncher.launch(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                                },
                            )
                            // This spacer is emitted only with its row, so hidden rows leave no
                            // gap. Visible rows stay 14 dp apart.
                            Spacer(Modifier.height(14.dp))
                        }
                        if (overlayPending) {
                            // The data URI uses the package: scheme with this app's own package
                            // name, so Settings opens the overlay toggle for this app rather than
                            // the list of all apps.
                            SpecialAccessRow(
                                title = "Display over other apps",
                                reason = "Shows the live scam-risk indicator on top of your call screen during a call.",
                                granted = false,
                                buttonLabel = "Open overlay permission settings",
                                onClick = {
                                    val intent = Intent(
                                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:${context.packageName}"),
                                    )
                                    runCatching { overlayLauncher.launch(intent) }
                                        .onFailure {
                                            // runCatching catches any exception from launch, for
                                            // example when no activity handles the intent. The
                                            // user sees this Toast, and the row stays pending
                                            // because no result arrives.
                                            Toast.makeText(context, "Could not open the overlay permission screen.", Toast.LENGTH_SHORT).show()
                                        }
                                },
                            )
                            Spacer(Modifier.height(14.dp))
                        }
                        // This is the last row, so no spacer follows it and the card ends without
                        // a trailing gap.
                        if (callScreeningPending) {
                            SpecialAccessRow(
                                title = "Call-screening role",
                                reason = "Screens and can block scam calls before they ring.",
                                granted = false,
                                buttonLabel = "Make Garmerix.AI the call-screening app",
                                onClick = {
                                    // RoleManager only exists from Android 10 on
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        // Getting the service by class can yield null, hence the
                                        // safe call on the next line. A null manager leads to a
                                        // null intent, and the click does nothing.
                                        val roleManager = context.getSystemService(RoleManager::class.java)
                                        // The returned intent shows the system prompt for
                                        // ROLE_CALL_SCREENING. The user's answer comes back
                                        // through roleLauncher's result callback.
                                        val intent = roleManager?.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
                                        // Below Android 10, or when no intent could be built,
                                        // nothing is launched and no Toast appears.
                                        if (intent != null) {
                                            runCatching { roleLauncher.launch(intent) }
                                                .onFailure {
                                                    // Only a launch that throws reaches this Toast. A
                                                    // user who declines the role still returns a normal
                                                    // result to the caller.
                                                    Toast.makeText(context, "Could not open the call-screening role request.", Toast.LENGTH_SHORT).show()
                                                }
                                        }
                                    }
                                },
                            )
                        }
                    }
                }
    }
