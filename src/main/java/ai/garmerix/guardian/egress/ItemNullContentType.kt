package ai.garmerix.guardian.egress

// Default content type for lazy list items: none
object ItemNullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items share a single content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
