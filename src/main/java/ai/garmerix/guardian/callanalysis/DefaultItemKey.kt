package ai.garmerix.guardian.callanalysis

// Default content type for list items: none.
class DefaultItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item is told apart.
     */
    override fun invoke(item: Any?): Any? = null

    companion object {
        val INSTANCE: DefaultItemKey = DefaultItemKey()
    }
}
