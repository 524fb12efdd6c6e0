package ai.garmerix.guardian.callanalysis

/** A concept paired with the surface form it matched on. */
data class FormRef(val concept: Concept, val form: SurfaceForm)
