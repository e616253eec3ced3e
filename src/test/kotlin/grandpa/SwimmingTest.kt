package grandpa

import host.VillageHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.spine.SpineObject
import sound.SoundPlayer
import spine.actor.SpineLandscapeActor

/** Swimming and the duck game (swim, duck) through VillageLandscape and the host's ticking, and their rules. */
class SwimmingTest {
    class Played(val actor: String?, val track: Int, val animation: String)

    private fun load(options: Map<String, String> = emptyMap()): Pair<VillageHost, MutableList<Played>> {
        val host = VillageHost(mapOf("date" to "2026-07-10", "season" to "summer", "seconds" to "500") + options)
        val played = ArrayList<Played>()
        SpineObject.onAnimationStart = { obj, track, name -> played.add(Played(obj.name, track, name)) }
        host.landscape.start()
        return host to played
    }

    private fun List<Played>.grandpa() = filter { it.actor == "grandpa" && it.track == 0 }.map { it.animation }

    private fun start(host: VillageHost, id: String): () -> Boolean {
        var finished = false
        assertTrue(host.landscape.runAction(id) { finished = true })
        return { finished }
    }

    @Test
    fun swimmingComesOutJumpsSwimsItsCyclesAndGoesHome() {
        val (host, played) = load()
        assertTrue(host.tickUntil(start(host, "swim")))

        val grandpa = played.grandpa()
        val jump = grandpa.indexOfFirst { it == "swimming/jump_water" || it == "swimming/jump_after_run" }
        // Out with a running start (door and all) or on foot, testing the water first.
        assertTrue(grandpa.subList(0, jump).let { "home_out/home_out_run" in it || it.any { a -> a.startsWith("swimming/testing_water") } })
        // Each cycle swims out and back: two swim starts, each after a surfacing.
        val cycles = grandpa.count { it == "swimming/swim_start" } / 2
        assertTrue(cycles in 5..9)
        assertEquals(cycles * 2 + 1, grandpa.count { it == "swimming/float" })
        assertEquals(cycles * 2, grandpa.count { it == "swimming/dive" })
        val ashore = grandpa.indexOf("swimming/get_out_of_water")
        assertEquals("swimming/shake_after_water", grandpa[ashore + 1])
        assertTrue(grandpa.last().startsWith("home_in"))
        assertTrue(played.any { it.actor == "splash_loop" && it.animation == "animation" })
        assertTrue(host.landscape.grandpa.skinName in GrandpaBase.grandpaSkins)
        assertFalse(host.landscape.grandpa.isVisible)
    }

    @Test
    fun theDuckGameSwimsItsPassesQuacksAndGoesInAsADuck() {
        val (host, played) = load()
        assertTrue(host.tickUntil(start(host, "duck")))

        val grandpa = played.grandpa().dropWhile { it == "walk/0" }
        assertEquals("duck/home_out", grandpa[0])
        assertTrue(grandpa[1] == "duck/run" || grandpa[1] == "duck/walk")
        assertTrue(grandpa[2] == "duck/jump_water")
        // A pass swims out and back (two swims); the last one swims on to the shore.
        val passes = (grandpa.count { it == "duck/swimming" } - 1) / 2
        assertTrue(passes in 4..8)
        assertTrue(grandpa.all { it.startsWith("duck/") })
        assertEquals(listOf("duck/get_out_of_water", "duck/walk", "duck/home_in"), grandpa.takeLast(3))
        assertTrue(played.any { it.actor == "house" && it.animation == "open_home_in" })
        assertFalse(host.landscape.grandpa.isVisible)
    }

    /** It begins to rain ([strength] 0..100), as the host turns the weather while the landscape runs. */
    private fun startRain(host: VillageHost, strength: Float = 100f) {
        host.landscape.context.weather.rainStrength = strength
        host.landscape.context.weather.rain = true
        host.landscape.context.changed()
    }

    @Test
    fun rainMidSwimSendsHimBackAshoreButNotOnceHeClimbsOut() {
        // Unheard while the scene's weather may not end it: a light rain goes on through the duck game's passes.
        val (duckHost, duckPlayed) = load()
        val duckDone = start(duckHost, "duck")
        duckHost.tickUntil { duckPlayed.grandpa().lastOrNull() == "duck/swimming" }
        startRain(duckHost, 10f)
        assertTrue(duckHost.tickUntil(duckDone))
        assertTrue((duckPlayed.grandpa().count { it == "duck/swimming" } - 1) / 2 in 4..8)

        val (host, played) = load()
        val done = start(host, "swim")
        host.tickUntil { played.grandpa().lastOrNull() == "swimming/swim_start" }
        val before = played.grandpa().size
        startRain(host)
        assertTrue(host.tickUntil(done))

        // Out on the water facing right: he dives, surfaces turned, swims back, rests a moment, climbs out.
        val after = played.grandpa().drop(before).filter { it != "swimming/swim" }
        assertEquals(listOf("swimming/dive", "swimming/float", "swimming/swim_start", "swimming/idle",
            "swimming/get_out_of_water", "swimming/shake_after_water"), after.subList(0, 6))
        assertTrue(after.last().startsWith("home_in"))

        val (host2, played2) = load()
        val done2 = start(host2, "swim")
        host2.tickUntil { played2.grandpa().lastOrNull() == "swimming/get_out_of_water" }
        val ashore = played2.grandpa().size
        startRain(host2)
        assertTrue(host2.tickUntil(done2))
        val rest = played2.grandpa().drop(ashore)
        assertEquals("swimming/shake_after_water", rest[0])
        assertTrue(rest.none { it.startsWith("swimming/") && it != "swimming/shake_after_water" })
    }

    @Test
    fun theSplashFallsOncePastItsFrameAheadOfHim() {
        for ((id, clip, ahead) in listOf(Triple("swim", "swimming/jump_water", 250f), Triple("duck", "duck/jump_water", 50f))) {
            val (host, played) = load()
            val grandpa = host.landscape.grandpa
            // The placeholder jump lasts past frame 70, where the splash of a standing jump falls.
            grandpa.spine.stateData.setDuration(clip, 3f)
            // Where he was when the splash sounded.
            val sounded = ArrayList<Float>()
            SoundPlayer.onPlay = { name -> if (name == "village/village_splash.ogg") sounded.add(grandpa.worldX) }
            start(host, id)
            host.tickUntil { sounded.isNotEmpty() }
            host.tick()
            val splash = host.landscape.village().container().children.first { it.name == "splash" } as SpineLandscapeActor
            assertEquals(ahead, splash.worldX - sounded[0], 1e-3f)
            // Once: the jump plays on to its end with no second splash.
            host.tickUntil { played.grandpa().last() != clip }
            SoundPlayer.onPlay = {}
            assertEquals(1, sounded.size)
            assertEquals(1, played.count { it.actor == "splash" && it.animation == "animation" })
        }
    }

    @Test
    fun lightRainEndsTheSwimButNotTheDuckGame() {
        val (host, _) = load()
        val weather = host.landscape.context.weather
        fun canFinish(duck: Boolean) = GrandpaSwimmingScene(duck).also { it.attach(host.landscape.grandpa) }.canFinish()
        assertFalse(canFinish(false) || canFinish(true))
        weather.rain = true
        weather.rainStrength = 10f
        assertTrue(canFinish(false))
        assertFalse(canFinish(true))
        weather.rainStrength = 20f
        assertTrue(canFinish(true))
    }
}
