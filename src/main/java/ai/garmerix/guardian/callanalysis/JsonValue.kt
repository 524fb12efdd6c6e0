/*
 * A sealed hierarchy models parsed JSON as objects, arrays, strings, numbers, booleans and one
 * shared null. JsonObject has strict getters that throw IllegalStateException when a key is absent
 * or holds another type, and lenient getters that return null or a caller default.
 */
package ai.garmerix.guardian.callanalysis

/** Minimal recursive JSON value. */
sealed class JsonValue {
    data class JsonObject(val entries: Map<String, JsonValue>) : JsonValue() {
        operator fun get(key: String): JsonValue? = entries[key]
        fun obj(key: String): JsonObject = checkNotNull(get(key) as? JsonObject) { "missing/invalid object field '$key'" }
        fun arr(key: String): JsonArray = checkNotNull(get(key) as? JsonArray) { "missing/invalid array field '$key'" }
        fun str(key: String): String = checkNotNull((get(key) as? JsonString)?.value) { "missing/invalid string field '$key'" }
        fun strOrNull(key: String): String? = (get(key) as? JsonString)?.value
        /**
         * Numbers are held as Double and truncated toward zero by toInt, so 3.9 gives 3; a present
         * but non-numeric value also yields the default.
         */
        fun intOrDefault(key: String, default: Int): Int = (get(key) as? JsonNumber)?.value?.toInt() ?: default
        fun boolOrDefault(key: String, default: Boolean): Boolean = (get(key) as? JsonBool)?.value ?: default
    }
    data class JsonArray(val items: List<JsonValue>) : JsonValue() {
        /**
         * A single non-string item fails the whole call rather than being skipped.
         */
        fun strings(): List<String> = items.map { (it as? JsonString)?.value ?: error("expected string in array") }
        fun objects(): List<JsonObject> = items.map { (it as? JsonObject) ?: error("expected object in array") }
    }
    data class JsonString(val value: String) : JsonValue()
    data class JsonNumber(val value: Double) : JsonValue()
    data class JsonBool(val value: Boolean) : JsonValue()
    object JsonNull : JsonValue()
}
