/*
 * Exposes every ChatScamCategory entry as a set, which Java reaches through the ChatPatternsKt
 * class.
 */
@file:JvmName("ChatPatternsKt")

package ai.garmerix.guardian.chatguard

val CHAT_PRIMARY_CATEGORIES: Set<ChatScamCategory> = ChatScamCategory.entries.toSet()
