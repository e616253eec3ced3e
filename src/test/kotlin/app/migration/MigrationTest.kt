/*
 * Tests the move of an old settings json into the database. Before each test, a fresh in-memory
 * AppDatabase becomes Persistence.database, so every task and migrate call writes there. The
 * helpers build settings json with location entries and read back each stored location's station
 * id. The tests cover the whole migrate path, each task on missing keys, the station prefix fix,
 * and a favorites save that fails.
 */
package app.migration

import db.AppDatabase
import host.migrate
import jsontools.JsonUtil
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import persistence.Persistence

class MigrationTest {
    private lateinit var database: AppDatabase

    @BeforeEach
    fun openDatabase() {
        database = AppDatabase(":memory:")
        Persistence.database = database
    }

    /**
     * One location entry, with the server id, a name made from it, the station id and the current
     * provider.
     */
    private fun location(serverId: String, station: String, provider: String) =
        """{"server":{"id":"$serverId"},"name":"n$serverId","station":{"id":"$station"},"providers":{"current":"$provider"}}"""

    /**
     * The favorites hold their own "recentLocations" key, so the test can show the recent list
     * replacing it.
     */
    private fun settings(vararg locations: String) = JsonUtil.parseObject(
        """{"locations":{"location":[${locations.joinToString(",")}]},
           "favoriteLocations":{"1":{"order":0},"recentLocations":{"old":true}},
           "recentLocations":{"list":["2","1"]},
           "locationManager":{"random":{"landscapes":["a","b"]}}}"""
    )

    /**
     * Maps each stored location id to the "id" inside its stored json's "station" object.
     */
    private fun stations() = database.locations.getAll().associate { (id, json) ->
        id to JsonUtil.findString(JsonUtil.findObject(JsonUtil.parseObject(json), "station"), "id")
    }

    @Test
    fun migrateMovesTheOldSettingsIntoTheDatabase(@TempDir dir: File) {
        val file = File(dir, "settings.json")
        file.writeText(settings(location("1", "pws:ABC", "aeris"), location("2", "pws:XYZ", "metar")).toString())
        migrate(file)
        // An aeris "pws:ABC" is stored as "PWS_ABC", while the metar station keeps its id.
        assertEquals(mapOf("1" to "PWS_ABC", "2" to "pws:XYZ"), stations())
        val properties = database.properties.getAll().toMap()
        // The "landscape" property holds the locationManager's "random" object as it stands.
        assertEquals("""{"landscapes":["a","b"]}""", properties["landscape"])
        // The favorites spread into the top level; the recent list put after them replaces a same key.
        assertEquals("""{"1":{"order":0},"recentLocations":{"list":["2","1"]}}""", properties["location"])
        assertEquals("{}", properties["options"])
    }

    @Test
    fun restoreSkipsALocationWhoseServerIdDoesNotNormalize() {
        // The server id " 7 " is stored as "7", while a blank id and an entry with no server are
        // not stored.
        val json = settings(location(" 7 ", "s", "x"), location("  ", "s", "x"), """{"name":"no server"}""")
        RestoreLocationsTask(json).start()
        assertEquals(listOf("7"), database.locations.getAll().map { it.first })
    }

    @Test
    fun tasksAreNotNeededForAJsonWithoutTheirKeys() {
        val json = JsonUtil.parseObject("""{"locations":{"other":[]}}""")
        // Every task must finish even when the json lacks its keys, and a null json must write
        // nothing.
        for (task in listOf(RestoreLocationsTask(json), SaveFavoriteLocationsTask(json), SaveRandomLandscapeTask(json))) {
            task.start()
            assertTrue(task.isFinished)
        }
        RestoreLocationsTask(null).start()
        assertTrue(database.locations.getAll().isEmpty())
        assertTrue(database.properties.getAll().isEmpty())
    }

    @Test
    fun onlyAerisStationIdsGetThePwsPrefix() {
        RestoreLocationsTask(
            settings(
                location("1", "pws:ABC", "aeris"), location("2", "ABC", "aeris"), location("3", "PWS_ABC", "aeris"),
                location("4", "MID_ABC", "aeris"), location("5", "pws_abc", "aeris"), location("6", "pws:ABC", "metar")
            )
        ).start()
        FixAerisStationPrefixesTask().start()
        // "pws:" and bare ids get "PWS_", ids already "PWS_" or "MID_" stay, "pws_abc" gets the
        // prefix in front, and metar stays untouched.
        assertEquals(
            mapOf("1" to "PWS_ABC", "2" to "PWS_ABC", "3" to "PWS_ABC", "4" to "MID_ABC", "5" to "PWS_pws_abc", "6" to "pws:ABC"),
            stations()
        )
    }

    @Test
    fun aFailedFavoritesTransactionIsReportedNotThrown() {
        // With the database read-only, the favorites transaction fails.
        database.connection.createStatement().use { it.execute("PRAGMA query_only = ON") }
        val err = System.err
        val captured = ByteArrayOutputStream()
        // stderr is captured for the failure message and restored in finally, even if start
        // throws.
        System.setErr(PrintStream(captured))
        val task = SaveFavoriteLocationsTask(settings())
        try {
            task.start()
        } finally {
            System.setErr(err)
        }
        assertTrue(task.isFinished)
        assertTrue(captured.toString().contains("LocationManager properties were not saved"))
        // Writes are turned back on before the check that no "location" property was stored.
        database.connection.createStatement().use { it.execute("PRAGMA query_only = OFF") }
        assertFalse(database.properties.getAll().any { it.first == "location" })
    }
}
