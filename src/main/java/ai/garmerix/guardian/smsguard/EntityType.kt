/*
 * Lists the kinds of entity that an ExtractedEntity can be tagged with.
 */
package ai.garmerix.guardian.smsguard

enum class EntityType { AADHAAR_LIKE, PHONE, IFSC, UPI_VPA, URL, AMOUNT, BANK_ACCOUNT }
