/*
 * Plays a stick-fetching game between grandpa (side A) and the dog (side B), and both sides
 * advance the shared turn on every think. onEvenTurn draws the round's throw mode and the
 * forcedRelease, runFailed, petStick and pause flags. Both thinkers read these flags to queue
 * matching animation chains. The stick is a prop whose visibility is toggled by frame checks
 * inside the drop and fetch animation requests. When a pause is drawn, each side queues its round,
 * then the optional stick handover, then finish.
 */
package app.telletra

import rs.core.severe
import village.arena.ScriptSpineActor
import village.dog.Dog
import village.dog.DogBase
import action.AnimationRequest
import action.Reset
import action.StickHold
import grandpa.GrandpaActor
import grandpa.GrandpaBase
import geom.Vec2
import util.Debug
import util.DirectionHelper
import kotlin.random.Random

class StickPlayScene(grandpa: GrandpaActor, dog: Dog) : DogActivity("play_dog_stick", grandpa, dog) {

    companion object {
        /**
         * Also set as the walk offset in init.
         */
        val stickRange = 120f
        private val stickHeight = 517f
        /**
         * x is mirrored by the variant's sign and z is added to the surface height; see
         * computeStickPosition.
         */
        private val stickOffset = Vec2(55f, 2f)
    }

    val stickSprite = gameScene.props.spawn { }
    private var mode = ThrowMode.IDLE
    /**
     * True when the previous non-idle round ended in a forced release; the pickup and waiting_2
     * animations are then skipped.
     */
    private var releasedLast = false
    private var forcedRelease = false
    private var runFailed = false
    private var petStick = false
    /**
     * Set only on a paused round after round 3, with a 50% chance.
     */
    private var bringStickBack = false

    init {
        setWalkOffset(stickRange)
    }

    enum class ThrowMode {
        IDLE,
        THROW_BRING_BACK,
        FAKE_THROW_JUMP_CATCH_BRING_BACK
    }

    private fun computeStickPosition(): Vec2 {
        // Example: with anchor x 300 and sign -1, x is 300 - 55 = 245; with surface z 10, z is 12.
        return Vec2(getAnchorOffsetX() + DirectionHelper.sign(getVariant()) * stickOffset.data()[0],
                getSurfaceZ() + stickOffset.data()[1])
    }

    fun showStick() {
        val stickActor = stickSprite
        stickActor.setWorldPositionXZ(computeStickPosition())
        stickActor.setVisible(true)
    }

    private fun playGrandpaStickAction(actor: ScriptSpineActor) {
        // A forced release replaces the whole action, so no drop and no pet follow.
        if (forcedRelease) {
            actor.enqueueCommand(Reset())
            actor.addPlayAnimationBlendless("grandpa/stick_play/forced_stick_release")
            return
        }

        actor.enqueueCommand(DropStickAnim())

        if (petStick) {
            actor.enqueueCommand(Reset())
            // The dog sits 1 below the surface Z only while the pet animation plays; the second
            // callback puts it back.
            actor.addCallback { getDog().setWorldZ(getSurfaceZ() - 1f) }
            actor.addPlayAnimationBlendless("human/pet/pet_1")
            actor.addCallback { getDog().setWorldZ(getSurfaceZ()) }
        }
    }

    private fun playDogStickAction(actor: ScriptSpineActor) {
        if (forcedRelease) {
            actor.enqueueCommand(Reset())
            // The dog is attached to grandpa with -106 for the release animation, then detached
            // and attached again with the default argument.
            actor.addCallback { getGrandpa().attachActor(getDog(), -106f) }
            actor.addPlayAnimation("dog/stick_play/forced_stick_release")
            actor.addCallback { getGrandpa().detachActor(getDog()); getGrandpa().attachActor(getDog()) }
            return
        }

        if (petStick) {
            actor.enqueueCommand(Reset())
            actor.addPlayAnimation("dog/stick_play/pet_1")
        }
    }

    override fun thinkingA(actor: ScriptSpineActor) {
        require(actor is GrandpaBase)

        advanceTurn(turn + 1)

        // The first round only whistles; modes drawn in onEvenTurn take effect from round 1.
        if (round == 0) {
            whistle(actor)
            return
        }

        when (mode) {
            ThrowMode.THROW_BRING_BACK -> {
                actor.enqueueCommand(StickHold(false))
                actor.enqueueCommand(Reset())
                // Pickup is skipped when releasedLast is set.
                if (!releasedLast) {
                    actor.enqueueCommand(FetchStickAnim("dog/stick_play/pickup_stick"))
                }

                actor.addPlayAnimationBlendless("dog/stick_play/throw_stick")
                actor.enqueueCommand(AnimationRequest(if (Random.nextBoolean()) "dog/stick_play/idle" else "dog/stick_play/idle2"))
                playDogStickAction(actor)
            }

            ThrowMode.FAKE_THROW_JUMP_CATCH_BRING_BACK -> {
                // Fake-throw chain: a fake throw and a laugh while the hold continues, then the
                // hold is released and a real throw follows.
                actor.enqueueCommand(Reset())

                if (!releasedLast) {
                    actor.enqueueCommand(FetchStickAnim("dog/stick_play/pickup_stick"))
                }

                actor.addPlayAnimation("dog/stick_play/throw_stick_fake")
                actor.enqueueCommand(AnimationRequest("dog/stick_play/laugh"))
                actor.enqueueCommand(StickHold(false))
                actor.enqueueCommand(Reset())
                actor.addPlayAnimationBlendless("dog/stick_play/throw_stick")
                actor.addPlayAnimationBlendless("dog/stick_play/happy")
                playDogStickAction(actor)
            }

            ThrowMode.IDLE -> Unit
        }

        // A pause set in onEvenTurn ends the scene after this round's actions are queued,
        // grandpa taking the stick back first when bringStickBack is set.
        if (isPaused()) {
            if (bringStickBack) {
                takeStickBack(actor)
            }

            finish(actor)
        }
    }

    override fun thinkingB(actor: ScriptSpineActor) {
        require(actor is DogBase) { severe("not ScriptDog, s=" + actor) }

        advanceTurn(turn + 1)

        if (round == 0) {
            idle(actor)
            return
        }

        when (mode) {
            ThrowMode.THROW_BRING_BACK -> {
                actor.enqueueCommand(Reset())
                actor.addPlayAnimation("grandpa/stick_play/pickup_stick")

                if (!releasedLast) {
                    actor.addPlayAnimation("grandpa/stick_play/waiting_2")
                }

                // runFailed replaces the run and the run back with the stick by the single fail
                // animation.
                if (runFailed) {
                    actor.addPlayAnimation("grandpa/stick_play/run_for_stick_fail")
                } else {
                    actor.addPlayAnimation("grandpa/stick_play/run_for_stick")
                    actor.addPlayAnimation("grandpa/stick_play/run_back_with_stick")
                }

                playGrandpaStickAction(actor)
            }

            ThrowMode.FAKE_THROW_JUMP_CATCH_BRING_BACK -> {
                actor.enqueueCommand(Reset())
                actor.addPlayAnimationBlendless("grandpa/stick_play/default_to_waiting")

                if (!releasedLast) {
                    actor.addPlayAnimation("grandpa/stick_play/waiting_2")
                }

                actor.addPlayAnimationBlendless("grandpa/stick_play/run_for_nothing")
                actor.addPlayAnimationBlendless("grandpa/stick_play/angry_for_nothing")
                actor.enqueueCommand(Reset())
                actor.addPlayAnimationBlendless("grandpa/stick_play/jump_bite_stick")
                actor.addPlayAnimationBlendless("grandpa/stick_play/jump_bite_stick_back_fast")
                playGrandpaStickAction(actor)
            }

            ThrowMode.IDLE -> Unit
        }

        // Mirrors side A: when bringStickBack is set the dog runs back with the stick first, then
        // finishes.
        if (isPaused()) {
            if (bringStickBack) {
                runBackWithStick(actor)
            }

            finish(actor)
        }
    }

    override fun onEvenTurn() {
        // The first draw, made from IDLE, leaves releasedLast false; later draws copy the previous
        // round's forcedRelease before it is drawn again.
        if (mode != ThrowMode.IDLE) {
            releasedLast = forcedRelease
        }

        val isDebug = Debug.enabled

        if (isDebug) {
            // Debug always gives a plain throw and return with no forced release or failed run;
            // petStick and the pause keep their earlier values.
            mode = ThrowMode.THROW_BRING_BACK
            forcedRelease = false
            runFailed = false
        } else {
            val random = Random

            // Odds: 70% plain throw and 30% fake throw; forced release 30%; pet in 30% of the
            // rest, about 0.7 * 0.3 = 21% overall; failed run 30%, drawn independently.
            mode = if (random.nextFloat() < 0.7f) ThrowMode.THROW_BRING_BACK else ThrowMode.FAKE_THROW_JUMP_CATCH_BRING_BACK
            forcedRelease = random.nextFloat() < 0.3f
            petStick = !forcedRelease && random.nextFloat() < 0.3f

            runFailed = random.nextFloat() < 0.3f

            // A further 25% of non-forced rounds also set petStick and pause the scene.
            if (!forcedRelease && random.nextFloat() < 0.25f) {
                petStick = true
                setPaused(true)
                bringStickBack = round > 3 && random.nextFloat() < 0.5f
            }
        }
    }

    inner class DropStickAnim : AnimationRequest("grandpa/stick_play/drop_stick") {
        init {
            setUpdateCallback {
                // Reads track 0 and throws if that track has no entry.
                val trackEntry = checkNotNull(script.spineActor.trackEntries[0])
                // track time in frames at 30 fps
                val frame = (trackEntry.trackTime * 30f).toInt()

                // The stick shows from frame 21 on: trackTime 0.7 s gives frame 21 and shows it,
                // while 0.6 s gives frame 18 and hides it.
                stickSprite.setVisible(frame > 20)
            }
        }
    }

    private inner class FetchStickAnim(animName: String) : AnimationRequest(animName) {
        init {
            setUpdateCallback {
                val trackEntry = checkNotNull(script.spineActor.trackEntries[0])
                // track time in frames at 30 fps
                val frame = (trackEntry.trackTime * 30f).toInt()

                // The reverse of the drop: trackTime 0.5 s gives frame 15 and keeps the stick
                // visible, while 0.7 s gives frame 21 and hides it.
                stickSprite.setVisible(frame < 20)
            }
        }
    }

    /** The dog brings the stick back to grandpa before the scene ends. */
    private fun runBackWithStick(dogScript: ScriptSpineActor) {
        dogScript.enqueueCommand(Reset())
        dogScript.addPlayAnimation("grandpa/stick_play/run_back_with_stick")
    }

    /** Grandpa takes the stick back from the dog before the scene ends. */
    private fun takeStickBack(grandpaScript: ScriptSpineActor) {
        grandpaScript.enqueueCommand(Reset())
        // Counterpart of the StickHold(false) queued in the throw rounds.
        grandpaScript.enqueueCommand(StickHold(true))
    }
}
