package yo.core.options

import jsontools.JsonUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import persistence.Persistence

/**
 * The program's options, kept as json in the "options" property.
 */
object CoreOptions {
    val values = LinkedHashMap<String, JsonElement>()

    /** Writes the options; force writes them now, which this store always does. */
    fun write(force: Boolean) {
        Persistence.database.properties.put("options", JsonUtil.toJsonString(JsonObject(values)))
    }
}
