/*
 * Copies the "random" value under "locationManager" in a backup JSON object into the "landscape"
 * property. doNeed asks for a run only when the JSON is present and holds a "locationManager"
 * element. doRun serializes "random" and writes it inside a database transaction.
 */
package app.migration

import storage.Transaction
import db.AppDatabase
import threads.Threads
import persistence.Persistence
import jsontools.JsonUtil
import rs.core.task.StepTask
import kotlinx.serialization.json.JsonObject

class SaveRandomLandscapeTask(private val json: JsonObject?) : StepTask(Threads.current()) {
    companion object {
        private fun writeLandscapeName(database: AppDatabase, landscapeName: String, tx: Transaction) {
            database.properties.put("landscape", landscapeName)
        }
    }

    override fun doNeed(): Boolean {
        val json = json?: return false
        val locationManageObject = JsonUtil.findElement(json, "locationManager") ?: return false
        return true;
    }

    override fun doRun() {
        saveRandomLandscape()
    }

    private fun saveRandomLandscape() {
        val locationManageObject = JsonUtil.findElement(json, "locationManager")
        val randomObject = JsonUtil.findElement(locationManageObject, "random")
        // The value is stored as serialized JSON text, not as an extracted string field.
        val landscapeName = JsonUtil.toJsonString(randomObject)
        val database = Persistence.database
        database.transaction { writeLandscapeName(database, landscapeName, this) }
    }

}
