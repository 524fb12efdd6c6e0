/*
 * Content-type lambda that ignores its item and always returns null.
 */
package ai.garmerix.guardian.smsguard

object SmsProtectionDefaultContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
