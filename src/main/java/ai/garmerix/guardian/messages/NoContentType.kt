package ai.garmerix.guardian.messages

// Every list item shares the same (absent) content type.
internal object NoContentType : (Any) -> Any? {
    /**
     * The Nothing? return type narrows Any?, so only null is ever returned.
     */
    override fun invoke(item: Any): Nothing? {
        return null
    }
}
