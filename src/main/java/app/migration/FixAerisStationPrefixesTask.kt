/*
 * Migrates stored station IDs for locations whose current provider is "aeris". Each entry in the
 * LocationInfoCollection map that has station info is logged, its ID is rewritten when needed and
 * marked dirty, and the entry is applied. After the loop the collection is committed, the location
 * manager applied and options written, and done() ends the task.
 */
package app.migration

import debug.DebugLog
import location.LocationInfoCollection
import host.Host
import rs.core.log
import rs.core.task.Task
import yo.core.options.CoreOptions

class FixAerisStationPrefixesTask : Task() {
    override fun doStart() {
        DebugLog.print("FixAerisStationPrefixesTask.doStart()")
        val locationManager = Host.model.locationManager
        var manager = LocationInfoCollection.getMap()
        val keys = manager.entries
        for (key in keys) {
            val stationLocationInfo = key.value
            val station = stationLocationInfo.stationInfo
            if (station == null) continue
            val provider = stationLocationInfo.getProvider("current")
            log("station, id=" + station.getId() + ", location=" + stationLocationInfo.name + ", provider=" + provider)
            // The comparison is exact, so only the literal "aeris" string triggers the rewrite.
            if ("aeris" == provider) {
                var id = station.getId()
                var changed = false
                if (id != null) {
                    if (id.startsWith("pws:")) {
                        log("aeris \"pws:\" prefix stripped.")
                        id = id.substring(4)
                        changed = true
                    }
                }
                // This check runs on the already stripped id, so "pws:ABC" becomes "ABC" and then
                // "PWS_ABC". IDs that start with "PWS_" or "MID_" are left as they are.
                if (id != null && id.indexOf("PWS_") != 0 && id.indexOf("MID_") != 0) {
                    log("aeris \"pws_\" prefix missing. Adding the prefix to StationInfo.id")
                    id = "PWS_" + id;
                    changed = true
                }
                if (changed) {
                    log("updating StationInfo.id with id=" + id);
                    station.setId(id);
                    stationLocationInfo.invalidator.setDirty(true);
                }
            }
            // Every entry with station info reaches this call, changed or not; entries without
            // station info skip it through continue.
            stationLocationInfo.apply()
        }
        LocationInfoCollection.commit()
        locationManager.apply()
        CoreOptions.write(true)
        done()
    }
}
