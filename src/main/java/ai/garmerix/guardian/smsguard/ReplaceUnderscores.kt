/*
 * Function object replacing every underscore in a string with a space, so "A_B" becomes "A B".
 */
package ai.garmerix.guardian.smsguard

internal object ReplaceUnderscores : Function1<String, CharSequence> {
    override fun invoke(it: String): CharSequence =
        it.replace('_', ' ')
}
