package location

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import jsontools.JsonUtil

/**
 * A stored location, read from its json: {"name": ..., "station": {"id": ...},
 * "providers": {"current": ...}, ...}. A change is made on the fields, marked dirty, then taken into
 * the json by apply().
 */
class LocationInfo(val id: String, json: JsonObject) {
    var json = json
        private set
    val name: String? = JsonUtil.findString(json, "name")
    val stationInfo: StationInfo? = JsonUtil.findObject(json, "station")?.let { StationInfo(JsonUtil.findString(it, "id")) }
    val invalidator = Invalidator()

    /** Whether an applied change waits to be written by the collection's commit. */
    var isChanged = false

    fun getProvider(request: String): String? = JsonUtil.findString(JsonUtil.findObject(json, "providers"), request)

    fun apply() {
        if (!invalidator.isDirty) return
        val station = stationInfo
        if (station != null) {
            val stationJson = LinkedHashMap<String, JsonElement>(JsonUtil.findObject(json, "station")!!)
            stationJson["id"] = JsonPrimitive(station.getId())
            json = JsonObject(json + ("station" to JsonObject(stationJson)))
        }
        invalidator.setDirty(false)
        isChanged = true
    }

    class Invalidator {
        var isDirty = false
            private set

        fun setDirty(value: Boolean) {
            isDirty = value
        }
    }
}
