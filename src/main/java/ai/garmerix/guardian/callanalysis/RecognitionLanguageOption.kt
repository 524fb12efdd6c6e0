package ai.garmerix.guardian.callanalysis

/**
 * Language option for speech recognition: a language tag and a display label.
 */
enum class RecognitionLanguageOption(val tag: String, val label: String) {
    INDIAN_ENGLISH("en-IN", "English (India)"),
    HINDI("hi-IN", "हिन्दी (Hindi)"),
    /**
     * This shares the "en-IN" tag with INDIAN_ENGLISH, so the two can only be told apart by the
     * enum constant, not by the tag.
     */
    AUTO_MULTI("en-IN", "Auto (multi-language)"),
}
