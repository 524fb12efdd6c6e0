/*
 * Maps each SosVeto to its name property, so it can serve as a joinToString transform.
 */
package ai.garmerix.guardian.sos

internal object VetoName : (SosVeto) -> CharSequence {
    override fun invoke(it: SosVeto): CharSequence = it.name
}
