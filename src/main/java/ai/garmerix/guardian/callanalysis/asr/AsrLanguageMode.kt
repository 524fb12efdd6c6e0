package ai.garmerix.guardian.callanalysis.asr

/**
 * Language preference for the ASR pipeline.
 */
enum class AsrLanguageMode {
    /** English with Indian accent. */
    ENGLISH_IN,
    /** Pure Hindi. */
    HINDI,
    /** Auto-detect language and code-switch (e.g. Hinglish). */
    AUTO_MULTILINGUAL,
}
