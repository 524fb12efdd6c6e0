@file:JvmName("SosTriggerEngineKt")

package ai.garmerix.guardian.sos

/** Isolation concept ids counted toward the C1c cluster (distinct count ≥ N). */
val ISOLATION_CLUSTER_CONCEPT_IDS: Set<String> = setOf(
    "DIGITAL_ARREST_TERM",
    "THREAT_OF_ARREST",
    "SECRECY_ORDER",
    "CALLBACK_REFUSAL",
)
