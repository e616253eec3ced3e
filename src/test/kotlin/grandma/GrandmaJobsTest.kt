package grandma

import host.VillageHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.spine.SpineObject
import sound.SoundPlayer

/** Grandma's jobs and the pair scenes: load the landscape, run the action, tick at 30 fps to the end. */
class GrandmaJobsTest {
    class Played(val time: Long, val actor: String?, val track: Int, val animation: String)

    private class Run(val host: VillageHost, val played: List<Played>, val sounds: List<String>) {
        fun of(actor: String, track: Int = 0) = played.filter { it.actor == actor && it.track == track }.map { it.animation }
        fun timeOf(actor: String, animation: String) = played.first { it.actor == actor && it.animation == animation }.time
    }

    /** Runs [action] to its end within [seconds], failing when it does not end. */
    private fun run(action: String, seconds: Int = 120, date: String = "2026-06-20"): Run {
        val host = VillageHost(mapOf("date" to date, "seconds" to seconds.toString()))
        val played = ArrayList<Played>()
        val sounds = ArrayList<String>()
        SpineObject.onAnimationStart = { obj, track, name -> played.add(Played(host.time, obj.name, track, name)) }
        SoundPlayer.onPlay = { sounds.add(it) }
        host.landscape.start()
        var finished = false
        assertTrue(host.landscape.runAction(action) { finished = true })
        assertTrue(host.tickUntil { finished }, "$action did not end in $seconds s")
        return Run(host, played, sounds)
    }

    @Test
    fun artistPaintsWhileGrandmaWatchesAndReactsAfterHeHasFinished() {
        val run = run("mona")
        val artist = run.of("artist")
        assertEquals("artist/monalisa/start", artist.first())
        val painting = artist.drop(1).takeWhile { it != "artist/monalisa/finish" }
        // The six main clips in order, each maybe after its extra clip, then the seventh extra clip.
        assertEquals((1..6).map { "artist/monalisa/paint_$it" }, painting.filter { "paint_" in it })
        assertEquals("artist/monalisa/look_7", painting.last())
        assertTrue(painting.filter { "look_" in it }.all { it.removePrefix("artist/monalisa/look_").toInt() in 1..7 })
        assertEquals("walk/0", artist.last())

        assertEquals(listOf("monalisa/start", "monalisa/idle", "monalisa/reaction", "monalisa/reaction"), run.of("grandma"))
        // Grandma's reactions wait for the artist to end his painting, then three seconds more.
        assertTrue(run.timeOf("grandma", "monalisa/reaction") >= run.timeOf("artist", "artist/monalisa/finish") + 3000 - 100)
        // He leaves to the walking node 9.
        val exit = run.host.landscape.village().navigation().node(9)
        assertEquals(exit.x, run.host.landscape.artist.worldX)
        assertNull(run.host.landscape.artist.script)
        assertNull(run.host.landscape.grandma.script)
    }

    @Test
    fun cowComesMooingGrandmaMilksWhileTheBucketFillsAndSetsItDownFull() {
        val run = run("milk")
        val grandma = run.of("grandma").filter { it.startsWith("milk/") }
        val v = if (grandma.first() == "milk/start2") "2" else ""
        assertEquals("milk/start$v", grandma.first())
        assertEquals("milk/end$v", grandma.last())
        val rounds = grandma.drop(1).dropLast(1)
        assertTrue(rounds.isNotEmpty() && rounds.all { it == "milk/milk$v" })
        // One milking sound a round, picked from three.
        val milking = run.sounds.filter { it.startsWith("milking_") }
        assertEquals(rounds.size, milking.size)
        assertTrue(milking.all { it in setOf("milking_1", "milking_2", "milking_3") })

        val cow = run.of("cow")
        assertEquals("walk/default", cow.first())
        assertTrue(cow.any { it.startsWith("idle/moo") })
        assertEquals(listOf("empty", "filling", "full"), run.of("bucket"))
        // The full bucket is down: grandma's hands are empty and her activity is over.
        assertEquals("", run.host.landscape.grandma.spine.getAttachment("bucket"))
        assertNull(run.host.landscape.grandma.activity)
    }
}
