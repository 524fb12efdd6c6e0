package ai.garmerix.guardian.chatguard

import kotlin.text.Regex

/**
 * Internal, so only this module (ChatPatterns) can construct one.
 */
internal data class ChatCategoryConfig(
    val patterns: List<Regex>,
    val explanation: String,
    val genuineContrast: String
)
