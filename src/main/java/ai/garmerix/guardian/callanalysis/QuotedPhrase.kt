/*
 * Surrounds its text with double quotes, turning call into "call".
 */
package ai.garmerix.guardian.callanalysis

internal object QuotedPhrase : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence {
        return "\"$it\""
    }
}
