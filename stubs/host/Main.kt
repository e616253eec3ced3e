// Stand-in for the host program that loads the landscapes and runs the migration tasks: it does the
// host's part, from the command line, and prints what happened.
package host

import app.migration.FixAerisStationPrefixesTask
import app.migration.RestoreLocationsTask
import app.migration.SaveFavoriteLocationsTask
import app.migration.SaveRandomLandscapeTask
import jsontools.JsonUtil
import persistence.Persistence
import java.io.File
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeInfos

fun main(args: Array<String>) {
    val rest = args.drop(1)
    when (args.firstOrNull()) {
        "landscapes" -> printLandscapes()
        "migrate" -> migrate(File(rest.single()))
        "village" -> runVillage(rest)
        else -> {
            System.err.println("usage: landscapes | migrate FILE | village [ACTION] [options]")
            kotlin.system.exitProcess(2)
        }
    }
}

fun printLandscapes() {
    NativeLandscapeInfos.load()
    for (info in LandscapeInfoCollection.getAll()) {
        var line = "${info.name} id=${info.id} width=${info.width} height=${info.height} " +
            "horizonLevel=${info.horizonLevel} trialDays=${info.trialDaysCounter} rewardedTrial=${info.rewardedTrial}"
        if (info.actions.isNotEmpty()) line += " actions=" + info.actions.joinToString(",")
        println(line)
    }
}

/**
 * The program's first start after an upgrade: the old settings json is moved into the database, then
 * the stored stations are fixed. The database file is the system property "db.file".
 */
fun migrate(file: File) {
    val json = JsonUtil.parseObject(file.readText())
    RestoreLocationsTask(json).start()
    SaveFavoriteLocationsTask(json).start()
    SaveRandomLandscapeTask(json).start()
    FixAerisStationPrefixesTask().start()
    val database = Persistence.database
    println("properties:")
    for ((key, value) in database.properties.getAll()) println("  $key = $value")
    println("locations:")
    for ((id, value) in database.locations.getAll()) println("  $id = $value")
}
