/*
 * Holds three fixed pieces of list-item content for the UPI guard screen and exposes each one
 * through a LazyItemScope extension function. Each piece is a composable lambda stored in an
 * object property, so it is created once, when the object first initializes. The wrapper functions
 * pass their own receiver as the lambda's LazyItemScope receiver.
 */
package ai.garmerix.guardian.upiguard

import ai.garmerix.guardian.ui.theme.GarmerixColors
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Static list item content blocks used by the UPI guard screen. */
object ComposableSingletonsUpiGuardScreen {
    /**
     * Title and description are stacked with a 4 dp gap between them, and every color comes from
     * GarmerixColors tokens.
     */
    internal val heroSection: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "GarmerixPe",
            color = GarmerixColors.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = "Warns you — with an on-screen alert and a notification — before you pay a UPI ID " +
                "that looks like a scam, without you ever opening this app. Runs only while your camera " +
                "is in use inside a UPI/bank app; off the rest of the time.",
            color = GarmerixColors.textSecondary,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }

    /**
     * The wide 1.1 sp letter spacing suits the all-caps label.
     */
    internal val eventsHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "RECENT ACTIVITY",
            color = GarmerixColors.textMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.1.sp,
        )
    }

    /**
     * Takes no event data, so its text stays the same in any list state.
     */
    internal val eventEmptyState: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "No events yet — activity appears here once the accessibility service starts seeing camera/app changes.",
            color = GarmerixColors.textMuted,
            fontSize = 12.sp,
        )
    }
}

/** Header of the UPI Guard screen (title and description). */
@Composable
internal fun LazyItemScope.HeroSection() = ComposableSingletonsUpiGuardScreen.heroSection(this)

/**
 * Passes its LazyItemScope receiver to the lambda, so it can only be called from inside a lazy
 * list item.
 */
@Composable
internal fun LazyItemScope.EventsHeader() = ComposableSingletonsUpiGuardScreen.eventsHeader(this)

/**
 * Uses the same receiver hand-off as EventsHeader.
 */
@Composable
internal fun LazyItemScope.EventEmptyState() = ComposableSingletonsUpiGuardScreen.eventEmptyState(this)
