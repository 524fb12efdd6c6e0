package ai.garmerix.guardian.sos

/** Maps a trigger condition to its display label for `joinToString`. */
internal object TriggerConditionLabel : (SosTriggerCondition) -> CharSequence {
    /**
     * Delegates to triggerConditionLabel, so labels always match the single-condition display.
     */
    override fun invoke(it: SosTriggerCondition): CharSequence = triggerConditionLabel(it)
}
