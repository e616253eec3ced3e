/*
 * Runs a two-sided activity where side A must be a GrandpaBase and side B a ScriptDog, and each
 * side queues its own command sequence when it thinks. Both sides branch on Debug.enabled; outside
 * debug mode each side ends with a callback that finishes the activity and extracts the AI, and
 * inside it no such callback is queued here. onEnd clears whatever the dog holds in its mouth.
 */
package app.telletra

import grandpa.GrandpaActor
import grandpa.GrandpaBase
import village.arena.ScriptSpineActor
import village.dog.Dog
import village.arena.Pose
import village.dog.DogBase as ScriptDog
import pose.DogWalkScript as WalkAction
import util.Debug
import action.PlayAction
import action.Reset
import action.StickHold
import base.FlagHelper

class DogEatsSausageBehavior(grandpa: GrandpaActor, dog: Dog) : DogActivity("dog_eats_sausage", grandpa, dog) {

    init {
        setWalkOffset(120f)
    }

    override fun onEnd() {
        // Both the spine attachment and the tracked mouth item are reset, so the drawn slot and
        // the dog's state end up empty together.
        getDog().spine.setAttachment("mouth", "")
        getDog().setMouthItem(Dog.MouthItem.NONE)
    }

    override fun onSetup() {
        // empty
    }

    override fun thinkingA(s: ScriptSpineActor) {
        if (s !is GrandpaBase) {
            throw IllegalArgumentException("Failed requirement.")
        }

        s.enqueueCommand(StickHold(false))
        // The whistle plays only when FlagHelper.of gives 0 for the lowest bit of s.flags.
        if (
            FlagHelper.of(
                s.flags and 1
            ) == 0
        ) {
            s.playAnimation("dog/whistle")
        }

        if (Debug.enabled) {
            playSosiskis(s)
        } else {
            playSausageTrick(s)
            s.enqueueCommand(Reset())
            s.enqueueCommand(StickHold(false))
            // The finishing callback is added after the trick, Reset and StickHold commands.
            s.addCallback {
                s.spineActor.finishActivity()
                s.extractAi()
            }
        }
    }

    override fun thinkingB(s: ScriptSpineActor) {
        if (s !is ScriptDog) {
            val message = StringBuilder().apply {
                append("not ")
                append("ScriptDog")
                append(", s=")
                append(s)
            }
            throw IllegalArgumentException(message.toString())
        }

        s.setPose(Pose.STAND)
        s.enqueueCommand(PlayAction("walk"))
        // The stand pose and walk clip are queued before the walk script that moves the dog to
        // WalkToSpot.
        s.runScript(WalkAction(WalkToSpot()))

        if (Debug.enabled) {
            playEnd(s)
        } else {
            playGrandpaEat(s)
            s.enqueueCommand(Reset())

            s.addCallback {
                s.spineActor.finishActivity()
                s.extractAi()
            }
        }
    }
}
