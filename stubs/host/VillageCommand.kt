// Stand-in for the host program's part in the Village landscape: it loads the landscape with a context
// taken from the options, runs one action id, ticks the engine at 30 frames a second until that
// action's scripts have finished or the seconds run out, and prints what happened.
package host

import culture.Culture
import rs.lib.mp.spine.SpineObject
import time.Clock
import village.VillageLandscape
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeInfos
import java.time.LocalDate
import java.time.ZoneOffset

const val VILLAGE_USAGE = "village [ACTION] [--date=YYYY-MM-DD] [--season=spring|summer|autumn|winter] " +
    "[--temperature=C] [--rain=true|false] [--rain-after=N] [--sun=true|false] [--region=east|west] [--seconds=N]"

/** The Village landscape, loaded with its context from the options (see [VILLAGE_USAGE]). */
class VillageHost(options: Map<String, String>) {
    val landscape: VillageLandscape
    val seconds: Int = options["seconds"]?.toInt() ?: 60
    /** Seconds into the run when the weather turns to rain, or null: it does not. */
    private var rainAfter: Int? = options["rain-after"]?.toInt()
    var time: Long = 0
        private set
    private var frame = 0L

    init {
        NativeLandscapeInfos.load()
        val info = LandscapeInfoCollection.getAll().first { it.name == "Village" }
        landscape = VillageLandscape(info)
        Clock.source = { landscape.renderer.ticker.time }
        val context = landscape.context
        val date = options["date"]?.let { LocalDate.parse(it) } ?: LocalDate.now(ZoneOffset.UTC)
        context.moment.time = date.atTime(12, 0).toEpochSecond(ZoneOffset.UTC) * 1000
        context.moment.seasonId = options["season"] ?: context.model.location.seasonMap!!.seasonAt(context.moment.time)
        options["temperature"]?.let { context.weather.temperature = it.toFloat() }
        options["rain"]?.let { context.weather.rain = it.toBooleanStrict() }
        options["sun"]?.let { context.weather.sun = it.toBooleanStrict() }
        options["region"]?.let { context.culture = Culture(Culture.Region.valueOf(it.uppercase())) }
        println("context: ${date} ${context.moment.seasonId}, ${context.weather.temperature} C, " +
            "rain=${context.weather.rain}, sun=${context.weather.sun}")
    }

    /** One engine frame at 30 frames a second. */
    fun tick() {
        frame++
        val next = frame * 1000 / 30
        val delta = next - time
        time = next
        // The weather turns, as the weather program changes it while the landscape runs.
        if (rainAfter?.let { time >= it * 1000L } == true) {
            rainAfter = null
            landscape.context.weather.rain = true
            landscape.context.changed()
        }
        landscape.tick(delta)
    }

    /** Ticks until [done] or [seconds] of engine time have passed; true if done. */
    fun tickUntil(done: () -> Boolean): Boolean {
        while (!done()) {
            if (time >= seconds * 1000L) return false
            tick()
        }
        return true
    }
}

fun runVillage(args: List<String>) {
    val options = HashMap<String, String>()
    var action: String? = null
    for (arg in args) {
        if (arg.startsWith("--") && arg.contains("=")) {
            options[arg.substring(2).substringBefore("=")] = arg.substringAfter("=")
        } else if (action == null && !arg.startsWith("--")) {
            action = arg
        } else {
            System.err.println("usage: $VILLAGE_USAGE")
            kotlin.system.exitProcess(2)
        }
    }
    val host = VillageHost(options)
    SpineObject.onAnimationStart = { obj, track, name -> println("[${host.landscape.renderer.ticker.time}] ${obj.name}: track $track <- $name") }
    host.landscape.start()
    var finished = false
    val running = action != null && host.landscape.runAction(action) { finished = true }
    if (running) {
        if (host.tickUntil { finished }) {
            println("action $action: its scripts finished at ${host.time} ms")
        } else {
            println("action $action: still running after ${host.seconds} s")
        }
    } else {
        host.tickUntil { false }
        println("the village lived ${host.seconds} s")
    }
}
