/*
 * The delivery states a chat message can be in.
 */
package ai.garmerix.guardian.chat

enum class MessageStatus { SENDING, DELIVERED, FAILED }
