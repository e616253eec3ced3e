/*
 * Moves favourite and recent location data from a backup JSON object into the "location" property
 * as one JSON string. doNeed asks for a run when either "favoriteLocations" or "recentLocations"
 * is present. doRun merges them into one object and saves it in a properties transaction, whose
 * error handler reports an IllegalStateException.
 */
package app.migration

import storage.Transaction
import db.PropertiesTable
import threads.Threads
import persistence.Persistence
import jsontools.JsonUtil
import errors.ErrorReporter
import rs.core.task.StepTask
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class SaveFavoriteLocationsTask(private val json: JsonObject?) : StepTask(Threads.current()) {
    companion object {
        /**
         * The error and success callbacks are registered on tx before the put.
         */
        private fun buildSaveTransaction(properties: PropertiesTable, locationsJson: String, tx: Transaction) {
            tx.onError { logSaveError(); }
            tx.onSuccess { onSaveDone(); }
            properties.put("location", locationsJson)
        }

        private fun logSaveError() {
            ErrorReporter.report(IllegalStateException("jsonMap transaction error, LocationManager properties were not saved."))
        }

        private fun onSaveDone() {}
    }

    override fun doNeed(): Boolean {
        val favoriteLocations = JsonUtil.findElement(json, "favoriteLocations")
        val recentLocations = JsonUtil.findElement(json, "recentLocations")
        return favoriteLocations != null || recentLocations != null
    }

    override fun doRun() {
        // LinkedHashMap keeps insertion order, so the favourite keys come before recentLocations
        // in the saved string.
        val jsonMap = LinkedHashMap<String, JsonElement>()
        val favoriteLocations = JsonUtil.findElement(json, "favoriteLocations")
        if (favoriteLocations != null) {
            // Favourite keys are copied to the top level, while recent locations are nested under
            // their own key. For example, favourites {"a":1} and recents {"x":2} give
            // {"a":1,"recentLocations":{"x":2}}.
            val map = JsonUtil.parseObject(JsonUtil.toJsonString(favoriteLocations));
            for (key in map.keys) {
                jsonMap.put(key, map[key]!!)
            }
        }
        val recentLocations = JsonUtil.findElement(json, "recentLocations")
        if (recentLocations != null) {
            val map = JsonUtil.parseObject(JsonUtil.toJsonString(recentLocations))
            JsonUtil.putElement(jsonMap, "recentLocations", map)
        }
        val locationsJson = JsonUtil.toJsonString(JsonObject(jsonMap))
        val properties = Persistence.database.properties
        properties.transaction { buildSaveTransaction(properties, locationsJson, this) }
    }

}
