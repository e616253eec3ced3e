/*
 * Drives the stork nest's Spine animations. On entering, a request plays a random big idle while a
 * looping chicks idle runs on track 1, and track 1 is cleared when the request ends. A random
 * countdown then starts the stork cycle on track 2: fly in from the right, one or more
 * right-facing big idles, then fly out. After the fly-out a new delay restarts the countdown.
 * currentEntry holds the track-2 animation and is cleared only after the fly-out.
 */
package app.stork

import assets.Resources
import action.AnimationRequest
import util.ArrayUtil
import kotlin.random.Random
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.TrackConfig
import village.arena.ScriptSpineActor

class NestLifeScript() : ScriptSpineActor("StorkNestLife") {
    companion object {
        private val idleNestAnim = "idle_nest"
        private val flyInLeftAnim = "fly_in_left"
        private val flyOutLeftAnim = "fly_out_left"
        private val flyInRightAnim = "fly_in_right"
        private val flyOutRightAnim = "fly_out_right"
        private val feedAnim = "feed"
        private val foodIdleAnims = Resources.makeNumberedNames("food_idle_", 2, 1)
        private val idleBigAnims = Resources.makeNumberedNames("idle_big_", 4, 1)
        private val idleBigRightAnims = Resources.makeNumberedNames("idle_big_right_", 4, 1)
        private val idleChicksAnims = Resources.makeNumberedNames("idle_chicks_", 4, 1)
    }

    /**
     * The father animation runs through AnimationRequest with no delay. The chicks loop is started
     * beside it and stopped when the request ends.
     */
    private inner class ChicksTrackAnimation(animFather: String, animChicks: String): AnimationRequest(animFather) {
        private var chicksEntry: SpineTrackEntry? = null
        private val chicksAnim: String = animChicks
        init {
            setDelay(0f)
        }

        override fun onBegin() {
            chicksEntry = script.animator.play(1, TrackConfig(chicksAnim, true))
            super.onBegin()
        }

        override fun onEnd() {
            super.onEnd()
            this@NestLifeScript.spineActor.spine.state.clearTrack(1)
        }
    }

    init {
        motionParams.setEnabled(false)
    }

    private var timeLeft = 0L
    private var currentEntry: SpineTrackEntry? = null

    override fun onEnterHook() {
        enqueueCommand(ChicksTrackAnimation(ArrayUtil.randomItem(idleBigAnims), ArrayUtil.randomItem(idleChicksAnims)))
    }

    override fun resetTimer() {
        timeLeft = randomDelay()
    }

    /**
     * The countdown runs only while timeLeft is positive. When it reaches zero, the fly-in
     * starts and timeLeft stays at 0 until the fly-out sets a new delay.
     */
    override fun updateTimer(dt: Long) {
        if (timeLeft > 0) {
            timeLeft -= dt
            if (timeLeft <= 0) {
                startFlyInRight()
                timeLeft = 0L
            }
        }
    }

    /**
     * The delay is 0 to under 10000 ms. For example, nextFloat 0.25 gives 2500.
     * A 0 is raised to 1 ms, since the countdown runs only while timeLeft is positive.
     */
    private fun randomDelay() = (Random.nextFloat() * 10 * 1000L).toLong()
        .coerceAtLeast(1L)

    private fun startFlyInRight() {
        // Fails if a track-2 animation is still recorded; onFlyOutRightDone is the only place that
        // clears it.
        check(currentEntry == null)
        playAnimation(flyInRightAnim) { onFlyInRightDone() }
    }

    private fun onFlyInRightDone() {
        playIdleBig()
    }

    private fun playIdleBig() {
        playAnimation(ArrayUtil.randomItem(idleBigRightAnims)) { chooseIdleOrLeave() }
    }

    private fun chooseIdleOrLeave() {
        val r = Random.nextFloat()
        // Each round repeats the idle with even odds. For example, r = 0.3 repeats and r = 0.7
        // flies out, so on average two idles play before the stork leaves.
        if (r < 0.5f) playIdleBig() else playAnimation(flyOutRightAnim) { onFlyOutRightDone() }
    }

    private fun onFlyOutRightDone() {
        currentEntry = null
        timeLeft = randomDelay()
    }

    private fun playAnimation(name: String, onDone: () -> Unit) {
        // The animation does not loop, so COMPLETE marks its end. checkNotNull throws if the
        // animator returns no entry.
        val entry = checkNotNull(animator.play(2, TrackConfig(name, false)))
        currentEntry = entry
        entry.setListener { state, type, trackEntry, eventName ->
            onTrackEvent(onDone, state, type, trackEntry, eventName)
        }
    }

    private fun onTrackEvent(onDone: () -> Unit, state: SpineAnimationState, type: Int, entry: SpineTrackEntry, name: String) {
        // Only COMPLETE advances the sequence; other event types are ignored.
        if (type == SpineTrackEntry.COMPLETE) {
            onDone()
        }
    }
}
