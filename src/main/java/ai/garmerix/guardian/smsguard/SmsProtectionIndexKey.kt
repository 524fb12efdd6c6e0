/*
 * Turns a per-item key lambda into an index-based one; the index must be within items.
 */
package ai.garmerix.guardian.smsguard

class SmsProtectionIndexKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
