/*
 * Wraps text in double quotes, so hello becomes "hello".
 */
package ai.garmerix.guardian.callanalysis

internal object QuotedItem : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = "\"$it\""
}
