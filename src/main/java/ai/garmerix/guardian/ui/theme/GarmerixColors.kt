package ai.garmerix.guardian.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * GarmerixPe design tokens for color.
 */
object GarmerixColors {
    // ── Brand ────────────────────────────────────────────────────────────────
    val BrandOrange = Color(0xFFF97316)
    /**
     * Values are 0xAARRGGBB; the leading FF makes every token fully opaque.
     */
    val BrandBlue = Color(0xFF3B82F6)
    val BrandGreen = Color(0xFF22C55E)

    // ── Surfaces ─────────────────────────────────────────────────────────────
    val BgDark = Color(0xFF0B1220)
    val Surface = Color(0xFF141B2E)
    val SurfaceElevated = Color(0xFF1B2438)
    val Divider = Color(0xFF262F45)

    // ── Text ─────────────────────────────────────────────────────────────────
    val TextPrimary = Color(0xFFF3F4F6)
    /**
     * Same value as StatusNA, but a separate token, so changing one leaves the other unchanged.
     */
    val TextSecondary = Color(0xFF9CA3AF)
    val TextMuted = Color(0xFF6B7280)

    // ── Status semantics ─────────────────────────────────────────────────────
    /** Safe / passing / protected */
    val StatusPass = Color(0xFF34D399)
    /** Danger / failing / risk found */
    val StatusFail = Color(0xFFF87171)
    /** Not applicable / off / unknown */
    val StatusNA = Color(0xFF9CA3AF)

    // ── Severity ─────────────────────────────────────────────────────────────
    val SeverityNone = Color(0xFF6B7280)
    /**
     * SeverityLow and SeverityCritical repeat StatusPass and StatusFail, and SeverityNone repeats
     * TextMuted, each as its own token.
     */
    val SeverityLow = Color(0xFF34D399)
    val SeverityMedium = Color(0xFFFBBF24)
    val SeverityHigh = Color(0xFFFB923C)
    val SeverityCritical = Color(0xFFF87171)

    // ── Score tiers ──────────────────────────────────────────────────────────
    val ScoreGreen = Color(0xFF22C55E)
    val ScoreAmber = Color(0xFFF59E0B)
    val ScoreRed = Color(0xFFEF4444)
}
