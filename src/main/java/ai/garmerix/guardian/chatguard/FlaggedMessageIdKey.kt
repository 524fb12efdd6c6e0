/*
 * Returns each flagged message's id unchanged as its key object.
 */
package ai.garmerix.guardian.chatguard

private object FlaggedMessageIdKey : (FlaggedChatMessage) -> Any {
    override fun invoke(it: FlaggedChatMessage): Any {
        return it.id
    }
}
