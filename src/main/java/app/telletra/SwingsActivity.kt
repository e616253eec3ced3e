/*
 * Runs a paired swing scene with grandpa as the first actor, grandma as the second and the stage's
 * swing rig as a third animated object. onSetup shows the swing attachments, randomly picks the
 * finish variants and attaches grandma to the rig, while onEnd hides the attachments and detaches
 * her if she is still attached. Each think call checks the round in order: round 0 plays the
 * start, rounds from clearThreshold play the finish and then leave via extractAi, the flagged
 * switch round plays default_to_mega, and any other round plays the default. onEvenTurn sets that
 * flag and the mega mode. SwingForwardTask and SwingBackTask are the entry tasks for grandpa and
 * grandma, and SwingAnimTask copies grandpa's clip onto the rig.
 */
package app.telletra

import scripts.ScriptAction
import spine.actor.SpineLandscapeActor as SpineActor
import action.AnimationRequest
import action.Done
import action.Reset
import grandpa.GrandpaActor
import grandpa.GrandpaBase
import grandma.Grandma
import grandma.GrandmaScript
import kotlin.random.Random
import location.Location
import task.Continuation
import village.arena.AnimTask
import village.arena.IdleTask
import village.arena.ScriptSpineActor

// Grandpa swings grandma on the tree swing; after holdDuration rounds the swinging turns "mega",
// and from clearThreshold rounds on both finish.
class SwingsActivity(
    val grandpa: GrandpaActor,
    val grandma: Grandma
) : TelleTraBase(grandpa, grandma) {

    /**
     * Both entry tasks test the actors' activity state against this name.
     */
    val activityName = "swings"
    private val anchorType = Location.Terrain.TREE

    /**
     * Used as the loop count of both entry tasks.
     */
    val speed = 1

    /**
     * The round at which onEvenTurn switches to mega; -1 turns the switch off, and any value at or
     * above clearThreshold makes onEvenTurn's check throw.
     */
    private val holdDuration = 1
    /**
     * Used only as the priority of both entry tasks.
     */
    private val maxSwings = 8
    /**
     * With holdDuration 1 and this set to 3, round 0 starts, round 1 can switch to mega, round 2
     * plays default_mega, and round 3 onward finishes.
     */
    private val clearThreshold = 3
    /**
     * onSetup replaces this with finish2 or finish at random, and only grandpa's non-mega finish
     * reads it.
     */
    private var finishAnim = "swings/finish"
    /**
     * onSetup picks one of the two mega variants, which only grandma's mega finish reads, because
     * grandpa's mega finish is fixed.
     */
    private var finishAnimMega = "swings/finish_mega"

    /**
     * True only when the latest onEvenTurn saw the round equal to holdDuration.
     */
    private var useJumpAll = false
    /**
     * Nothing in this class sets it back to false, so mega stays on for all later rounds.
     */
    private var isMegaRound = false

    val rig: SpineActor
        get() = stage.swingsActor

    /**
     * thinkingB calls this only when isMegaRound is false, so there it always yields the plain
     * finish.
     */
    private fun finishAnimName(): String = if (isMegaRound) "swings/finish_mega" else "swings/finish"

    private fun defaultAnimName(): String = if (isMegaRound) "swings/default_mega" else "swings/default"

    override fun onSetup() {
        rig.spine.setAttachment("swing", "swing")
        rig.spine.setAttachment("swing2", "swing1")
        val random = Random.Default
        finishAnim = if (random.nextBoolean()) "swings/finish2" else "swings/finish"
        finishAnimMega = if (random.nextBoolean()) "swings/finish_mega" else "swings/finish_mega2"
        // Both onEnd and grandma's finish callback detach her.
        rig.attachActor(grandma, "behind_trunk", "behind_trunk")
    }

    override fun onEnd() {
        rig.spine.setAttachment("swing", "")
        rig.spine.setAttachment("swing2", "")
        // The guard skips detaching if grandma's finish callback has already done it.
        if (rig.hasAttachment(grandma)) rig.detachActor(grandma)
    }

    override fun thinkingA(spineActor: ScriptSpineActor) {
        require(spineActor is GrandpaBase)
        advanceTurn(turn + 1)
        if (round == 0) {
            spineActor.enqueueCommand(Reset())
            spineActor.enqueueCommand(SwingAnimTask("swings/start"))
            return
        }
        if (round >= clearThreshold) {
            spineActor.enqueueCommand(Reset())
            if (isMegaRound) spineActor.enqueueCommand(SwingAnimTask("swings/finish_mega"))
            else {
                // Grandpa plays the chosen finish while the swing itself plays the plain finish.
                val req = SwingAnimTask(finishAnim)
                req.setAnimOverride("swings/finish")
                spineActor.enqueueCommand(req)
            }
            // Queued after the finish request, and it then finishes the activity and calls
            // extractAi.
            spineActor.addCallback {
                spineActor.spineActor.finishActivity()
                spineActor.extractAi()
            }
            return
        }
        if (useJumpAll) {
            spineActor.enqueueCommand(Reset())
            spineActor.enqueueCommand(SwingAnimTask("swings/default_to_mega"))
            return
        }
        spineActor.enqueueCommand(Reset())
        // Before the switch this plays swings/default, and afterward it plays swings/default_mega.
        spineActor.enqueueCommand(SwingAnimTask(defaultAnimName()))
    }

    override fun thinkingB(spineActor: ScriptSpineActor) {
        require(spineActor is GrandmaScript)
        advanceTurn(turn + 1)
        if (round == 0) {
            spineActor.enqueueCommand(Reset())
            spineActor.addCallback { }
            spineActor.playLoop("swings/start")
            return
        }
        if (round >= clearThreshold) {
            spineActor.enqueueCommand(Reset())
            // In non-mega rounds grandma plays the plain finish, even when grandpa's finishAnim is
            // finish2.
            spineActor.playLoop(if (isMegaRound) finishAnimMega else finishAnimName())
            spineActor.addCallback {
                rig.detachActor(grandma)
                spineActor.spineActor.finishActivity()
                spineActor.extractAi()
            }
            return
        }
        if (useJumpAll) {
            spineActor.enqueueCommand(Reset())
            spineActor.playLoop("swings/default_to_mega")
            return
        }
        spineActor.enqueueCommand(Reset())
        spineActor.playLoop(defaultAnimName())
    }

    // The round equal to holdDuration switches the swinging to mega for the rest of the activity.
    override fun onEvenTurn() {
        // With holdDuration 1, round 1 sets the flag and every other round clears it.
        useJumpAll = holdDuration != -1 && round == holdDuration
        // check throws IllegalStateException if the switch round would fall on or after the first
        // finishing round.
        if (useJumpAll) { check(holdDuration < clearThreshold); isMegaRound = true }
    }

    inner class SwingForwardTask : AnimTask() {
        init {
            setPriority(maxSwings)
            // This task uses worldY 1, and SwingBackTask uses -1.
            worldY = 1f
            setLoops(speed)
            setInterruptible(true)
        }

        override fun createScript(): Continuation = object : GrandpaBase("grandpa_swings") {
            // Returns false for every base animation.
            override fun acceptsBaseAnim(baseAnim: String): Boolean = false

            override fun onEnterHook() {
                // Joins only if both actors have swings active; otherwise grandpa runs an
                // interruptible idle and the script ends with Done.
                if (grandpaActor.isActivityActive(activityName) && this@SwingsActivity.grandma.isActivityActive(activityName)) {
                    // While grandma's pending activity is swings, grandpa waits scratching his
                    // head; otherwise a callback starts the activity.
                    if (this@SwingsActivity.grandma.goingActivity == activityName) {
                        playLoop("mini_scene/scratch_head")
                        return
                    }
                    addCallback { startActivity(this@SwingsActivity) }
                    return
                }
                val idleTask = IdleTask()
                idleTask.isInterruptible = true
                runScript(ScriptAction(idleTask))
                enqueueCommand(Done())
            }

            override fun doStart() {
                grandpaActor.enterGoingActivity()
            }
        }
    }

    inner class SwingBackTask : AnimTask() {
        init {
            setLoops(speed)
            setPriority(maxSwings)
            worldY = -1f
            setInterruptible(true)
        }

        override fun createScript(): Continuation = object : GrandmaScript("go") {
            override fun acceptsBaseAnim(baseAnim: String): Boolean = false

            override fun onEnterHook() {
                if (grandmaActor.isActivityActive(activityName) && this@SwingsActivity.grandpa.isActivityActive(activityName)) {
                    // While grandpa's pending activity is swings, grandma waits on idle/0;
                    // otherwise nothing is queued.
                    if (this@SwingsActivity.grandpa.goingActivity == activityName) {
                        playLoop("idle/0")
                        return
                    }
                    return
                }
                val idleTask = IdleTask()
                idleTask.isInterruptible = true
                runScript(ScriptAction(idleTask))
                enqueueCommand(Done())
            }

            override fun doStart() {
                grandmaActor.enterGoingActivity()
            }
        }
    }

    companion object {}

    // Plays an animation on the actor and the same or an overriding one on the swing rig.
    inner class SwingAnimTask(private val baseAnim: String) : AnimationRequest(baseAnim) {
        /**
         * Null makes the rig play baseAnim, and only thinkingA's non-mega finish sets it.
         */
        private var animOverride: String? = null

        fun setAnimOverride(animName: String?) { animOverride = animName }

        override fun onStart() {
            super.onStart()
            val spineObject = this@SwingsActivity.rig.spine
            // If finishAnim is finish2 with the override set to finish, the actor requests finish2
            // and the rig plays finish.
            spineObject.setAnimation(animOverride ?: baseAnim)
        }
    }
}
