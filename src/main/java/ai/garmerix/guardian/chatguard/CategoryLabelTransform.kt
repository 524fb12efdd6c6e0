package ai.garmerix.guardian.chatguard

import java.util.Locale

/** Lowercases a label word and title-cases its first character, in the default locale. */
internal object CategoryLabelTransform : (String) -> CharSequence {
    /**
     * This lowercases the whole word and then title-cases its first character, so "SCAM" becomes
     * "Scam". The casing depends on the default locale.
     */
    override fun invoke(it: String): CharSequence =
        it.lowercase(Locale.getDefault()).replaceFirstChar { c -> c.titlecase(Locale.getDefault()) }
}
