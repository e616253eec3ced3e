/*
 * Shared base for dog scripts on a Spine actor, supplying blend delays between animation pairs,
 * extra animation names and inner actions that play an animation or a howl, set head permission or
 * ease depth. ZBlendAction and doTick share zBlendStart and zBlendTimeLeft: the action sets a
 * target depth and a one-second timer, and each tick runs the timer down while pulling the actor's
 * world Z toward that target.
 */
package village.dog

import action.Action
import math.FloatValue
import path.PathGraph
import timeline.AnimationObserver
import village.arena.Pose
import village.arena.ScriptSpineActor
import kotlin.math.exp

abstract class DogBase(id: String = "dog") : ScriptSpineActor(id) {

    companion object {
        /**
         * This is the rate of the exponential pull in doTick: each tick keeps exp(-3·dt) of the
         * remaining gap, so a 0.1 s tick keeps about 74% of it.
         */
        private const val ZBLEND_BASE_RESPONSIVENESS = 3f
    }

    /**
     * Seconds of depth easing left; doTick eases only while this is positive, and
     * ZBlendAction(false) sets it to zero.
     */
    private var zBlendTimeLeft = 0f
    /**
     * The depth that easing converges to, set by ZBlendAction.
     */
    private var zBlendStart = 0f
    private val blendValue = FloatValue(0f)

    fun getDog(): Dog {
        // The `as` cast throws ClassCastException if the actor is not a Dog.
        return getActor() as Dog
    }

    init {
        motionParams.setSpeed(2f)
    }

    open inner class DogAnimation(private val animationName: String) : Action() {

        private val label: String = "action"

        override val name: String get() = label

        override fun onTick(f: Float) {
            advanceTrack(0, f)
        }

        public override fun onStart() {
            // Only these two petting animations clear the animator's tracks before playing.
            if (animationName == "lie/petting_grandpa" || animationName == "lie/petting_grandma") {
                animator.clearTracks()
            }

            getActor().setVisible(true)
            animator.play(0, animationName, false)
        }
    }

    override fun collectAnimationNames(): Set<String> {
        // Adds eleven dog animation names to the inherited set; the set union drops any
        // duplicates.
        return super.collectAnimationNames() + setOf("idle/sniffing",
            "sit/old/scratching_behind_the_ear",
            "idle/barks",
            "idle/shakes_off",
            "pose_change/stand_to_sit",
            "pose_change/sit_to_lie",
            "idle/digs_active",
            "idle/digs",
            "sit/old/howls",
            "idle/be_friends",
            "pose_change/sit_to_stand")
    }

    override fun isPathAllowed(from: PathGraph.Node, to: PathGraph.Node): Boolean {
        // Refuses every path edge, whatever the two nodes are.
        return false
    }

    override fun doTick(deltaMs: Long) {
        super.doTick(deltaMs)

        // Converts milliseconds to seconds and caps the result at 0.1 s, so a 500 ms stall eases
        // only as much as a 0.1 s tick.
        val deltaTime = minOf(deltaMs * 0.001f, 0.1f)

        // Eases the actor's world Z toward zBlendStart while the blend time runs
        if (zBlendTimeLeft > 0f) {
            // On the last tick the timer can go slightly below zero, and the check above then
            // stops the easing.
            zBlendTimeLeft -= deltaTime
            // Example: with target 10, current Z 20 and dt 0.1, the new Z is 10 + 10·exp(-0.3) ≈
            // 17.41.
            getActor().setWorldZ(zBlendStart + (getActor().getWorldZ() - zBlendStart) * exp(-deltaTime * ZBLEND_BASE_RESPONSIVENESS))
        }
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        // The first matching row wins, so order matters: idle/seat to jump/default gets 0.5 before
        // the general idle/ row can give 0.3, and any current entrance_script/ animation gives 0
        // whatever comes next.
        return when {
            cur.startsWith("entrance_script/") -> 0.0F
            cur == "walk/stay" && next.startsWith("walk/turn") -> 0.3F
            cur == "walk/default" && next.startsWith("walk/turn") -> 0.05F
            cur == "run/default" && next == "run/turn" -> 0.1F
            cur.startsWith("idle/") && next == "walk/old/turn_walk_run_walk" -> 0.0f
            cur == "run/start" && next == "run/default" -> 0.2F
            cur == "run/default" && next == "run/end" -> 0.25F
            cur == "run/end" && next == "walk/stay" -> 0.25F
            cur == "run/default" && next == "walk/default" -> 0.25F
            cur == "walk/default" && next.startsWith("walk/stay") -> 0.3f
            cur == "walk/stay" && next.startsWith("walk/default") -> 0.60f
            cur == "idle/tracks/head_stick_up" && next == "walk/default" -> 0.1f
            cur == "jump/default_head_stick" && next == "idle/tracks/head_stick" -> 0.2f
            next == "jump/default_head_stick" -> 0.3f
            cur == "idle/seat" && next == "jump/default" -> 0.5F
            cur.startsWith("idle/") && next == "jump/default" -> 0.3F
            cur.startsWith("idle/") && next == "run/start" -> 0.3F
            cur.startsWith("idle/") && next == "walk/default" -> 0.7F
            cur == "jump/default" && next == "run/end" -> 0.2F
            next.startsWith("walk/tracks/") -> 0.35F
            next.startsWith("idle/tracks/head_stick") -> 0.0f
            next.startsWith("idle/tail_") || next.startsWith("idle/tracks/head_") -> 0.5f
            else -> super.getTransitionDelay(cur, next)
        }
    }

    public inner class HowlActivity(private val count: Int) : Action() {
        private val label: String = "howl"

        override val name: String get() = label

        override fun onTick(f: Float) {
            advanceTrack(0, f)
        }

        public override fun onStart() {
            getActor().setVisible(true)
            // A count of zero still howls once, while negative counts give no passes of the loop.
            val finalCount = if (count == 0) 1 else count
            // Zeroes the first three velocity components before howling.
            val params = motionParams.velocity()
            params.data()[0] = 0f
            params.data()[1] = 0f
            params.data()[2] = 0f
            // Each pass plays the sound, plays the howl on track 0 and emits a dog_bark event, all
            // within this one onStart call rather than spread over ticks.
            for (i in 0 until finalCount) {
                spineWrapper.playSound("village_dog_howl")
                animator.play(0, "sit/old/howls", false, true)
                animationTimeline.emitEvent(AnimationObserver.Event("dog_bark", this@DogBase))
            }
        }
    }

    /**
     * Starts ([enabled]) or stops easing the dog's depth to just in front of the script it is linked
     * with (a pair's partner), over a second.
     */
    inner class ZBlendAction(private val enabled: Boolean) : Action() {
        override fun onStart() {
            if (enabled) {
                // The target is the first linked script's actor Z plus 1, or the dog's own Z plus
                // 1 when there is none; for example, a partner at Z 5 gives a target of 6.
                zBlendStart = (linkedScripts.firstOrNull()?.actor?.getWorldZ() ?: getActor().getWorldZ()) + 1f
                zBlendTimeLeft = 1f
            } else {
                zBlendTimeLeft = 0f
            }
            // Finishes at once, because doTick carries out the easing itself.
            finish()
        }
    }

    /** Puts the dog in [pose] at once. */
    fun setPose(pose: Pose) {
        getDog().pose = pose
    }

    public inner class AllowHeadActivity(private val allowHead: Boolean) : Action() {
        /**
         * The label carries the flag, for example allowHead(true); onStart applies it and finishes
         * in the same call.
         */
        private val label: String = "allowHead($allowHead)"

        override val name: String get() = label

        public override fun onStart() {
            getDog().setHeadAllowed(allowHead)
            finish()
        }
    }

}
