package jsoncast

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object JsonElements {
    /** The element as an object, or null where it is not one. */
    fun toObject(element: JsonElement?): JsonObject? = element as? JsonObject
}
