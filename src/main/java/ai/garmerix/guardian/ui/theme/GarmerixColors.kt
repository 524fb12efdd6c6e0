package ai.garmerix.guardian.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * GarmerixPe design tokens for color.
 */
object GarmerixColors {
    // ── Brand ────────────────────────────────────────────────────────────────
    val brandOrange = Color(0xFFF97316)
    /**
     * Values are 0xAARRGGBB; the leading FF makes every token fully opaque.
     */
    val brandBlue = Color(0xFF3B82F6)
    val brandGreen = Color(0xFF22C55E)

    // ── Surfaces ─────────────────────────────────────────────────────────────
    val bgDark = Color(0xFF0B1220)
    val surface = Color(0xFF141B2E)
    val surfaceElevated = Color(0xFF1B2438)
    val divider = Color(0xFF262F45)

    // ── Text ─────────────────────────────────────────────────────────────────
    val textPrimary = Color(0xFFF3F4F6)
    /**
     * Same value as statusNA, but a separate token, so changing one leaves the other unchanged.
     */
    val textSecondary = Color(0xFF9CA3AF)
    val textMuted = Color(0xFF6B7280)

    // ── Status semantics ─────────────────────────────────────────────────────
    /** Safe / passing / protected */
    val statusPass = Color(0xFF34D399)
    /** Danger / failing / risk found */
    val statusFail = Color(0xFFF87171)
    /** Not applicable / off / unknown */
    val statusNA = Color(0xFF9CA3AF)

    // ── Severity ─────────────────────────────────────────────────────────────
    val severityNone = Color(0xFF6B7280)
    /**
     * severityLow and severityCritical repeat statusPass and statusFail, and severityNone repeats
     * textMuted, each as its own token.
     */
    val severityLow = Color(0xFF34D399)
    val severityMedium = Color(0xFFFBBF24)
    val severityHigh = Color(0xFFFB923C)
    val severityCritical = Color(0xFFF87171)

    // ── Score tiers ──────────────────────────────────────────────────────────
    val scoreGreen = Color(0xFF22C55E)
    val scoreAmber = Color(0xFFF59E0B)
    val scoreRed = Color(0xFFEF4444)

    // ── Actions and section accents ──────────────────────────────────────────
    /** Destructive or stopping actions (Remove, Stop) */
    val statusStop = Color(0xFFEF4444)
    /** Text and icons on a brandBlue fill */
    val textOnPrimary = Color(0xFFFFFFFF)
    val danger = Color(0xFFF87171)
    val warning = Color(0xFFFBBF24)
    val safe = Color(0xFF34D399)
    val info = Color(0xFF60A5FA)
}
