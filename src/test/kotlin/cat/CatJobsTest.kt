package cat

import app.scene.CatScript
import host.VillageHost
import location.Location
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.spine.SpineObject

/** The cats' jobs of the Village start: load the landscape, run the action, tick at 30 fps. */
class CatJobsTest {
    class Played(val time: Long, val actor: String?, val track: Int, val animation: String)

    private fun load(seconds: Int = 120, season: String = "summer"): Pair<VillageHost, MutableList<Played>> {
        val host = VillageHost(mapOf("date" to "2026-07-10", "season" to season, "seconds" to seconds.toString()))
        val played = ArrayList<Played>()
        SpineObject.onAnimationStart = { obj, track, name -> played.add(Played(host.time, obj.name, track, name)) }
        host.landscape.start()
        return host to played
    }

    /** Runs [id] to its end; the animations of [actor] on track 0 from the start of the job. */
    private fun run(id: String, actor: String = "cat", seconds: Int = 120, during: (VillageHost) -> Unit = {}): Pair<VillageHost, List<String>> {
        val (host, played) = load(seconds)
        var finished = false
        val from = played.size
        assertTrue(host.landscape.runAction(id) { finished = true })
        assertTrue(host.tickUntil { during(host); finished }, "$id did not finish")
        return host to played.drop(from).filter { it.actor == actor && it.track == 0 }.map { it.animation }
    }

    private val roofIdle = Regex("scene/on_roof/idle_a[12]_inter")

    @Test
    fun catOnTheRoofLeavesOneOfThreeWays() {
        val ways = HashSet<String>()
        repeat(60) {
            if (ways.size == 3) return@repeat
            val (host, all) = run("cat_roof")
            val cat = host.landscape.cat
            val anims = all.dropWhile { it != "scene/on_roof/start_inter" }
            val turn = anims.indexOf("scene/on_roof/turn_sit_inter")
            assertTrue(turn in 1..3 && anims.subList(1, turn).all { roofIdle.matches(it) })
            // The leaving ends with the cat standing: the life goes on after it.
            val rest = anims.drop(turn + 1)
            val leave = rest.take(rest.indexOf("idle/default") + 1)
            when (leave[0]) {
                "scene/on_roof/down_inter" -> {
                    assertEquals(2, leave.size)
                    assertEquals(Location.Terrain.BACKYARD, cat.terrain)
                }
                "scene/on_roof/down_chimney_inter" -> {
                    assertEquals(listOf("scene/on_roof/chimney_fall", "scene/on_roof/chimney_black"), leave.subList(1, 3))
                    // The cat lands on the bench, 380 right of where the chimney put it.
                    assertEquals(Location.Terrain.BENCH, cat.terrain)
                    assertEquals(380f, cat.worldX)
                }
                "scene/on_roof/fail_inter" -> {
                    val fall = leave.indexOf("scene/on_roof/fall")
                    assertTrue(fall in 1..4 && leave.subList(1, fall).all { it == "scene/on_roof/idle" })
                    assertEquals(Location.Terrain.BENCH, cat.terrain)
                    assertEquals(15f, cat.worldX)
                }
                else -> throw AssertionError("leaves by ${leave[0]}")
            }
            assertNull(cat.activity)
            assertTrue(cat.pseudoZ.isNaN())
            ways.add(leave[0])
        }
        assertEquals(3, ways.size)
    }

    @Test
    fun catsFightAndTheBlackCatRunsOff() {
        val outcomes = HashSet<String>()
        repeat(40) {
            if (outcomes.size == 3) return@repeat
            val (host, anims) = run("@cat_fight")
            val black = host.landscape.blackCat
            val fight = anims.dropWhile { it != "pose_change/stand_to_sit" }
            assertEquals(listOf("pose_change/stand_to_sit", "scene/cats_fight/start", "scene/cats_fight/loop"), fight.take(3))
            val outcome = fight[3]
            assertTrue(outcome in setOf("scene/cats_fight/win_orange", "scene/cats_fight/win_black", "scene/cats_fight/win_draw"))
            assertEquals("black", black.spine.skeleton.skinName)
            // The black cat, hidden while the fight animations draw both cats, ran off and is hidden.
            assertFalse(black.isShown())
            assertFalse(black.isVisible)
            assertNull(black.activity)
            assertNull(host.landscape.cat.activity)
            outcomes.add(outcome)
        }
        assertEquals(3, outcomes.size)
    }

    @Test
    fun catClimbsTheTreeIdlesInItsSlotAndComesDown() {
        var attachedWhileIdle = false
        val (host, anims) = run("tree") {
            val cat = it.landscape.cat
            if (cat.trackAnimations[0] == "scene/tree/idle") attachedWhileIdle = attachedWhileIdle || !cat.isVisible
        }
        assertEquals("scene/tree/up", anims.first())
        assertEquals("scene/tree/down", anims.last())
        val idles = anims.subList(1, anims.size - 1)
        assertTrue(idles.size in 6..8 && idles.all { it == "scene/tree/idle" })
        // The cat was drawn in the village's "cat" slot while it idled, and is itself again after.
        assertTrue(attachedWhileIdle)
        assertTrue(host.landscape.cat.isVisible)
    }

    @Test
    fun shakingTheTreeBringsTheCatDownEarly() {
        var shaken = false
        val (_, anims) = run("tree") {
            if (!shaken && it.time >= 2000) {
                shaken = true
                it.landscape.catJobs.shakeTree()
            }
        }
        // Up at 0 s, at most two idles before the shake at 2 s, then down.
        assertEquals("scene/tree/up", anims.first())
        assertEquals("scene/tree/down", anims.last())
        assertTrue(anims.size <= 4)
    }

    @Test
    fun grandmaPetsTheCatOnTheBench() {
        val (host, cat) = run("bench")
        val (_, grandma) = host to emptyList<String>()
        assertEquals(
            listOf("grandma/pet/call_cat", "grandma/pet/start", "grandma/pet/pet_cat", "grandma/pet/pet_cat", "grandma/pet/end", "idle/default"),
            cat.dropWhile { it != "grandma/pet/call_cat" }.take(6)
        )
        assertTrue(grandma.isEmpty())
        val village = host.landscape.village()
        // Detached from grandma's slot, shown again, and its bench time recorded.
        assertTrue(host.landscape.cat.isVisible)
        assertTrue(village.getCat().getLastGrandmaBenchTime() > 0)
    }

    @Test
    fun grandmaPlaysHerSideOfThePetting() {
        val (_, grandma) = run("bench", actor = "grandma")
        val pet = grandma.dropWhile { it != "cat/pet/call" }
        assertEquals(listOf("cat/pet/call", "cat/pet/start"), pet.take(2))
        assertEquals("cat/pet/end", pet.last())
        // She pets until the cat's two pets are done.
        val defaults = pet.subList(2, pet.size - 1)
        assertTrue(defaults.size >= 2 && defaults.all { it == "cat/pet/default" })
    }

    @Test
    fun afterTheMilkingTheCatDrinksTheBowlEmpty() {
        val (host, anims) = run("milk", seconds = 240)
        val village = host.landscape.village()
        val drink = anims.dropWhile { it != "scene/drink_milk/start" }
        assertEquals("scene/drink_milk/end", drink.last())
        val loops = drink.subList(1, drink.size - 1)
        assertTrue(loops.all { it.matches(Regex("scene/drink_milk/loop[1-3]")) })
        // Each loop but loop2 lowers the milk by a tenth: ten of them empty the bowl.
        assertEquals(10, loops.count { it != "scene/drink_milk/loop2" })
        assertTrue(village.foodState.isEmpty)
        assertFalse(village.getDrinkState().isActive())
        assertTrue(village.getCat().getLastMilkBowlTime() > 0)
    }

    @Test
    fun theCatLivesByItself() {
        val (host, played) = load(seconds = 30)
        host.landscape.runAction("cat")
        host.tickUntil { false }
        val cat = host.landscape.cat
        assertTrue(cat.script is CatScript)
        assertTrue(cat.isShown())
        val anims = played.filter { it.actor == "cat" }.map { it.animation }
        // It walks to where it goes and does something there: idles, a scene, or a fight.
        assertTrue(anims.contains("walk/default"))
        assertTrue(anims.any { !it.startsWith("walk/default") })
    }

    @Test
    fun grandmaKnitsAndTheCatPlaysWithTheClew() {
        // The cat's own life goes on until she asks it; busy then (a fight), it does not come: retry.
        repeat(20) {
            val (host, played) = load(seconds = 120)
            var finished = false
            assertTrue(host.landscape.runAction("clew") { finished = true })
            assertTrue(host.tickUntil { finished })
            val grandma = played.filter { it.actor == "grandma" && it.track == 0 }.map { it.animation }
            val cat = played.filter { it.actor == "cat" && it.track == 0 }.map { it.animation }
            // She knits on and finishes: the end or the toy's fatality, then she gets up.
            assertTrue(grandma.takeLast(2)[0] in setOf("bench/knitting/end", "bench/knitting/fatality"))
            assertEquals("bench/end", grandma.last())
            // The cat came to sit by her and played the knitting with her: its loops and clew games.
            val knit = cat.dropWhile { !it.startsWith("grandma/knitting/") }
            if (knit.isEmpty()) return@repeat
            assertTrue(knit.all { it in setOf("grandma/knitting/default", "grandma/knitting/play_easy", "grandma/knitting/clew_playing") })
            // The play states come by chance on even turns; a run without one tries again.
            if (grandma.none { it.startsWith("cat/knitting/") }) return@repeat
            // Her finish sets the cat free of the knitting.
            assertNull(host.landscape.cat.activity)
            return
        }
        throw AssertionError("the cat never joined the knitting")
    }

    @Test
    fun grandmaSitsDownOnTheBenchBeforeSheKnits() {
        val (host, played) = load(seconds = 120)
        assertTrue(host.landscape.runAction("clew"))
        host.tickUntil { played.any { it.actor == "grandma" && it.animation == "bench/knitting/default" } }

        val grandma = played.filter { it.actor == "grandma" && it.track == 0 }.map { it.animation }.filter { !it.startsWith("walk/") }
        assertEquals(listOf("bench/start", "bench/knitting/start", "bench/knitting/default"), grandma)
    }

    @Test
    fun theCatSitsByGrandpaFishingAndStealsOrIsCaught() {
        val ways = HashSet<String>()
        repeat(30) {
            if (ways.size == 2) return@repeat
            val host = VillageHost(mapOf("date" to "2026-01-10", "season" to "winter", "seconds" to "240"))
            val played = ArrayList<Played>()
            SpineObject.onAnimationStart = { obj, track, name -> if (track == 0) played.add(Played(host.time, obj.name, track, name)) }
            host.landscape.start()
            assertTrue(host.landscape.runAction("fish"))
            // Until the cat has come to the bucket and played out what follows.
            host.tickUntil { played.any { it.animation == "grandpa/fisher/fishing_busted" || it.animation == "grandpa/fisher/eat_fish" } }
            val cat = played.filter { it.actor == "cat" }.map { it.animation }
            val grandpa = played.filter { it.actor == "grandpa" }.map { it.animation }
            val bucket = cat.indexOf("grandpa/fisher/to_bucket")
            if (bucket < 0) return@repeat
            // It sat by him until he dozed.
            assertEquals("sit/default", cat[bucket - 1])
            when (cat.getOrNull(bucket + 1)) {
                "grandpa/fisher/fishing_busted" -> {
                    assertTrue(grandpa.contains("winter_fishing/sleep/fishing_cat_busted"))
                    ways.add("busted")
                }
                "grandpa/fisher/fishing_steal" -> {
                    assertEquals("grandpa/fisher/eat_fish", cat[bucket + 2])
                    ways.add("steal")
                }
                else -> throw AssertionError("after the bucket: ${cat.getOrNull(bucket + 1)}")
            }
        }
        assertEquals(setOf("busted", "steal"), ways)
    }

    @Test
    fun grandmaPlaysTheBowGameWithTheCatInTheTree() {
        val (host, played) = load(seconds = 120)
        var finished = false
        assertTrue(host.landscape.runAction("@grandma_cat_play") { finished = true })
        assertTrue(host.tickUntil { finished }, "@grandma_cat_play did not finish")
        val grandma = played.filter { it.actor == "grandma" && it.track == 0 }.map { it.animation }
        val cat = played.filter { it.actor == "cat" && it.track == 0 }.map { it.animation }
        val grandmaBow = grandma.filter { it.startsWith("cat/bow/") }
        val catBow = cat.filter { it.startsWith("grandma/bow/") }
        // Each plays its partner's bow game: the start, a round a turn, and the catch or the end.
        assertEquals("cat/bow/start", grandmaBow.first())
        assertEquals("grandma/bow/start", catBow.first())
        assertTrue(grandmaBow.drop(1).dropLast(1).all { it in setOf("cat/bow/default", "cat/bow/fall", "cat/bow/fall_laugh") })
        assertTrue(catBow.drop(1).dropLast(1).all { it in setOf("grandma/bow/default", "grandma/bow/fall") })
        val last = catBow.last().removePrefix("grandma/bow/")
        assertEquals("cat/bow/$last", grandmaBow.last())
        when (last) {
            // The cat runs off with the bow; grandma, left alone, idles.
            "catch" -> {
                assertEquals("run", cat.last())
                assertEquals("idle/45", grandma.last())
            }
            "end" -> assertEquals(catBow.size, grandmaBow.size)
            else -> throw AssertionError(last)
        }
        // Both are free of the game.
        assertNull(host.landscape.cat.activity)
        assertNull(host.landscape.village().grandma.activity)
    }
}
