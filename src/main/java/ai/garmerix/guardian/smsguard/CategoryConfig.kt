/*
 * Groups a category's regex patterns with one explanation string; internal, so only this module
 * can use it.
 */
package ai.garmerix.guardian.smsguard

import kotlin.text.Regex

internal data class CategoryConfig(
    val patterns: List<Regex>,
    val explanation: String,
)
