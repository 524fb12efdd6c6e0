package ai.garmerix.guardian.chatguard

import kotlin.text.Regex

/**
 * Private to this file, so only code declared here can construct one.
 */
private data class ChatCategoryConfig(
    val patterns: List<Regex>,
    val explanation: String,
    val genuineContrast: String
)
