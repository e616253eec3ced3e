/*
 * Drives the Village landscape through a VillageHost and checks the Spine animations it starts.
 * Each test loads a village for a date, records every animation start with its engine time, actor
 * and track, ticks the host, then checks the order and timing of what was recorded. Tests that
 * depend on a random branch rebuild the village until that branch appears, and fail if it never
 * does.
 */
package village

import host.VillageHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import rs.lib.mp.spine.SpineObject
import village.dog.Dog

/** The jobs of the Village start: load the landscape, run the action, tick at 30 fps. */
class VillageJobsTest {
    /**
     * One recorded animation start; time is the host's engine time in milliseconds when the
     * animation began.
     */
    class Played(val time: Long, val actor: String?, val track: Int, val animation: String)

    private fun load(date: String, seconds: Int = 60): Pair<VillageHost, MutableList<Played>> {
        val host = VillageHost(mapOf("date" to date, "seconds" to seconds.toString()))
        val played = ArrayList<Played>()
        /**
         * The hook is global, so each load replaces the previous test's recorder. It is set before
         * start so that animations begun by start are recorded too.
         */
        SpineObject.onAnimationStart = { obj, track, name -> played.add(Played(host.time, obj.name, track, name)) }
        host.landscape.start()
        return host to played
    }

    /**
     * Keeps the starts of one actor on one track, track 0 by default.
     */
    private fun MutableList<Played>.of(actor: String, track: Int = 0) = filter { it.actor == actor && it.track == track }

    @Test
    fun storkVisitsTheNestAgainAfterFlyingOut() {
        val (host, played) = load("2026-04-20")
        // Never done, so this runs the full 60 s of engine time.
        host.tickUntil { false }

        assertTrue(played.of("storkNest", 1).isNotEmpty() && played.of("storkNest", 1).all { it.animation.matches(Regex("idle_chicks_[1-4]")) })
        assertTrue(played.of("storkNest", 0).all { it.animation.matches(Regex("idle_big_[1-4]")) })
        val visit = played.of("storkNest", 2)
        // Delays are under 10 s; the ticks of 33 ms can see their end up to two frames late.
        val late = 100
        assertEquals("fly_in_right", visit[0].animation)
        // The first fly-in ends a delay of under 10 s, so it must begin before 10,100 ms.
        assertTrue(visit[0].time < 10_000 + late)
        val out = visit.indexOfFirst { it.animation == "fly_out_right" }
        // At least one idle must lie between the fly-in at index 0 and the fly-out.
        assertTrue(out >= 2)
        assertTrue(visit.subList(1, out).all { it.animation.matches(Regex("idle_big_right_[1-4]")) })
        // After the one-second fly-out a new delay of under 10 s starts, then the next visit.
        assertEquals("fly_in_right", visit[out + 1].animation)
        // Example: a fly-out at 12,000 ms ends at 13,000, so the next fly-in must come before
        // 23,100.
        assertTrue(visit[out + 1].time - (visit[out].time + 1000) < 10_000 + late)
    }

    @Test
    fun outOfSeasonTheNestShowsWithoutItsLife() {
        // Summer after the first third of it (which ends at July 1).
        val (host, played) = load("2026-07-20")
        host.tickUntil { host.time >= 20_000 }

        assertTrue(host.landscape.storkNest.isVisible)
        // Only tracks 0 and 2 are checked; the nest is shown yet starts nothing on them.
        assertTrue(played.of("storkNest").isEmpty() && played.of("storkNest", 2).isEmpty())
    }

    @Test
    fun dogDigsUpABoneHoldsItThenDropsItAndHeadsOn() {
        // A fifth of the starts take the happy-back branch with no bone: run until the bone branch.
        repeat(60) {
            val (host, played) = load("2026-10-20")
            val dog = host.landscape.dog
            dog.direction = 1
            var finished = false
            var held = false
            assertTrue(host.landscape.runAction("bone") { finished = true })
            while (!finished) {
                host.tick()
                // && binds tighter than ||, so held turns true on the first frame where both the
                // mouth attachment and the mouth item show the bone, and it stays true after that.
                held = held || dog.spine.getAttachment("mouth") == "bone_1" && dog.getMouthItem() == Dog.MouthItem.BONE
                assertTrue(host.time < 10_000)
            }
            val animations = played.of("dog").map { it.animation }
            if (animations[0].startsWith("scene/digs/bone_start_happy_back")) return@repeat

            assertTrue(animations[0] == "scene/digs/bone_start" || animations[0] == "scene/digs/bone_start_happy")
            assertEquals(listOf("idle/default", "scene/digs/bone_end"), animations.drop(1))
            assertTrue(held)
            assertEquals("", dog.spine.getAttachment("mouth"))
            assertEquals(Dog.MouthItem.NONE, dog.getMouthItem())
            // With direction set to 1, the next destination is expected 40 units toward smaller x,
            // at the same z.
            val destination = dog.getDestination()!!
            assertEquals(dog.worldX - 40f, destination.x)
            assertEquals(dog.worldZ, destination.z)
            return
        }
        fail<Unit>("the bone branch never came")
    }

    @Test
    fun dogLivesItsIdleLifeByWeightedScripts() {
        val (host, played) = load("2026-10-20", 300)
        var finished = false
        assertTrue(host.landscape.runAction("#test_dog") { finished = true })
        host.tickUntil { false }

        assertFalse(finished)
        val animations = played.of("dog").map { it.animation }
        // wander, rest, play and the rare idle
        for (mark in listOf("walk/default", "sit/old/scratching_behind_the_ear", "idle/barks", "sit/old/howls")) {
            assertTrue(mark in animations, mark)
        }
    }

    @Test
    fun dogMayStartByPeeingOrShakingOff() {
        repeat(40) {
            val (host, played) = load("2026-10-20")
            host.landscape.runAction("dog")
            host.tickUntil { host.time >= 2_500 }
            val animations = played.of("dog").map { it.animation }
            if (animations[0] != "walk/start") return@repeat
            assertTrue(animations[1] == "idle/peeing" || animations[1] == "idle/shakes_off")
            return
        }
        fail<Unit>("the dog never started with walk/start")
    }
}
