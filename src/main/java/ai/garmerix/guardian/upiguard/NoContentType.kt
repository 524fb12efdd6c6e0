/*
 * Returns null for every item, giving all items the same content type.
 */
package ai.garmerix.guardian.upiguard

class NoContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? =
            null
}
