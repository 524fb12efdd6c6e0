/*
 * Maps a flagged SMS to its id, for use as a per-entry key.
 */
package ai.garmerix.guardian.smsguard

internal object FlaggedSmsIdSelector : (FlaggedSms) -> Any? {
  override fun invoke(it: FlaggedSms): Any? = it.id
}
