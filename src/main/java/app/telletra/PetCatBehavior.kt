/*
 * Plays a petting exchange between side A, which must be a CatAttachActor and plays "grandma/pet"
 * clips, and side B, which must be a GrandmaScene and plays "cat/pet" clips. The sides share three
 * counters. A spends one of two pets per think. Each side plays the call intro until callCount,
 * raised by both sides, reaches 2. When A finds no pets left it sets finished, so B finishes on
 * its next think. onEnd undoes the slot attachment and the depth override.
 */
package app.telletra

import app.scene.CatAttachActor
import action.Reset
import action.ScriptFinish
import action.SoundAction
import grandma.GrandmaScene
import village.arena.ScriptSpineActor
import script.Script

class PetCatBehavior(a: ScriptSpineActor, b: ScriptSpineActor) :
    PairScript(a, b, PairScript.StartMode.BOTH) {

    private var petsLeft = 2
    private var callCount = 0
    private var finished = false

    override fun thinkingA(s: ScriptSpineActor) {
        val attach = s as? CatAttachActor ?: throw IllegalArgumentException("Failed requirement.")

        // Trace with alternating calls A, B, A, B. A spends pet 1 and calls (callCount 1), then B
        // calls (callCount 2). Next, A spends pet 2 without calling and plays the end clips, and B
        // pets and ends. On the third turn A finishes, and B sees finished and finishes too.
        if (petsLeft == 0) {
            s.enqueueCommand(ScriptFinish())
            finished = true
            return
        }
        petsLeft--

        if (callCount != 2) {
            attach.attachToSlot()
            s.enqueueCommand(Reset())
            s.addPlayAnimation("grandma/pet/call_cat", queue = true)
            s.enqueueCommand(Reset())
            // The meow sound is capped at 500 ms and played at volume 0.1 between the call and
            // start clips.
            s.enqueueCommand(SoundAction("core/cat-01").apply {
                setDuration(500)
                setVolume(0.1f)
            })
            s.playAnimation("grandma/pet/start")
            callCount++
        }

        s.enqueueCommand(Reset())
        s.enqueueCommand(SoundAction("village/cat_purr_long.ogg").apply {
            setDuration(500)
        })
        s.playAnimation("grandma/pet/pet_cat")

        // After the last pet the end clip plays and the idle task detaches and repositions the
        // cat.
        if (petsLeft == 0) {
            s.enqueueCommand(Reset())
            s.playAnimation("grandma/pet/end")
            s.runScript(PetCatIdleTask(s))
        }
    }

    override fun thinkingB(s: ScriptSpineActor) {
        val ss = s as? GrandmaScene
        if (ss == null) throw IllegalStateException("Check failed.")

        if (finished) {
            s.enqueueCommand(ScriptFinish())
            return
        }

        if (callCount != 2) {
            // Depth is set to nav node 34's y plus 64 while the call intro plays. onEnd puts it
            // back to NaN.
            ss.actor.pseudoZ = (
                ss.nav.node(34).position().data()[1] + 65f - 1f
            )
            s.enqueueCommand(Reset())
            s.playAnimation("cat/pet/call")
            s.enqueueCommand(Reset())
            s.playAnimation("cat/pet/start")
            callCount++
        }

        s.enqueueCommand(Reset())
        s.playAnimation("cat/pet/default")

        if (petsLeft == 0) {
            s.enqueueCommand(Reset())
            s.playAnimation("cat/pet/end")
        }
    }

    override fun onEnd() {
        val cat = scriptA
        if (cat !is CatAttachActor) throw IllegalStateException("Check failed.")
        // Detaching happens here only while the attach actor reports it is hidden.
        if (cat.isHidden()) cat.detachFromSlot()

        val grandma = scriptB
        if (grandma !is GrandmaScene) throw IllegalStateException("Check failed.")
        grandma.actor.pseudoZ = Float.NaN
    }

    private class PetCatIdleTask(
        private val script: ScriptSpineActor
    ) : Script() {
        /**
         * Runs once and finishes at once. The cast throws unless the script is a CatAttachActor,
         * and the one below throws unless its actor is a CatActor.
         */
        override fun doStart() {
            val attach = script as CatAttachActor
            attach.detachFromSlot()

            val m = script.actor
            // Moves the actor left by the stand offset's x scaled by screenScale, so the free
            // actor does not jump when it leaves the slot.
            m.screenX -= CatAttachActor.getStandOffset().data()[0] * m.screenScale
            (m as app.scene.CatActor).playAnimation("idle/default")
            finish()
        }
    }
}
