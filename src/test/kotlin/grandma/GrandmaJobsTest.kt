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
    private fun run(action: String, seconds: Int = 120, date: String = "2026-06-20", season: String? = null): Run {
        val host = VillageHost(mapOf("date" to date, "seconds" to seconds.toString()) + listOfNotNull(season?.let { "season" to it }))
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

    @Test
    fun pattyCakeClapsInRoundsEndsConfusedWithConsolationAndBothLeave() {
        val run = run("patty_cake")
        val grandma = run.of("grandma").dropWhile { it != "patty_cake/start" }
        val grandpa = run.of("grandpa").dropWhile { it != "patty_cake/start" }
        for (side in listOf(grandma, grandpa)) {
            val claps = side.drop(1).takeWhile { it == "patty_cake/default" }
            // Between 5 and 19 rounds: the round after the start plays the first clap.
            assertTrue(claps.size in 4..18, "${claps.size} claps")
            val ending = side.drop(1 + claps.size)
            assertTrue(ending[0] == "patty_cake/confused" || ending[0] == "patty_cake/confused2")
        }
        val confused = grandma.contains("patty_cake/confused")
        val v = if (confused) "" else "2"
        assertTrue("patty_cake/consolation$v" in grandma && "patty_cake/consolation$v" in grandpa)
        // The confused variant: grandma laughs and dances; otherwise grandpa is glad.
        assertEquals(confused, "patty_cake/laughter" in grandma && "dance/happy/end" in grandma)
        assertEquals(!confused, grandpa.any { it.startsWith("joy/") })
        // Clap sounds from both clips' events: a clap in grandma's, a clap and a double clap in grandpa's.
        val claps = grandma.count { it == "patty_cake/default" } + grandpa.count { it == "patty_cake/default" }
        assertTrue(run.sounds.count { it.matches(Regex("clap[1-9]")) } >= claps)
        assertTrue(run.sounds.any { it.matches(Regex("clapd[1-9]")) })
        // Grandma was let go; both are out of the activity.
        assertTrue(!run.host.landscape.grandma.hasParentActor())
        assertNull(run.host.landscape.grandma.activity)
        assertNull(run.host.landscape.grandpa.activity)
    }

    @Test
    fun grandpaPhotographsGrandmasPosesInRoundsThenSheDances() {
        val run = run("photo")
        val grandpa = run.of("grandpa").dropWhile { it != "photo/start" }
        val grandma = run.of("grandma").filter { it.startsWith("photo/") || it.startsWith("dance/") }
        val shots = grandpa.drop(1).takeWhile { it != "photo/end" }.filter { it != "mini_scene/scratch_head" }
        val poses = grandma.takeWhile { !it.startsWith("dance/") }
        // Each round both play a pose (or the fatality), after the same pause when one is taken.
        assertEquals(shots.size, poses.size)
        assertEquals(shots.map { it.startsWith("photo/pause_") }, poses.map { it.startsWith("photo/pause_") })
        assertTrue(shots.count { it == "photo/fatality" } <= 1)
        assertTrue(poses.filter { !it.startsWith("photo/pause_") }.size in 9..18)
        assertEquals(listOf("photo/end", "mini_scene/sweat"), grandpa.takeLast(2))
        assertEquals(listOf("dance/happy/start", "dance/happy/default", "dance/happy/end"), grandma.takeLast(3))
        assertNull(run.host.landscape.grandpa.activity)
        assertNull(run.host.landscape.grandma.activity)
    }

    @Test
    fun sugarLessonWhistlesTheDogOverAndEndsWithPettingAfterAGoodRound() {
        val run = run("@sugar")
        val grandpa = run.of("grandpa").dropWhile { it != "dog/whistle" }
        val dog = run.of("dog").dropWhile { it != "pose_change/stand_to_sit" }
        assertEquals("dog/whistle", grandpa.first())
        // The dog walks over, then each round both play the story: bad rounds end angry, the good one with petting.
        val story = grandpa.drop(1)
        assertEquals(listOf("dog/sugar/start", "dog/sugar/wait", "dog/sugar/good_eat", "dog/stick_play/pet_1"), story.takeLast(4))
        assertTrue(story.dropLast(4).chunked(4).all { it == listOf("dog/sugar/start", "dog/sugar/wait", "dog/sugar/bad_eat", "dog/sugar/ded_angry") })
        assertEquals(story.map { it.replace("dog/sugar/", "grandpa/sugar/").replace("dog/stick_play/pet_1", "human/pet/pet_1") }, dog.dropWhile { !it.startsWith("grandpa/") })
        assertTrue("walk/default" in dog)
        assertNull(run.host.landscape.dog.activity)
    }

    @Test
    fun stickPlayThrowsAndCatchesInRoundsUntilAPause() {
        val run = run("dog_play", 300)
        // The dog thinks on every turn: when it has walked over before grandpa is there, his first
        // turn is past the whistle's round.
        val grandpa = run.of("grandpa").dropWhile { !it.startsWith("dog/") }
        val dog = run.of("dog")
        // Each round grandpa throws (or fakes a throw first, and the dog runs for nothing).
        val rounds = dog.count { it == "grandpa/stick_play/pickup_stick" || it == "grandpa/stick_play/default_to_waiting" }
        assertTrue(rounds >= 1)
        assertTrue(grandpa.count { it == "dog/stick_play/throw_stick" } in rounds - 1..rounds)
        assertEquals(dog.count { it == "grandpa/stick_play/default_to_waiting" }, dog.count { it == "grandpa/stick_play/run_for_nothing" })
        assertEquals("", run.host.landscape.grandpa.spine.getAttachment("stick"))
        assertNull(run.host.landscape.grandpa.activity)
    }

    @Test
    fun stickPlayEndsWithBothActorsTracksClearedAfterTheirLastClips() {
        val run = run("dog_play", 300)
        // The pause's finish clears the tracks when the queue reaches it, after the round's clips.
        assertNull(run.host.landscape.grandpa.trackEntries[0])
        assertNull(run.host.landscape.dog.trackEntries[0])
    }

    /** Runs a scene that [start] starts on the landscape, to its end within [seconds]. */
    private fun runScene(seconds: Int = 120, start: (village.VillageLandscape, () -> Unit) -> Unit): Run {
        val host = VillageHost(mapOf("date" to "2026-06-20", "seconds" to seconds.toString()))
        val played = ArrayList<Played>()
        val sounds = ArrayList<String>()
        SpineObject.onAnimationStart = { obj, track, name -> played.add(Played(host.time, obj.name, track, name)) }
        SoundPlayer.onPlay = { sounds.add(it) }
        host.landscape.start()
        var finished = false
        start(host.landscape) { finished = true }
        assertTrue(host.tickUntil { finished }, "the scene did not end in $seconds s")
        return Run(host, played, sounds)
    }

    @Test
    fun grandpaNapsBesideGrandmaUntilSheWakes() {
        val run = runScene { landscape, done -> landscape.runBenchNap(false, done) }
        val grandma = run.of("grandma")
        assertEquals("bench/sleep_start", grandma.first())
        assertEquals("bench/sleep_finish", grandma.last())
        assertTrue(grandma.drop(1).dropLast(1).let { idles -> idles.size in 6..7 && idles.all { it == "bench/sleep_idle" } })
        // He steps through his nap until she has woken, then finishes too.
        val grandpa = run.of("grandpa").dropWhile { it != "bench/bench_sleep_start" }
        assertTrue(grandpa.size >= 7 && grandpa.all { it.startsWith("bench/bench_sleep") })
        assertTrue(run.timeOf("grandpa", grandpa.last()) <= run.timeOf("grandma", "bench/sleep_finish") + 1100)
        assertTrue(run.host.landscape.grandpa.pseudoZ.isNaN())
    }

    @Test
    fun grandpaNapsWithTheDogFourStepsEachThenPetsIt() {
        val run = runScene { landscape, done -> landscape.runBenchNap(true, done) }
        val grandpa = run.of("grandpa").dropWhile { it != "bench/bench_sleep_start" }
        assertEquals(listOf("bench/bench_sleep_start", "bench/bench_sleep_idle", "bench/bench_sleep_idle2", "bench/bench_sleep_idle",
            "bench/bench_sleep_finish", "bench/pet_dog"), grandpa)
        val dog = run.of("dog").dropWhile { it != "lie/sleep_1" }
        assertEquals(listOf("lie/sleep_1", "lie/sleep_2", "lie/sleep_3", "lie/sleep_4", "lie/petting_grandpa", "idle/lie_default"), dog)
        // Each nap step starts with the partner's, at the meeting point after the one before.
        val grandpaTimes = run.played.filter { it.actor == "grandpa" && it.animation.startsWith("bench/bench_sleep") }.map { it.time }
        val dogTimes = run.played.filter { it.actor == "dog" && it.animation.startsWith("lie/sleep") }.map { it.time }
        for (i in 0 until 4) assertTrue(kotlin.math.abs(grandpaTimes[i] - dogTimes[i]) <= 100)
        assertTrue(run.host.landscape.dog.pseudoZ.isNaN())
    }

    @Test
    fun grandmaPetsTheDogOnceAndBothFinish() {
        val run = runScene { landscape, done -> landscape.runPetting(village.arena.Person.GRANDMA, done) }
        assertEquals(listOf("bench/pet_dog"), run.of("grandma"))
        assertEquals(listOf("lie/petting_grandma", "idle/lie_default"), run.of("dog").dropWhile { it != "lie/petting_grandma" })
        assertNull(run.host.landscape.grandma.script)
        assertNull(run.host.landscape.dog.script)
    }

    @Test
    fun grandmasLifeGoesThroughHerScenesInTurn() {
        val run = run("#test_grandma", 400)
        val grandma = run.of("grandma")
        val marks = listOf("bench/sleep_start", "bench/pet_dog", "monalisa/start", "patty_cake/start")
        for (mark in marks) assertEquals(1, grandma.count { it == mark }, mark)
        assertTrue("bench/knitting/default" in grandma)
        assertEquals(1, grandma.count { it.startsWith("milk/start") })
        assertEquals(1, grandma.count { it == "dance/happy/end" } - (if ("patty_cake/laughter" in grandma) 1 else 0))
        assertNull(run.host.landscape.grandma.activity)
        assertNull(run.host.landscape.grandma.script)
    }

    @Test
    fun sausageTrickThenTheDogEatsItsSausageAndItsMouthIsEmpty() {
        val run = run("@sausage")
        val grandpa = run.of("grandpa").filter { it.startsWith("dog/") }
        val dog = run.of("dog").filter { it.startsWith("grandpa/") || it.startsWith("human/") }
        assertEquals(listOf("dog/eat/sosiska", "dog/stick_play/pet_1"), grandpa.filter { it != "dog/whistle" })
        // The dog plays grandpa's big sausage (maybe after asking to play), is petted, then eats.
        assertEquals(listOf("grandpa/eat/big_sausage_start", "grandpa/eat/big_sausage_end", "human/pet/pet_1", "grandpa/eat/eat_one_sosiska"),
            dog.filter { it != "grandpa/stick_play/asking" })
        assertEquals("", run.host.landscape.dog.spine.getAttachment("mouth"))
        assertEquals(village.dog.Dog.MouthItem.NONE, run.host.landscape.dog.getMouthItem())
        assertNull(run.host.landscape.dog.activity)
        assertNull(run.host.landscape.grandpa.activity)
    }

    @Test
    fun grandpaSwingsGrandmaTheRigMirrorsEachClipGoesMegaAndFinishesWithGrandmaDetached() {
        val run = run("#swings")
        val grandpa = run.of("grandpa").filter { it.startsWith("swings/") }
        // Round 0 starts, round 1 turns mega, round 2 swings mega, round 3 finishes (mega from then on).
        assertEquals(listOf("swings/start", "swings/default_to_mega", "swings/default_mega", "swings/finish_mega"), grandpa)
        val grandma = run.of("grandma").filter { it.startsWith("swings/") }
        assertEquals(grandpa.dropLast(1), grandma.dropLast(1))
        assertTrue(grandma.last() in setOf("swings/finish_mega", "swings/finish_mega2"))
        // The rig plays each of grandpa's clips with him.
        assertEquals(grandpa, run.of("swings"))
        val landscape = run.host.landscape
        val rig = landscape.village().swingsActor
        assertEquals("", rig.spine.getAttachment("swing"))
        assertEquals("", rig.spine.getAttachment("swing2"))
        assertTrue(!rig.hasAttachment(landscape.grandma))
        assertNull(landscape.grandma.activity)
        assertNull(landscape.grandpa.activity)
    }

    @Test
    fun snowballFightInvitationThrowsAndTeasingThenBothRunOffOrGrandpaShrugs() {
        val run = run("snowball", date = "2026-01-10", season = "winter")
        val grandpa = run.of("grandpa").filter { it.startsWith("play_snowballs/") }
        val grandma = run.of("grandma").filter { it.startsWith("play_snowballs/") }
        // Grandpa walks over and invites while grandma opens with a throw and a tease.
        assertEquals("play_snowballs/invite", grandpa.first())
        assertEquals(listOf("play_snowballs/throw", "play_snowballs/tease2"), grandma.take(2))
        // The first five pairs, then one of the two endings' pairs, played together.
        val first = listOf("throw" to "throw", "defeat" to "miss", "miss2" to "throw", "miss" to "throw", "tease" to "defeat")
        val shrug = grandpa.last() == "play_snowballs/final"
        val ending = if (shrug) {
            listOf("tease2" to "throw", "miss_fatality" to "sad", "throw" to "throw", "miss2" to "throw", "final" to "final")
        } else {
            listOf("throw" to "throw", "tease" to "miss_fatality", "throw2" to "tease2", "final2" to "final2")
        }
        val pairs = (first + ending).map { "play_snowballs/" + it.first to "play_snowballs/" + it.second }
        assertEquals(pairs.map { it.first }, grandpa.drop(1))
        assertEquals(pairs.map { it.second }, grandma.drop(2))
        // Both run off, or grandpa runs a little way and shrugs.
        assertEquals("run/default", run.of("grandma").last())
        assertEquals(if (shrug) "reaction/nevermind" else "run/default", run.of("grandpa").last())
        assertNull(run.host.landscape.grandma.activity)
        assertNull(run.host.landscape.grandpa.activity)
    }

    @Test
    fun snowballGrandpaWalksOverToThePickedSpotAtHisOwnDepth() {
        val host = VillageHost(mapOf("date" to "2026-01-10", "season" to "winter", "seconds" to "120"))
        val grandpa = host.landscape.grandpa
        val at = HashMap<String, Pair<Float, Float>>()
        // Where he stands as grandma opens (he sets off then) and as he invites on the spot.
        SpineObject.onAnimationStart = { obj, _, name ->
            if (name == "play_snowballs/throw" && obj.name == "grandma" || name == "play_snowballs/invite") at.putIfAbsent(name, grandpa.worldX to grandpa.worldZ)
        }
        host.landscape.start()
        var finished = false
        assertTrue(host.landscape.runAction("snowball") { finished = true })
        assertTrue(host.tickUntil { finished })
        val (fromX, fromZ) = at.getValue("play_snowballs/throw")
        val (x, z) = at.getValue("play_snowballs/invite")
        // From his throwing spot 350 off the node to a spot within 40 of the node, at the same depth.
        assertEquals(fromZ, z)
        assertTrue(kotlin.math.abs(x - fromX) in 300f..400f, "walked from $fromX to $x")
    }
}
