/*
 * Null-tolerant reads of kotlinx.serialization JSON trees: every finder goes through findElement,
 * which gives null unless the parent is a JsonObject, and then casts the result, so a missing key
 * and a wrong type both give null.
 */
package jsontools

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Look-ups in json trees that answer null where the parent or the key is missing or of another type.
 */
object JsonUtil {
    fun findElement(json: JsonElement?, key: String): JsonElement? = (json as? JsonObject)?.get(key)

    fun findObject(json: JsonElement?, key: String): JsonObject? = findElement(json, key) as? JsonObject

    fun findArray(json: JsonElement?, key: String): JsonArray? = findElement(json, key) as? JsonArray

    /**
     * Numbers and booleans come back as their text, since any JsonPrimitive's content is taken.
     */
    fun findString(json: JsonElement?, key: String): String? = (findElement(json, key) as? JsonPrimitive)?.content

    fun toJsonString(json: JsonElement?): String = json?.toString() ?: "null"

    /**
     * Throws when the text is not valid JSON or its root is not an object.
     */
    fun parseObject(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    fun putElement(map: MutableMap<String, JsonElement>, key: String, value: JsonElement) {
        map[key] = value
    }
}
