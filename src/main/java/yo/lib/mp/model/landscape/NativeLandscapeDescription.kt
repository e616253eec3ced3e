/*
 * Turns a built-in landscape's description text into a LandscapeInfo. Each createInfo call parses
 * the text anew with a lenient Json reader, and every field is read as a primitive's text content,
 * with the sizes converted to Int from that text.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A built-in landscape given by its description text, a loose json: unquoted keys and line breaks
 * inside strings are allowed.
 */
class NativeLandscapeDescription(private val text: String) {
    companion object {
        private val LOOSE_JSON = Json { isLenient = true }
    }

    fun createInfo(): LandscapeInfo {
        val json = LOOSE_JSON.parseToJsonElement(text).jsonObject
        // Without "id" or "name", createInfo throws a NullPointerException. A missing size becomes
        // 0 and missing or non-array "actions" become an empty list, but a size whose text is not
        // an integer throws a NumberFormatException.
        return LandscapeInfo(
            id = string(json, "id")!!,
            name = string(json, "name")!!,
            width = string(json, "width")?.toInt() ?: 0,
            height = string(json, "height")?.toInt() ?: 0,
            horizonLevel = string(json, "horizonLevel")?.toInt() ?: 0,
            actions = (json["actions"] as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList()
        )
    }

    /**
     * A key holding an object or array makes jsonPrimitive throw, and a json null yields the text
     * "null", not a Kotlin null.
     */
    private fun string(json: JsonObject, key: String): String? = json[key]?.jsonPrimitive?.content
}
