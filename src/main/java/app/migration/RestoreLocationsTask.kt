/*
 * Restores saved locations from a backup JSON object. doNeed asks for a run only when the object
 * has a "locations" object holding a "location" array. doRun turns each array element into a
 * LocationStore.Entry and writes all of them to the locations table inside one transaction block.
 */
package app.migration

import storage.Transaction
import db.LocationsTable
import threads.Threads
import location.LocationIds
import location.LocationStore
import persistence.Persistence
import jsontools.JsonUtil
import rs.core.task.StepTask
import kotlinx.serialization.json.JsonObject

class RestoreLocationsTask(private val json: JsonObject?) : StepTask(Threads.current()) {
    companion object {
        /**
         * Stores each entry's JSON text under its normalized server id, in list order.
         */
        private fun saveLocationsTransaction(list: List<LocationStore.Entry>, u: LocationsTable, tx: Transaction) {
            for (entry in list) {
                u.put(entry.id, entry.json)
            }
        }
    }

    override fun doNeed(): Boolean {
        val json = json ?: return false;
        val locationsObject = JsonUtil.findObject(json, "locations") ?: return false;
        return JsonUtil.findArray(locationsObject, "location") != null;
    }

    override fun doRun() {
        restoreLocations()
    }

    private fun restoreLocations() {
        val locationsObject = JsonUtil.findObject(json, "locations") ?: return;
        val locationsArray = JsonUtil.findArray(locationsObject, "location") ?: return;
        val list = ArrayList<LocationStore.Entry>();
        for (i in locationsArray.indices) {
            val e = locationsArray[i]
            val locationObject = e as? JsonObject
            val serverObject = JsonUtil.findObject(locationObject, "server");
            val serverId = JsonUtil.findString(serverObject, "id");
            // Elements whose server id normalizes to null are skipped and are not restored.
            val server = LocationIds.normalizeId(serverId) ?: continue;
            // The entry's JSON is the whole location object, not only its server part.
            val locationJson = JsonUtil.toJsonString(locationObject)
            list.add(LocationStore.Entry(server, locationJson))
        }
        val locations = Persistence.database.locations
        locations.transaction { saveLocationsTransaction(list, locations, this) }
    }
}
