/*
 * Stateless key selector that returns each flagged item's own key, which identifies it in the
 * list.
 */
package ai.garmerix.guardian.messages

internal object FlaggedItemKey : (FlaggedItem) -> Any {
    override fun invoke(item: FlaggedItem): Any {
        return item.key
    }
}
