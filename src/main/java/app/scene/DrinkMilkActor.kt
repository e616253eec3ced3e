/*
 * Cat drinking from the milk bowl, tied to the scene's DrinkState. onStart marks the bowl as
 * active and sets the cat's depth from navigation node 2. Each routine plays a random loop that
 * may lower the milk progress, and once progress reaches zero it plays the end animation and
 * idles. resetState clears the active flag and records when the cat last used the bowl.
 */
package app.scene

import creature.DrinkState
import util.Debug
import action.AnimationRequest
import action.Idle
import time.Clock
import assets.Resources
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.random.Random

class DrinkMilkActor() : CatActor2() {

    inner class MilkDrinkTrack(name: String, private val advancesTrack: Boolean) : AnimationRequest(name) {
        override fun applyTrackProgress(localTime: Float) {
            super.applyTrackProgress(localTime)
            if (advancesTrack) {
                // Track 0 must have an entry, or IllegalStateException is thrown.
                val pct: SpineTrackEntry = checkNotNull(script.spineActor.trackEntries[0])
                // For example, localTime 0.5 at time speed 1 on a 2-second track gives num = 0.25,
                // so progress drops by 0.025 when drinkLimit is 10.
                val num: Float = (localTime * Debug.timeSpeed()) / pct.getTrackDuration()
                // One full loop lowers the milk by 1/drinkLimit
                drinkState.setProgress(drinkState.getProgress() - (num / drinkLimit))
            }
        }
    }

    /**
     * The state is looked up on the scene at each access rather than stored.
     */
    private val drinkState get(): DrinkState = getVillageScene().getDrinkState()

    private val drinkLimit = 10

    override fun runRoutine() {
        if (!this.drinkState.isStarted()) {
            enqueueCommand(Idle())
            return
        }

        // Progress at or below zero ends the drinking.
        if (this.drinkState.getProgress() <= 0f) {
            playAnimation("scene/drink_milk/end")
            enqueueCommand(Idle())
            return
        }
        val num = Random.nextInt(drinkAnimations.size)
        // Index 1 is the only loop that plays without draining milk.
        enqueueCommand(MilkDrinkTrack(drinkAnimations[num], num != 1))
    }

    override fun resetState() {
        spineActor.worldZ = navigation.node(2).position().data()[1] + DrinkState.zOffset()
        drinkState.setActive(false)
        getVillageScene().getCat().setLastMilkBowlTime(Clock.now())
    }

    override fun onStart() {
        // A second drinker throws IllegalStateException, because only one actor may hold the bowl
        // as active.
        check(!this.drinkState.isActive())
        drinkState.setActive(true)
        spineActor.worldZ = navigation.node(2).position().data()[1] + DrinkState.zOffset()
        // All tracks are emptied with zero mix time before the start animation.
        spineObject.state.setEmptyAnimations(0f)
        // If drinking has not started, the cat plays start, then end, then a random look track,
        // and the routines that follow only idle.
        if (!drinkState.isStarted()) {
            playAnimation("scene/drink_milk/start")
            playAnimation("scene/drink_milk/end")
            playAnimation(if (Random.nextFloat() < 0.5f) "walk/tracks/look_face" else "walk/tracks/look_around")
            return
        }
        playAnimation("scene/drink_milk/start")
    }

    companion object {
        private val drinkAnimations: Array<String> = Resources.makeNumberedNames("scene/drink_milk/loop", 3, 1)
    }
}
