/*
 * One regex hit: the matched text and its half-open [start, end) span.
 */
package ai.garmerix.guardian.chatguard

data class ChatPatternMatch(val phrase: String, val start: Int, val end: Int)
