/*
 * Turns a per-item content-type lambda into an index-based one by looking up items[index].
 */
package ai.garmerix.guardian.smsguard

class SmsProtectionIndexContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
