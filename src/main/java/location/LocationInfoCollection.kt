package location

import jsontools.JsonUtil
import persistence.Persistence

/**
 * The locations of the database's locations table, by id.
 */
object LocationInfoCollection {
    private var map = LinkedHashMap<String, LocationInfo>()

    /** Reads the locations table afresh. */
    fun getMap(): Map<String, LocationInfo> {
        map = LinkedHashMap()
        for ((id, json) in Persistence.database.locations.getAll()) {
            map[id] = LocationInfo(id, JsonUtil.parseObject(json))
        }
        return map
    }

    /** Writes the changed locations back, in one transaction. */
    fun commit() {
        val changed = map.values.filter { it.isChanged }
        val table = Persistence.database.locations
        table.transaction {
            for (info in changed) table.put(info.id, JsonUtil.toJsonString(info.json))
        }
        changed.forEach { it.isChanged = false }
    }
}
