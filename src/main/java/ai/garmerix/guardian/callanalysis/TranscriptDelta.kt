package ai.garmerix.guardian.callanalysis

/**
 * Appends one recogniser delta to a call transcript: words joined by single spaces, and a final
 * chunk (even a blank one) ends the current line.
 */
fun StringBuilder.appendTranscriptDelta(chunk: String, isFinal: Boolean) {
    val words = chunk.trim()
    if (words.isNotEmpty()) {
        if (isNotEmpty() && last() != '\n') append(' ')
        append(words)
    }
    if (isFinal && isNotEmpty() && last() != '\n') append('\n')
}
