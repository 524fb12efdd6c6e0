/*
 * Returns null for any item, so every item gets the same content type.
 */
package ai.garmerix.guardian.chatguard

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
