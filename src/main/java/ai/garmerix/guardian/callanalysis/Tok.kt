package ai.garmerix.guardian.callanalysis

/**
 * A single token with its stem, global position, timestamp [tMs] and source chunk.
 */
data class Tok(val text: String, val stem: String, val globalIndex: Int, val tMs: Long, val chunkIndex: Int = 0)
