/*
 * Checks, each on a freshly started host, the rules grandpa's scenes depend on: the night door
 * scene and how the random-action chance falls to its floor, the plain home-in fallback, the
 * easing of the walk offset, skin choice by season and region, weather gates and the pig's
 * home-in. Animation starts are recorded as actor:name strings, for track 0 only.
 */
package grandpa

import culture.Culture
import host.VillageHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.spine.SpineObject
import villager.HouseScript
import java.time.LocalDateTime
import java.time.ZoneOffset

/** The rules grandpa's jobs rest on. */
class GrandpaRulesTest {
    private fun load(options: Map<String, String> = emptyMap()): Pair<VillageHost, MutableList<String>> {
        val host = VillageHost(mapOf("date" to "2026-07-10", "seconds" to "60") + options)
        val played = ArrayList<String>()
        SpineObject.onAnimationStart = { obj, track, name -> if (track == 0) played.add("${obj.name}:$name") }
        host.landscape.start()
        return host to played
    }

    @Test
    fun atNightTheDoorSceneIsThePeepOutAndTheChanceDropsToItsFloor() {
        val (host, played) = load()
        val grandpa = host.landscape.grandpa
        // The moment is set to 23:00 UTC in epoch milliseconds, and update() is called so the
        // state reads it; stage 1 is expected afterwards.
        host.landscape.context.moment.time = LocalDateTime.of(2026, 7, 10, 23, 0).toEpochSecond(ZoneOffset.UTC) * 1000
        grandpa.grandpaState.update()
        assertEquals(1, grandpa.grandpaState.stage)
        // The chance is raised above the floor so that its drop back to 0.05 can be seen.
        grandpa.grandpaState.chance = 0.12f
        grandpa.startRandomAction()
        host.tickUntil { host.time > 3000 }

        assertTrue("grandpa:mini_scene/peep_out" in played)
        assertTrue("house:peep_out" in played)
        assertEquals(0.05f, grandpa.grandpaState.chance, 1e-6f)
        // By day the chance goes back to its floor at once, whatever it was.
        host.landscape.context.moment.time = LocalDateTime.of(2026, 7, 10, 12, 0).toEpochSecond(ZoneOffset.UTC) * 1000
        grandpa.grandpaState.update()
        grandpa.grandpaState.chance = 0.3f
        grandpa.startRandomAction()
        assertEquals(0.05f, grandpa.grandpaState.chance, 1e-6f)
    }

    @Test
    fun homeInFallsBackToThePlainAnimationsWhenTheSkeletonLacksTheScenes() {
        val (host, played) = load(mapOf("rain" to "true"))
        val grandpa = host.landscape.grandpa
        // Only these three names are left on the skeleton, so the scene variants are absent and
        // the fallback has to be used.
        grandpa.spine.stateData.animationNames = setOf("walk/0", "home_in", "home_out")
        var finished = false
        grandpa.runScriptWhenLoaded(HouseScript(true)) { finished = true }
        host.tickUntil { finished }

        // In rain no scene plays; without "home_in/direct" the plain "home_in" is chosen.
        assertTrue("grandpa:home_in" in played)
        assertTrue("house:open_home_in" in played)
        assertFalse(grandpa.isVisible)
    }

    @Test
    fun walkOffsetEasesInAtTheStartAndOutAtTheEnd() {
        val (host, _) = load()
        val grandpa = host.landscape.grandpa
        val speed = grandpa.walkSpeed
        // At 0.1 the offset is still 0. At 0.13333334 + 0.25 × 0.8666666, about 0.35, it is half
        // of walkSpeed, and at 1 it is the full walkSpeed.
        assertEquals(0f, grandpa.getWalkOffset("walk/start", 0.1f))
        assertEquals(speed * 0.5f, grandpa.getWalkOffset("walk/start", 0.13333334f + 0.25f * 0.8666666f), speed * 1e-4f)
        assertEquals(speed, grandpa.getWalkOffset("walk/start", 1f), speed * 1e-4f)
        // Both end clips ease out: end_left is at half speed at 0.3, and end is at 0 by 0.8.
        assertEquals(speed * 0.5f, grandpa.getWalkOffset("walk/end_left", 0.3f), speed * 1e-4f)
        assertEquals(0f, grandpa.getWalkOffset("walk/end", 0.8f))
    }

    @Test
    fun skinFollowsSeasonAndRegionAndTheOverrideOnlyElsewhere() {
        fun skin(season: String, region: Culture.Region, override: String? = null): String? {
            // He is dressed once, as his skeleton loads.
            val host = VillageHost(mapOf("date" to "2026-07-10", "season" to season, "region" to region.name))
            // The override is set before start().
            host.landscape.grandpa.setSkinOverride(override)
            host.landscape.start()
            return host.landscape.grandpa.skinName
        }
        // Winter ignores the override: the west gets winter_american and the east gets winter2.
        assertEquals("winter_american", skin("winter", Culture.Region.WEST, "holiday"))
        assertEquals("winter2", skin("winter", Culture.Region.EAST, "holiday"))
        // Summer in the west ignores it too; only the east in summer takes the override.
        assertEquals("american", skin("summer", Culture.Region.WEST, "normal"))
        assertEquals("holiday", skin("summer", Culture.Region.EAST, "holiday"))
        // With no override, the east's summer skin is either holiday or normal.
        assertTrue(skin("summer", Culture.Region.EAST) in setOf("holiday", "normal"))
    }

    @Test
    fun scenesDoNotStartWhenTheirWeatherFails() {
        assertFalse(load(mapOf("temperature" to "10")).first.landscape.runAction("sunbathe"))
        assertFalse(load(mapOf("temperature" to "25", "sun" to "false")).first.landscape.runAction("sunbathe"))
        assertFalse(load(mapOf("rain" to "true")).first.landscape.runAction("cup"))
    }

    @Test
    fun homeInWithThePigLetsItOutOfTheDoorThenHidesIt() {
        // The scene is one of three draws: retry until the pig's.
        repeat(60) {
            val (host, played) = load()
            val pig = host.landscape.village().pig
            var finished = false
            host.landscape.grandpa.runScriptWhenLoaded(HouseScript(true)) { finished = true }
            // He comes out first (he starts in the house), then goes in.
            host.tickUntil { played.any { it.startsWith("grandpa:home_in") } }
            if ("grandpa:home_in/scene_pig2" !in played) return@repeat

            assertTrue("house:open_scene_pig2" in played)
            assertTrue(played.any { it == "pig:scene/open_door" || it == "pig:scene/open_door2" })
            assertTrue(pig.isVisible)
            // The pig stands 1 past the door's z, which is the second value of the door's XZ world
            // position.
            assertEquals(host.landscape.village().house.door!!.getWorldPositionXZ().data()[1] + 1f, pig.worldZ)
            host.tickUntil { finished }
            assertFalse(pig.isVisible)
            return
        }
        // This is reached only if all 60 tries missed the pig scene.
        throw AssertionError("the pig's home-in never came")
    }
}
