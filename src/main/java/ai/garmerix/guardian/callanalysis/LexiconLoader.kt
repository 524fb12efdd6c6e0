package ai.garmerix.guardian.callanalysis

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Reads the bundled concept lexicon (`assets/callanalysis_lexicon.json`) into [LexiconData].
 * A form is a phrase string, or an object `{"tokens": "...", "maxGap": n, "standalone": b}`;
 * a concept's optional `roles` replace the [RoleDefaults] roles of its technique.
 */
object LexiconLoader {
    const val ASSET_PATH = "callanalysis_lexicon.json"

    fun loadFromAssets(ctx: Context): LexiconData =
        parse(ctx.assets.open(ASSET_PATH).bufferedReader().use { it.readText() })

    fun parse(text: String): LexiconData {
        val root = toValue(JSONTokener(text).nextValue()) as JsonValue.JsonObject
        val stemMap = root.obj("stems").entries.mapValues { (it.value as JsonValue.JsonString).value }
        val overrides = HashMap<String, Set<ScamRole>>()
        val concepts = root.arr("concepts").objects().map { c ->
            val id = c.str("id")
            (c["roles"] as? JsonValue.JsonArray)?.let { r -> overrides[id] = r.strings().map(ScamRole::valueOf).toSet() }
            val concept = Concept(id, Tier.valueOf(c.str("tier")), Technique.valueOf(c.str("technique")), forms(c.arr("forms")))
            concept.copy(roles = RoleDefaults.rolesFor(concept, overrides))
        }
        val archetypes = root.arr("archetypes").objects().map { a ->
            ScriptArchetypeDef(ScamScript.valueOf(a.str("id")), a.str("displayName"), a.arr("core").strings().toSet())
        }
        fun words(key: String) = (root[key] as? JsonValue.JsonArray)?.strings()?.toSet().orEmpty()
        return LexiconData(
            stemMap = stemMap,
            concepts = concepts,
            archetypes = archetypes,
            fillerWords = words("fillerWords"),
            negationCues = words("negationCues"),
            conditionalCues = words("conditionalCues"),
            reportedSpeechForms = (root["reportedSpeechForms"] as? JsonValue.JsonArray)?.let(::forms).orEmpty(),
            prohibitionVerbs = words("prohibitionVerbs"),
        )
    }

    private fun forms(arr: JsonValue.JsonArray): List<SurfaceForm> = arr.items.map { f ->
        when (f) {
            is JsonValue.JsonString -> SurfaceForm(f.value.split(' ').filter { it.isNotBlank() })
            is JsonValue.JsonObject -> SurfaceForm(
                f.str("tokens").split(' ').filter { it.isNotBlank() },
                f.intOrDefault("maxGap", 1),
                f.boolOrDefault("standalone", true),
            )
            else -> error("invalid form $f")
        }
    }

    private fun toValue(v: Any?): JsonValue = when (v) {
        is JSONObject -> JsonValue.JsonObject(v.keys().asSequence().associateWith { toValue(v.get(it)) })
        is JSONArray -> JsonValue.JsonArray((0 until v.length()).map { toValue(v.get(it)) })
        is String -> JsonValue.JsonString(v)
        is Boolean -> JsonValue.JsonBool(v)
        is Number -> JsonValue.JsonNumber(v.toDouble())
        else -> JsonValue.JsonNull
    }
}
