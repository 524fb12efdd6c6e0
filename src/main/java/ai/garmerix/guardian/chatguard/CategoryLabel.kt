package ai.garmerix.guardian.chatguard

/** Display label of a stored category name: "JOB_TASK_SCAM" becomes "Job Task Scam". */
internal fun String.categoryLabel(): String = split('_').joinToString(" ", transform = CategoryLabelTransform)
