/*
 * Stages a scene between grandpa and the dog in which they take alternate turns. thinkingB runs
 * the dog on even turns and thinkingA runs grandpa on odd ones, and each increments turn so the
 * other acts next. Round 0 only sets the pair up. Later rounds play a story chosen by the mood
 * that onEvenTurn rolls and both actors read. A GOOD_BOY roll also pauses the activity, so each
 * actor calls finish after its good ending.
 */
package app.telletra

import grandpa.GrandpaActor
import grandpa.GrandpaBase
import rs.core.severe
import spine.actor.SpineLandscapeActor
import action.Reset
import village.arena.ScriptSpineActor
import village.dog.Dog
import village.dog.DogBase
import village.arena.Pose as DogPose
import kotlin.random.Random

class DogSausageScript(
    grandpa: GrandpaActor,
    dog: Dog
) : DogActivity("dog_eats_sausage", grandpa, dog) {
    /**
     * Stays IDLE until onEvenTurn rolls in a round after 0, so playDogStory queues nothing before
     * then.
     */
    private var mood = DogMood.IDLE

    init {
        setWalkOffset(StickPlayScene.stickRange)
    }

    override fun onSetup() {
    }

    /**
     * Both actors queue the same clip names under the prefix from partnerOf; BAD_BOY adds one
     * extra closing clip.
     */
    private fun playDogStory(script: ScriptSpineActor) {
        val str = partnerOf(script.spineActor)
        when (mood) {
            DogMood.GOOD_BOY -> {
                script.enqueueCommand(Reset())
                script.playAnimation("$str/start")
                script.playAnimation("$str/wait")
                script.playAnimation("$str/good_eat")
            }

            DogMood.BAD_BOY -> {
                script.enqueueCommand(Reset())
                script.playAnimation("$str/start")
                script.playAnimation("$str/wait")
                script.playAnimation("$str/bad_eat")
                script.playAnimation("$str/ded_angry")
            }

            DogMood.IDLE -> {}
        }
    }

    /**
     * The actor named "grandpa" plays clips under "dog/sugar" and "dog" plays under
     * "grandpa/sugar"; getValue throws NoSuchElementException for any other name.
     */
    private fun partnerOf(m: SpineLandscapeActor) = mapOf(
        "grandpa" to "dog/sugar", "dog" to "grandpa/sugar"
    ).getValue(m.requireName())

    override fun thinkingA(actor: ScriptSpineActor) {
        require(actor is GrandpaBase)
        if (turn % 2 == 0) return
        advanceTurn(turn + 1)
        if (round == 0) {
            whistle(actor)
            return
        }
        playDogStory(actor)
        if (mood == DogMood.GOOD_BOY) {
            actor.enqueueCommand(Reset())
            actor.playAnimation("dog/stick_play/pet_1")
        }
        if (isPaused()) {
            finish(actor)
        }
    }

    override fun thinkingB(actor: ScriptSpineActor) {
        require(actor is DogBase) {
            severe("not ScriptDog, s=$actor")
        }
        if (turn % 2 != 0) return
        advanceTurn(turn + 1)
        if (round == 0) {
            idle(actor)
            actor.setPose(DogPose.SIT)
            return
        }
        // Lifts the dog one unit above the surface while it sits through the story; the GOOD_BOY
        // branch moves it one unit below before it stands.
        actor.addCallback { getDog().worldZ = getSurfaceZ() + 1f }
        actor.setPose(DogPose.SIT)
        playDogStory(actor)
        if (mood == DogMood.GOOD_BOY) {
            actor.addCallback { getDog().worldZ = getSurfaceZ() - 1f }
            actor.setPose(DogPose.STAND)
            actor.enqueueCommand(Reset())
            actor.playAnimation("human/pet/pet_1")
        }
        if (isPaused()) {
            finish(actor)
        }
    }

    override fun onEvenTurn() {
        if (round > 0) {
            // Coin flip: a draw of 0.3 gives GOOD_BOY, while 0.5 or more gives BAD_BOY.
            mood =
                if (Random.nextFloat() < 0.5f) DogMood.GOOD_BOY else DogMood.BAD_BOY
            if (mood == DogMood.GOOD_BOY) {
                // A BAD_BOY round leaves the activity unpaused, so play continues and a later even
                // turn rolls again.
                setPaused(true)
            }
        }
    }

    enum class DogMood {
        IDLE,
        GOOD_BOY,
        BAD_BOY
    }

    companion object
}
