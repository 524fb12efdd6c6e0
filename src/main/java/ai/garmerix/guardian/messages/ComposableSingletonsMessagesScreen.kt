/*
 * Holds fixed composable lambdas for lazy-list rows: a messages header, a section label for
 * flagged messages, and a trailing spacer. Because they are top-level vals, each lambda is created
 * once and the same instance is passed every time.
 */
package ai.garmerix.guardian.messages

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

/**
 * Only wraps MessagesHeader, so header content changes belong there.
 */
internal val messagesHeaderItem: @Composable LazyItemScope.() -> Unit = {
    MessagesHeader()
}

/**
 * Section label drawn as a small bold muted caption with widened letter spacing.
 */
internal val flaggedHeaderItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "FLAGGED MESSAGES",
        color = GarmerixColors.textMuted,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.2.sp,
    )
}

/**
 * Leaves 6dp of empty space after the last row.
 */
internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(6.dp))
}
