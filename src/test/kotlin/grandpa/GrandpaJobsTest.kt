/*
 * Drives grandpa's jobs from start to end. A host is built from option maps and its landscape
 * started. An action is run by its id, and the host is ticked until the action's finish callback
 * fires. Meanwhile a hook on every Spine animation start records who played what, on which track
 * and when. The asserts read that record, filtered to one actor's track 0, as the order of beats,
 * and also check the end state of grandpa, the village and its event bus. Rain is brought in
 * partway through with startRain, and several jobs are checked to refuse the wrong season or
 * weather.
 */
package grandpa

import host.VillageHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.spine.SpineObject
import sound.SoundPlayer

/** Grandpa's jobs through VillageLandscape and the host's ticking at 30 fps. */
class GrandpaJobsTest {
    /**
     * One recorded animation start: the host's clock when it began, the Spine object's name as the
     * hook gives it, the track index and the animation name.
     */
    class Played(val time: Long, val actor: String?, val track: Int, val animation: String)

    /**
     * The test's options are laid over the base options, and the + operator lets the later keys
     * win. The hook is set before start() so the landscape's first animations are recorded too.
     * Because the hook is reached through SpineObject itself, each call to load replaces the
     * recorder that was set before it.
     */
    private fun load(options: Map<String, String>): Pair<VillageHost, MutableList<Played>> {
        val host = VillageHost(mapOf("date" to "2026-07-10", "seconds" to "400") + options)
        val played = ArrayList<Played>()
        SpineObject.onAnimationStart = { obj, track, name -> played.add(Played(host.time, obj.name, track, name)) }
        host.landscape.start()
        return host to played
    }

    /**
     * Keeps only one actor's track-0 names in the order they started, so clips on other tracks,
     * such as the snowman's idles on track 2, are left out.
     */
    private fun List<Played>.of(actor: String) = filter { it.actor == actor && it.track == 0 }.map { it.animation }

    /** It begins to rain, as the host turns the weather while the landscape runs. */
    private fun startRain(host: VillageHost) {
        // The flag is set before changed() is called, so anything that reacts to the change
        // already reads rain as true.
        host.landscape.context.weather.rain = true
        host.landscape.context.changed()
    }

    /**
     * Asserts that the action was accepted, then ticks until the finish callback sets the flag. It
     * returns tickUntil's result, which callers assert is true.
     */
    private fun run(host: VillageHost, id: String): Boolean {
        var finished = false
        assertTrue(host.landscape.runAction(id) { finished = true })
        return host.tickUntil { finished }
    }

    @Test
    fun grandpaLivesOneDayFromDoorSceneToHomeAgain() {
        val (host, played) = load(mapOf("temperature" to "20", "sun" to "true"))
        assertTrue(run(host, "#test_grandpa"))

        // Walking clips are dropped, so only the scene's beats are left; the asserts below fix
        // their order and their count of six.
        val grandpa = played.of("grandpa").filter { it != "walk/0" && it != "walk/end" }
        // By day the door scene is the fist; then out happy (warm and sunny), feeding twice, joy, in.
        assertEquals("mini_scene/shake_ones_fist", grandpa[0])
        assertEquals("home_out/homeout_happy", grandpa[1])
        // These are the two feedings at indices 2 and 3, because subList's end index is exclusive.
        assertEquals(listOf("feed_chicken", "feed_chicken"), grandpa.subList(2, 4))
        assertTrue(grandpa[4].startsWith("joy/"))
        assertTrue(grandpa[5].startsWith("home_in"))
        assertEquals(6, grandpa.size)
        // The house plays its own door clips alongside his. On the way back it plays either a
        // home-in door or the pig scene's door.
        val house = played.of("house")
        assertTrue(house.containsAll(listOf("shake one's fist", "open_home_out_happy")))
        assertTrue(house.any { it.startsWith("open_home_in") || it == "open_scene_pig2" })
        // After the two feedings the chicken yard's feed ends at 50.
        assertEquals(50, host.landscape.village().getChickenYard().feed)
        assertFalse(host.landscape.grandpa.isVisible)
    }

    @Test
    fun sleighPlaysOnceWithGrandpaShown() {
        val (host, played) = load(emptyMap())
        var shown = false
        // This recorder replaces the one from load and also samples his visibility at the moment
        // the sleigh clip starts, because his visibility after the job ends says nothing about
        // that moment.
        SpineObject.onAnimationStart = { obj, track, name ->
            played.add(Played(host.time, obj.name, track, name))
            if (name == "sleigh/idle") shown = host.landscape.grandpa.isVisible
        }
        assertTrue(run(host, "sleigh"))

        // His track 0 holds exactly these three clips, so nothing starts after the sleigh.
        assertEquals(listOf("walk/0", "home_out/homeout_happy", "sleigh/idle"), played.of("grandpa"))
        // He plays his sleigh animation in sight.
        assertTrue(shown)
    }

    @Test
    fun sunbathingStartsIdlesAndEndsAfterItsTime() {
        // Both the warmth and the sun are needed: GrandpaRulesTest shows that 10 degrees, or 25
        // degrees without sun, refuses the scene.
        val (host, played) = load(mapOf("temperature" to "25", "sun" to "true"))
        assertTrue(run(host, "sunbathe"))

        val sunbathe = played.of("grandpa").filter { it.startsWith("sunbathe/") }
        assertEquals("sunbathe/start", sunbathe.first())
        assertEquals("sunbathe/end", sunbathe.last())
        val idles = setOf("sunbathe/idle", "sunbathe/idle2", "sunbathe/idle_stomach", "sunbathe/rotation", "sunbathe/rotation2")
        // Everything between the first and the last sunbathe clip is one of the idles or
        // rotations.
        assertTrue(sunbathe.subList(1, sunbathe.size - 1).all { it in idles })
        // He is dressed for the sun and ends on his back: no stomach idle right before the end.
        assertTrue(host.landscape.grandpa.skinName in GrandpaBase.nakedLayers)
        assertTrue(sunbathe[sunbathe.size - 2] != "sunbathe/idle_stomach")
        // host.time counts milliseconds (the thinking job reads 90_000 as 90 s), so the scene ran
        // for at least two minutes.
        assertTrue(host.time >= 120_000)
    }

    @Test
    fun coffeeOnTheBenchEndsOnRainWithTheCupPutAway() {
        val (host, played) = load(emptyMap())
        var finished = false
        // The callback is wired by hand instead of through run, because rain has to start partway
        // through before ticking on to the finish.
        assertTrue(host.landscape.runAction("cup") { finished = true })
        // Three coffee clips mean he is settled on the bench mid-drink when the rain comes.
        host.tickUntil { played.of("grandpa").count { it.startsWith("coffee/") } >= 3 }
        val rainAt = host.time
        startRain(host)
        assertTrue(host.tickUntil { finished })

        val grandpa = played.of("grandpa")
        // The first bench_sit is him sitting down, and the sniff must follow it at once.
        val sit = grandpa.indexOf("bench/bench_sit")
        assertEquals("coffee/idle_sniff", grandpa[sit + 1])
        // On rain he gets up (bench_sit again, from its start) and leaves for the door.
        assertEquals("bench/bench_sit", grandpa.drop(sit + 1).first { !it.startsWith("coffee/") })
        // He is done within 20 s of the rain.
        assertTrue(host.time - rainAt < 20_000)
        // The cup is gone: his attachments are empty and the sticky grandpa_coffee event is no
        // longer on the bus.
        assertTrue(host.landscape.grandpa.grandpaState.attachments.isEmpty())
        assertTrue(host.landscape.village().eventBus().getSticky("grandpa_coffee") == null)
    }

    @Test
    fun snowmanIsBuiltInThreePartsAndStaysWithItsIdles() {
        val (host, played) = load(mapOf("season" to "winter"))
        assertTrue(run(host, "snowman"))

        // Because && binds tighter than ||, the track-0 check applies only to the snowman's own
        // clips. The result interleaves his parts with the snowman's matching part after each one.
        val parts = played.filter { it.animation.startsWith("snowman/") || it.actor == "snowman_spn" && it.track == 0 }
        assertEquals(listOf("grandpa:snowman/part_1", "snowman_spn:part_1", "grandpa:snowman/part_2", "snowman_spn:part_2",
            "grandpa:snowman/part_3", "snowman_spn:part_3"), parts.map { it.actor + ":" + it.animation })
        val snowman = host.landscape.village().container().children.first { it.name == "snowman_spn" }
        assertTrue(snowman.isVisible)
        // After the build, it idles on its own: blinks, and the bucket or its head turning.
        host.tickUntil { host.time > 60_000 }
        // Those idles play on track 2, which the filter above leaves out.
        assertTrue(played.any { it.actor == "snowman_spn" && it.track == 2 })
        assertTrue(host.landscape.village().activity.getGmtTimestamp("snowman_build_timestamp") != null)
        // Out of winter the scene does not start.
        assertFalse(load(mapOf("season" to "summer")).first.landscape.runAction("snowman"))
    }

    @Test
    fun pullUpsHangGrandpaOnTheBranchUntilTheEnd() {
        val (host, played) = load(emptyMap())
        val tree = host.landscape.village().appleTree
        val grandpa = host.landscape.grandpa
        // No finish callback is passed because the scene loops; the job is followed by ticking to
        // chosen points instead.
        assertTrue(host.landscape.runAction("@pullups"))
        host.tickUntil { played.of("grandpa").contains("pull_up/default") }
        // Once the first repetition starts, the tree holds him as an attachment.
        assertTrue(tree.hasAttachment(grandpa))
        // The scene loops: after the end he is let go, and starts again with failed starts.
        host.tickUntil { played.of("grandpa").count { it == "pull_up/end" } == 1 && played.of("grandpa").last() == "pull_up/start_fail" }
        assertFalse(tree.hasAttachment(grandpa))

        // One cycle runs from his first pull_up clip up to and including the first end.
        val cycle = played.of("grandpa").dropWhile { !it.startsWith("pull_up/") }.let { it.subList(0, it.indexOf("pull_up/end") + 1) }
        // One to four failed starts open the cycle, and the real start comes right after them.
        val fails = cycle.takeWhile { it == "pull_up/start_fail" }.size
        assertTrue(fails in 1..4)
        assertEquals("pull_up/start", cycle[fails])
        val reps = cycle.count { it == "pull_up/default" }
        // Between 3 and 21 repetitions.
        assertTrue(reps in 3..21)
        assertEquals(listOf("pull_up/fail", "pull_up/end"), cycle.takeLast(2))
        // The tree plays each of his animations with him.
        assertEquals(cycle, played.of("tree_spn").filter { it.startsWith("pull_up/") }.take(cycle.size))
    }

    @Test
    fun shamanDanceWithTheDrumEndsWithAJumpOnRain() {
        val (host, played) = load(emptyMap())
        var finished = false
        assertTrue(host.landscape.runAction("tamburin") { finished = true })
        // Ticking on to the dance makes sure the drum, the prop named buben, is held before the
        // rain.
        host.tickUntil { played.of("grandpa").contains("schaman/dance") }
        assertTrue("buben" in host.landscape.grandpa.props)
        startRain(host)
        assertTrue(host.tickUntil { finished })

        val shaman = played.of("grandpa").filter { it.startsWith("schaman/") || it.startsWith("joy/") }
        // With rain during the dance, the scene goes through its finish to a single joy jump, with
        // nothing else in between.
        assertEquals(listOf("schaman/start", "schaman/idle", "schaman/dance", "schaman/finish", "joy/joy_jump"), shaman)
        // The drum is taken from his props by the end.
        assertFalse("buben" in host.landscape.grandpa.props)
        // Not in winter, nor in rain.
        assertFalse(load(mapOf("season" to "winter")).first.landscape.runAction("tamburin"))
        // Rain given at load refuses the scene as well.
        assertFalse(load(mapOf("rain" to "true")).first.landscape.runAction("tamburin"))
    }

    @Test
    fun wanderingInThoughtPlaysMiniScenesOnItsRouteThenJoy() {
        val (host, played) = load(emptyMap())
        assertTrue(run(host, "thinking"))

        // Walking and the door exit are dropped, so what is left is the mini-scenes and the
        // closing joy.
        val grandpa = played.of("grandpa").filter { !it.startsWith("walk/") && !it.startsWith("home_out") }
        assertTrue(grandpa.dropLast(1).all { it.startsWith("mini_scene/") })
        // At least three mini-scenes play before the joy.
        assertTrue(grandpa.size >= 4)
        assertTrue(grandpa.last().startsWith("joy/"))
        // The wrap-up comes after 90 s in the scene; he walked between mini-scenes.
        assertTrue(host.time > 90_000)
        assertTrue(played.of("grandpa").count { it == "walk/0" } >= 2)
    }

    @Test
    fun woodcutterChopsAtTheWoodpileCollectsAndGoesHome() {
        val (host, played) = load(emptyMap())
        assertTrue(run(host, "axe"))

        val chop = played.of("grandpa").filter { it.startsWith("woodcutter/") }
        assertEquals("woodcutter/choop_wood_start", chop[0])
        // The second clip is a chop or one of the two failed chops; the clip names are spelled as
        // the skeleton has them.
        assertTrue(chop[1] in setOf("woodcutter/choop_wood", "woodcutter/choop_wood_fail", "woodcutter/choop_wood_fail_2"))
        assertEquals(listOf("woodcutter/choop_wood_finish", "woodcutter/choop_wood_collect"), chop.takeLast(2))
        // He chopped at the woodpile (node 35) and ended at the door (node 2), the firewood let go.
        val door = host.landscape.village().navigation().node(2)
        // A tolerance of 1 is allowed on both x and z.
        assertEquals(door.x, host.landscape.grandpa.worldX, 1f)
        assertEquals(door.z, host.landscape.grandpa.worldZ, 1f)
        assertFalse("firewood" in host.landscape.grandpa.props)
    }

    @Test
    fun winterFishingDrillsThenIdlesAndCatchesUntilItsTime() {
        val (host, played) = load(mapOf("season" to "winter"))
        assertTrue(run(host, "fish"))

        val fishing = played.of("grandpa").filter { it.startsWith("winter_fishing/") }
        // The opening three beats are fixed.
        assertEquals(listOf("winter_fishing/start", "winter_fishing/drill_hole", "winter_fishing/start_2"), fishing.take(3))
        // The cat caught at his bucket while he dozes ends his fishing early (the cat's tests see to it).
        if (fishing.last() == "winter_fishing/sleep/fishing_cat_busted") return
        assertEquals("winter_fishing/finish", fishing.last())
        val middle = setOf("winter_fishing/idle", "winter_fishing/success", "winter_fishing/fail", "winter_fishing/fail_cola",
            "winter_fishing/sleep/start", "winter_fishing/sleep/default", "winter_fishing/sleep/finish")
        // Between the opening and the finish, only idles, catches, misses and the sleep clips
        // play.
        assertTrue(fishing.subList(3, fishing.size - 1).all { it in middle })
        assertTrue(played.of("grandpa").last().startsWith("joy/"))
        assertTrue(host.time > 180_000)
        // Fishing needs winter, so summer refuses it.
        assertFalse(load(mapOf("season" to "summer")).first.landscape.runAction("fish"))
    }

    @Test
    fun yogaHoldsBothLotosPosesThenWorkoutEndsWithTheBreath() {
        val (host, played) = load(emptyMap())
        assertTrue(run(host, "yoga"))

        // The routine is read from just after his first rotation/0.
        val yoga = played.of("grandpa").dropWhile { it != "rotation/0" }.drop(1)
        // Both poses in either order, each a start, four or five idles and a finish.
        val face = yoga.filter { it.startsWith("fitness/lotos_face") }
        val position = yoga.filter { it.startsWith("fitness/lotos_position") }
        // The list must be the two pose blocks back to back, in whichever order its first clip
        // shows; any mixing fails this.
        assertEquals(yoga, if (yoga[0] == face[0]) face + position else position + face)
        assertEquals("fitness/lotos_face_start", face.first())
        assertEquals("fitness/lotos_face_finish", face.last())
        // The face block has 6 to 8 clips, and its second to last is the plain idle or the
        // levitation idle.
        assertTrue(face.size in 6..8 && face[face.size - 2] in setOf("fitness/lotos_face_idle", "fitness/lotos_face_idle_levetation"))
        assertTrue(position.size in 6..7 && position.first() == "fitness/lotos_position_start" && position.last() == "fitness/lotos_position_finish")
        // Not sunny: the headband's skin.
        assertEquals("sport", host.landscape.grandpa.skinName)

        // A fresh host is used for the workout so yoga's record stays separate.
        val (host2, played2) = load(emptyMap())
        assertTrue(run(host2, "workout"))
        val workout = played2.of("grandpa").dropWhile { it != "rotation/0" }.drop(1)
        assertEquals("fitness/breath_after_workout", workout.last())
        // Neither of the first two clips is the sweat, so sweating only follows some exercise.
        assertTrue(workout[0] != "mini_scene/sweat" && workout[1] != "mini_scene/sweat")
        assertTrue(workout.all { it.startsWith("fitness/") || it == "mini_scene/sweat" || it == "rotation/0" })
    }

    @Test
    fun inTheRainOnlyTheLotosPosesAreNotBlocked() {
        val (host, played) = load(mapOf("rain" to "true"))
        assertTrue(run(host, "workout"))
        // In rain the workout still finishes, but with no fitness clip or sweat at all.
        assertTrue(played.of("grandpa").none { it.startsWith("fitness/") || it == "mini_scene/sweat" })

        val (host2, played2) = load(mapOf("rain" to "true"))
        assertTrue(run(host2, "yoga"))
        // Two cuts at the last underscore turn fitness/lotos_face_finish into fitness/lotos_face
        // and then fitness/lotos. That shows the last clip belongs to one of the lotos poses.
        assertEquals("fitness/lotos", played2.of("grandpa").last().substringBeforeLast("_").substringBeforeLast("_"))
    }

    @Test
    fun mushroomsWalkTheMeadowWithTheBasketPluckingThenHomeOnRain() {
        val (host, played) = load(mapOf("season" to "summer"))
        var finished = false
        assertTrue(host.landscape.runAction("mushroom") { finished = true })
        host.tickUntil { played.of("grandpa").contains("pluck_the_mushroom/pluck_the_mushroom") }
        // By his first pluck the basket is attached.
        assertTrue("basket" in host.landscape.grandpa.grandpaState.attachments)
        // On the meadow his steps stay inside its border, whose far left end is at x 250.
        val xs = ArrayList<Float>()
        // His x is sampled on every tick until three pluck clips have started; the lambda records
        // before it tests.
        host.tickUntil { xs.add(host.landscape.grandpa.worldX); played.of("grandpa").count { it.startsWith("pluck_the_mushroom/") } >= 3 }
        assertTrue(xs.all { it >= 250f })
        val rainAt = host.time
        startRain(host)
        assertTrue(host.tickUntil { finished })

        // He is done within 60 s of the rain.
        assertTrue(host.time - rainAt < 60_000)
        // He runs home: no more plucking after the rain.
        val afterRain = played.filter { it.actor == "grandpa" && it.track == 0 && it.time > rainAt }.map { it.animation }
        assertEquals("run/0", afterRain.first())
        assertTrue(afterRain.none { it.startsWith("pluck_the_mushroom/") })
        assertTrue(host.landscape.grandpa.grandpaState.attachments.isEmpty())
        // Summer or autumn only.
        assertFalse(load(mapOf("season" to "winter")).first.landscape.runAction("mushroom"))
    }

    @Test
    fun appleTreeIsKickedAndShakenBySeasonWithApplesCollectedInSummer() {
        for (season in listOf("summer", "winter", "spring")) {
            val (host, played) = load(mapOf("season" to season))
            val sounds = ArrayList<String>()
            // The sound hook is set after load and before the run, so it collects only the scene's
            // sounds.
            SoundPlayer.onPlay = { sounds.add(it) }
            assertTrue(run(host, "tree"))

            val grandpa = played.of("grandpa").filter { it.startsWith("mini_scene/") || it.startsWith("apple/") }
            val tree = played.of("tree_spn")
            val kick = if (season == "winter") "kick_the_winter_tree" else "kick_the_apple_tree"
            // The season is the failure message, so a failure names the season that broke.
            assertEquals("mini_scene/$kick", grandpa.first(), season)
            // Before any apple clip, only kicks and looks at the sky play.
            assertTrue(grandpa.takeWhile { !it.startsWith("apple/") }.all { it == "mini_scene/$kick" || it == "mini_scene/look_in_the_sky" })
            // The tree plays its part of each kick and shake, then idles until the next.
            assertEquals(if (season == "winter") "kick_winter_tree" else "kick_apple_tree", tree.first())
            assertEquals("idle", tree.last())
            assertTrue("kick.ogg" in sounds)
            when (season) {
                // Summer: shakes, then the apples collected and juggled or eaten.
                "summer" -> {
                    // Collection comes second to last, and juggling or eating follows it.
                    assertEquals("apple/collection", grandpa[grandpa.size - 2])
                    assertTrue(grandpa.last() == "apple/juggle apples" || grandpa.last() == "apple/eat")
                }
                // Winter: shakes that end on the mega shake; the snow overlay plays with them.
                "winter" -> {
                    assertEquals("mini_scene/shake_winter_tree_mega", grandpa.last())
                    assertTrue(played.of("tree_add").contains("shake_winter_tree_mega"))
                }
                // Spring: the opening kicks only.
                else -> assertTrue(grandpa.none { it.startsWith("apple/") })
            }
        }
    }

    @Test
    fun appleTreeRainOpensTheUmbrellaAndSendsGrandpaHomeAndTheCatComesDownOnTheShake() {
        val (host, played) = load(mapOf("season" to "summer"))
        var finished = false
        assertTrue(host.landscape.runAction("tree") { finished = true })
        host.tickUntil { played.of("grandpa").contains("mini_scene/kick_the_apple_tree") }
        // The shake brings the cat down from the tree.
        assertTrue(host.tickUntil { played.of("cat").contains("scene/tree/down") })
        // The rain only starts once the cat is down.
        startRain(host)
        assertTrue(host.tickUntil { finished })

        // From the umbrella onward, it opens and closes on the left before anything else.
        val afterRain = played.of("grandpa").dropWhile { it != "umbrella/start_left" }
        assertEquals(listOf("umbrella/start_left", "umbrella/end_left"), afterRain.take(2))
        // He runs for shelter to the door; no more kicks or shakes.
        assertTrue(afterRain.drop(2).all { it.startsWith("run/") })
        // No tree_shake event is left on the bus.
        assertFalse(host.landscape.village().eventBus().contains("tree_shake"))
    }
}
