/*
 * Checks the cat's jobs on a freshly started village host. load builds the host for a season and
 * records the clips that start on track 0 of the actor named "cat". runOnCat replaces the cat's
 * life with one script, ticks until that script finishes and returns only the clips played in that
 * time. changePose builds on both to check pose changes, and the other tests check target
 * availability, the tree spot in winter, drinking from an empty bowl and the weights of the
 * fight's outcome. The animation hook is a single shared slot, so each load replaces the recorder
 * set by the one before.
 */
package cat

import animal.CatPose
import app.scene.BenchTarget
import app.scene.CatActor2
import app.scene.CatScript
import app.scene.ChangePoseTask
import app.scene.DrinkMilkActor
import app.scene.MilkBowlTarget
import app.scene.TreeShakeTarget
import app.scene.TreeTarget
import events.EventBus
import host.VillageHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.spine.SpineObject
import script.Script

/** The rules the cats' jobs rest on. */
class CatRulesTest {
    private fun load(season: String = "summer"): Pair<VillageHost, MutableList<String>> {
        val host = VillageHost(mapOf("date" to "2026-07-10", "season" to season, "seconds" to "120"))
        val played = ArrayList<String>()
        // The hook is set before start so the cat's first clips are caught; track 0 alone is kept,
        // so clips on other tracks never reach the list.
        SpineObject.onAnimationStart = { obj, track, name -> if (obj.name == "cat" && track == 0) played.add(name) }
        host.landscape.start()
        return host to played
    }

    /** Runs [script] on the cat in place of its life, to its end; the cat's animations meanwhile. */
    private fun runOnCat(host: VillageHost, played: MutableList<String>, script: Script): List<String> {
        val cat = host.landscape.cat
        // One tick runs first and the list is then cleared, so clips the cat's own life played
        // while starting up are left out of the result.
        host.tick()
        played.clear()
        cat.runScript(script)
        // tickUntil gives false when the condition is not met within the host's "seconds" limit,
        // so a script that never finishes fails here instead of hanging.
        assertTrue(host.tickUntil { script.isFinished })
        // A copy is returned, so a later clear of the shared list cannot change a result already
        // taken.
        return played.toList()
    }

    private fun changePose(from: CatPose, to: CatPose): List<String> {
        val (host, played) = load()
        host.landscape.cat.setPose(from)
        // An anonymous actor whose only command is the pose change, so every clip recorded belongs
        // to that change.
        val anims = runOnCat(host, played, object : CatActor2() {
            override fun onStart() {
                enqueueCommand(ChangePoseTask(to))
            }
        })
        assertEquals(to, host.landscape.cat.getPose())
        return anims
    }

    @Test
    fun poseChangesStepThroughThePosesBetween() {
        // STAND to LIE_BACK passes through SIT and LIE, one clip per step, so three clips; the
        // reverse path plays the reverse clips; neighbouring poses take one clip and an unchanged
        // pose takes none.
        assertEquals(listOf("pose_change/stand_to_sit", "pose_change/sit_to_rest", "pose_change/rest_to_back"), changePose(CatPose.STAND, CatPose.LIE_BACK))
        assertEquals(listOf("pose_change/back_to_rest", "pose_change/rest_to_sit", "pose_change/sit_to_stand"), changePose(CatPose.LIE_BACK, CatPose.STAND))
        assertEquals(listOf("pose_change/sit_to_rest"), changePose(CatPose.SIT, CatPose.LIE))
        assertEquals(listOf("pose_change/rest_to_sit"), changePose(CatPose.LIE, CatPose.SIT))
        assertEquals(emptyList<String>(), changePose(CatPose.SIT, CatPose.SIT))
    }

    @Test
    fun targetsAreThereAsTheVillageIs() {
        val (host, _) = load()
        val village = host.landscape.village()
        val life = CatScript()
        life.actor = host.landscape.cat

        // The bench needs grandma on it, the tree spot grandpa fishing; the tree shake is always there.
        assertFalse(BenchTarget(life).isAvailable())
        assertFalse(TreeTarget(life).isAvailable())
        assertTrue(TreeShakeTarget(life).isAvailable())
        // Each event is dispatched with the value true; after the two events the check switches
        // from isAvailable to canStart.
        village.eventBus().dispatch(EventBus.Event("grandma_bench", this, null, true))
        village.eventBus().dispatch(EventBus.Event("fishing", this, null, true))
        assertTrue(BenchTarget(life).canStart())
        assertTrue(TreeTarget(life).canStart())

        // The bowl: only a bowl with milk in it.
        assertFalse(MilkBowlTarget(life).isAvailable())
        village.foodState.fill()
        assertTrue(village.foodState.isFull)
        assertTrue(MilkBowlTarget(life).isAvailable())
        // Only the drink state's progress is set here, yet the food state reads empty afterwards,
        // so the two states move together.
        village.getDrinkState().setProgress(0f)
        assertTrue(village.foodState.isEmpty)
        assertFalse(MilkBowlTarget(life).isAvailable())
    }

    @Test
    fun theTreeSpotMovesInWinter() {
        fun spotX(season: String): Float {
            val (host, _) = load(season)
            val life = CatScript()
            life.actor = host.landscape.cat
            // data()[0] is the spot's x; each call builds its own host for the season.
            return TreeTarget(life).spot(life.nav, life.worldPosition).data()[0]
        }
        // The winter spot lies exactly 32 to the left of the summer one, with an exact float
        // match.
        assertEquals(spotX("summer") - 32f, spotX("winter"))
    }

    @Test
    fun withNoMilkPouredTheCatLooksAndDrinksNothing() {
        val (host, played) = load()
        val drink = host.landscape.village().getDrinkState()
        val anims = runOnCat(host, played, DrinkMilkActor())
        // With progress at 0 the start clip is followed straight away by the end clip, then a
        // single look clip, three in all.
        assertEquals(listOf("scene/drink_milk/start", "scene/drink_milk/end"), anims.take(2))
        assertTrue(anims[2] == "walk/tracks/look_face" || anims[2] == "walk/tracks/look_around")
        assertEquals(3, anims.size)
        assertEquals(0f, drink.getProgress())
        assertFalse(drink.isActive())
    }

    @Test
    fun theFightsOutcomeIsWeighted() {
        // Weights 0.5, 0.2, 0.2: the orange cat wins 5 fights in 9, the black cat 2, a draw 2.
        val counts = HashMap<String, Int>()
        val fights = 150
        repeat(fights) {
            // A fresh host for every fight, so no state from one fight carries over to the next.
            val host = VillageHost(mapOf("date" to "2026-07-10", "seconds" to "120"))
            var outcome = ""
            // Keeps the last "win_" clip the cat starts; a fight that plays none leaves the
            // outcome empty.
            SpineObject.onAnimationStart = { obj, _, name -> if (obj.name == "cat" && name.startsWith("scene/cats_fight/win_")) outcome = name }
            host.landscape.start()
            var finished = false
            host.landscape.runAction("@cat_fight") { finished = true }
            assertTrue(host.tickUntil { finished })
            counts.merge(outcome.substringAfterLast('/'), 1, Int::plus)
        }
        val orange = counts["win_orange"] ?: 0
        val black = counts["win_black"] ?: 0
        val draw = counts["win_draw"] ?: 0
        // An empty or unknown outcome is counted under another key, so this sum falls short of 150
        // whenever a fight has no known winner.
        assertEquals(fights, orange + black + draw)
        // About 83, 33 and 33 of 150; the bounds lie more than four standard deviations out.
        assertTrue(orange in 58..108, "orange $orange")
        assertTrue(black in 14..53 && draw in 14..53, "black $black, draw $draw")
    }
}
