/*
 * Checks single rules that the jobs need, on a started village: resetting an activity, the
 * approach distance and its count, and how a dog script picks turn animations and transition
 * mixes.
 */
package village

import host.VillageHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import village.dog.BoneStartDog
import village.dog.DogBase
import village.dog.RandomIdleDog

/** The rules of the village's actors and scripts that the jobs rest on. */
class VillageRulesTest {
    private fun village(date: String = "2026-04-20"): VillageLandscape {
        val host = VillageHost(mapOf("date" to date))
        host.landscape.start()
        return host.landscape
    }

    /** Watches the stork nest come near the dog. */
    class Watcher : DogBase("watcher") {
        /**
         * The approachCount of each onApproach call, in order.
         */
        val approaches = ArrayList<Int>()

        override fun doStart() {
            addApproach(ApproachData("storkNest", dist = 50f))
        }

        override fun onApproach(data: ApproachData) {
            approaches.add(data.approachCount)
        }

        override fun onEnterHook() {}
    }

    @Test
    fun anActivityIsNotOverwritten() {
        val dog = village().dog
        dog.activity = "dig"
        // Setting an activity while one is already set throws; resetActivity clears it.
        assertThrows(IllegalStateException::class.java) { dog.activity = "bark" }
        dog.resetActivity()
        dog.activity = "bark"
        assertEquals("bark", dog.activity)
    }

    @Test
    fun anApproachCountsOnItsBoundary() {
        val landscape = village()
        val dog = landscape.dog
        val nest = landscape.storkNest
        val watcher = Watcher()
        dog.runScript(watcher)
        fun at(dx: Float, dz: Float) {
            nest.worldX = dog.worldX + dx
            nest.worldZ = dog.worldZ + dz
            // Moves the nest relative to the dog and runs one 33 ms frame, so the approach gets
            // checked.
            landscape.tick(33)
        }
        // A distance of 50 (a 30-40-50 triangle) equals dist, so the boundary counts as near: this
        // is the first approach, with count 0.
        at(30f, 40f)
        assertEquals(listOf(0), watcher.approaches)
        at(30f, 40f)
        at(30f, 40.1f)
        // Staying near adds nothing. At 50.07 away the nest is out, and at (-40, -30), which is 50
        // again, the second approach comes with count 1.
        at(-40f, -30f)
        assertEquals(listOf(0, 1), watcher.approaches)
    }

    @Test
    fun theTurnAnimationGoesByAngleAndFallsBack() {
        val dog = village().dog
        val script = RandomIdleDog()
        script.actor = dog
        // The expected names put the bounds between 19 and 20 degrees and between 59 and 60, with
        // the sign ignored; false asks for the from_ names.
        assertEquals("walk/0", script.getTurnAnimation(19f, true))
        assertEquals("walk/45", script.getTurnAnimation(-20f, true))
        assertEquals("walk/90", script.getTurnAnimation(60f, true))
        assertEquals("walk/from_45", script.getTurnAnimation(59f, false))
        assertEquals("walk/from_90", script.getTurnAnimation(-90f, false))

        // Without the angle names, the walk falls back to walk/walk, then to walk/default. With no
        // names at all, walk/0 is returned, as with the full set.
        dog.spine.stateData.animationNames = setOf("walk/walk", "walk/default")
        assertEquals("walk/walk", script.getTurnAnimation(45f, true))
        dog.spine.stateData.animationNames = setOf("walk/default")
        assertEquals("walk/default", script.getTurnAnimation(45f, true))
        dog.spine.stateData.animationNames = emptySet()
        assertEquals("walk/0", script.getTurnAnimation(45f, true))
    }

    @Test
    fun theDogMixesItsAnimationsByItsTransitionDelays() {
        val dog = village().dog
        val script = RandomIdleDog()
        script.actor = dog
        assertEquals(0.2f, script.getTransitionDelay("run/start", "run/default"))
        assertEquals(0.3f, script.getTransitionDelay("walk/stay", "walk/turn_left"))
        assertEquals(0.5f, script.getTransitionDelay("idle/seat", "jump/default"))
        assertEquals(0.3f, script.getTransitionDelay("idle/barks", "jump/default"))
        assertEquals(0.0f, script.getTransitionDelay("entrance_script/gate", "walk/default"))
        // Other pairs take the script's mix; nothing is mixed into the first animation.
        assertEquals(0.25f, script.getTransitionDelay("idle/barks", "idle/digs"))
        assertEquals(0.0f, script.getTransitionDelay("", "idle/digs"))

        script.animator.play(0, "idle/barks", false)
        // Played through the animator, barks into walk mixes for 0.7 s, a pair not among the
        // delays checked above.
        assertEquals(0.7f, script.animator.play(0, "walk/default", true)!!.mixDuration)

        val bone = BoneStartDog()
        bone.actor = dog
        // A fresh BoneStartDog's first play gets no mix.
        assertEquals(0.0f, bone.animator.play(0, "run/default", true)!!.mixDuration)
    }
}
