/*
 * Base for grandpa's scripted actors. It holds the queued actions he can play, such as turning,
 * stretching, opening and closing the umbrella, joy, and putting away. It also tunes the animation
 * rules that ActorHelper asks about: which base animations are accepted, which transitions are
 * used and how long they wait. Most actions play an animation on track 0 and advance it on each
 * tick. The umbrella actions share the umbrellaOpened flag with showUmbrella and hideUmbrella,
 * which attach and remove the umbrella animation. doFinish hides the door layer and removes the
 * umbrella if it is still open, so it does not stay attached after the script ends.
 */
package grandpa

import actorscript.ActorHelper
import door.DoorLayer
import grandma.Grandma
import grandpastate.GrandpaConstants
import grandpastate.GrandpaState
import spine.actor.SpineLandscapeActor
import action.Action
import sound.SoundPlayer

/**
 * The id goes straight to ActorHelper. The init block switches off inertia and sets the motion
 * speed to 0.6 before any action runs.
 */
abstract class GrandpaBase(id: String) : ActorHelper(id) {
    /** Turns grandpa to [direction] (1 left, 2 right) when the queue reaches it. */
    inner class SetDirection(private val direction: Int) : Action() {
        override val name: String get() = "setDirection($direction)"

        override fun onStart() {
            spineActor.direction = direction
            // Finishes in the same call that starts it, so the turn takes no ticks in the queue.
            finish()
        }
    }

    /** Whether the chicken's skeleton is in the village and loaded. */
    val isChickenReady: Boolean get() = (spineActor as GrandpaActor).isChickenReady

    inner class StretchAction : Action() {
        private val stateName = "stretch"

        override val name: String get() {
            return stateName
        }

        override fun onTick(deltaTime: Float) {
            advanceTrack(0, deltaTime)
        }

        override fun onStart() {
            getDisplay().setVisible(true)
            // Played without looping on track 0. onTick then advances that track by each frame's
            // delta.
            this@GrandpaBase.animator.play(0, "stretch", false)
        }
    }

    inner class UmbrellaOpenAction : Action() {
        private val stateName = "umbrellaOpen"

        override val name: String get() {
            return stateName
        }

        override fun onTick(deltaTime: Float) {
            // showUmbrella is the callback given to fireOnce on track 0. It sets umbrellaOpened,
            // which UmbrellaCloseAction and doFinish both check.
            fireOnce(0, deltaTime) { showUmbrella() }
        }

        override fun onStart() {
            getDisplay().setVisible(true)
            this@GrandpaBase.animator.play(0, "umbrella/start_left", false)
        }
    }

    inner class UmbrellaCloseAction : Action() {
        private val stateName = "umbrellaClose"

        override val name: String get() {
            return stateName
        }

        override fun onTick(deltaTime: Float) {
            advanceTrack(0, deltaTime)
        }

        override fun onStart() {
            getDisplay().setVisible(true)
            // Guarded because hideUmbrella fails its check when the umbrella is not open.
            if (umbrellaOpened) {
                hideUmbrella()
            }
            this@GrandpaBase.animator.play(0, "umbrella/end_left", false)
        }
    }

    /** Grandpa opens his umbrella against the rain. */
    class ShowEvent : Action() {
        /**
         * These event classes are nested, not inner, so they reach the animator through the
         * action's script rather than through an enclosing grandpa.
         */
        override fun onStart() {
            script.animator.play(0, "umbrella/start_left", false)
        }

        override fun onTick(dt: Float) {
            advanceTrack(0, dt)
        }
    }

    /** Grandpa closes his umbrella. */
    class HideEvent : Action() {
        override fun onStart() {
            script.animator.play(0, "umbrella/end_left", false)
        }

        override fun onTick(dt: Float) {
            advanceTrack(0, dt)
        }
    }

    /** Grandpa stands a moment, looking at the sky. */
    class IdleEvent : Action() {
        override fun onStart() {
            script.animator.play(0, "mini_scene/look_in_the_sky", false)
        }

        override fun onTick(dt: Float) {
            advanceTrack(0, dt)
        }
    }

    /** Queues one of his mini-scenes, picked at random. */
    protected fun startRandomMiniScene() {
        // Picks again on every call, so repeated calls can queue different mini-scenes.
        enqueueCommand(action.AnimationRequest(GrandpaConstants.miniScenes.random()))
    }

    /** A joy animation, and the scene is over. */
    fun getJoyAnimations(): Action = JoyAction()

    private class JoyAction : Action() {
        override fun onStart() {
            script.animator.play(0, GrandpaActor.joyAnimations.random(), false)
        }

        override fun onTick(dt: Float) {
            val entry = script.spineObject.getState().getCurrent(0)
            // An empty track 0 counts as done, so the action and its script still end if no joy
            // animation is playing.
            if (entry == null || entry.isComplete()) {
                finish()
                script.finish()
            }
        }
    }

    /** Grandpa puts away what he holds. */
    class PutAwayAction : Action() {
        override fun onStart() {
            (script as GrandpaBase).condition.heldItem = null
            finish()
        }
    }

    /**
     * True only between showUmbrella and hideUmbrella. The close action and doFinish read it to
     * decide whether the umbrella must be removed.
     */
    private var umbrellaOpened = false

    init {
        getMotionParams().setInertiaMode(SpineLandscapeActor.InertiaMode.NO_INERTIA)
        motionParams.setSpeed(0.6f)
    }

    override fun acceptsBaseAnim(baseAnim: String): Boolean {
        // Any base animation whose name contains "home" anywhere is refused before the parent
        // class is asked.
        if (baseAnim.contains("home")) {
            return false
        }
        return super.acceptsBaseAnim(baseAnim)
    }

    override fun transitionAnimations(cur: String, next: String): Array<String>? {
        // After leaving the water or after a pose, only a move to "walk/0" gets a transition. For
        // example, a pose followed by "walk/0" gives ["walk/start"], while a pose followed by
        // "run/run" gives null without asking the parent class.
        if (cur == "swimming/get_out_of_water") {
            return if (next == "walk/0") arrayOf("walk/start") else null
        }
        if (cur in GrandpaConstants.poseAnimations) {
            return if (next == "walk/0") arrayOf("walk/start") else null
        }
        return super.transitionAnimations(cur, next)
    }

    fun getGrandpa(): Grandpa {
        return getDisplay() as Grandpa
    }

    protected val grandpaAnimator: GrandpaState
        get() = getGrandpa().grandpaState

    protected val doorLayer: DoorLayer
        get() = getVillageScene().getDoorLayer()

    private fun getGrandma(): Grandma {
        return getVillageScene().grandma
    }

    private fun showUmbrella() {
        umbrellaOpened = true
        // The flag is set first, so a later close or finish knows the umbrella has to be removed.
        getSpine().setTrackAnimation(0, 0, "umbrella", null, 0f, 0.93f)
    }

    /** Plays the scene's sounds. */
    val soundPlayer = SoundPlayer

    /**
     * The soundPlayer property already produces a JVM getter named getSoundPlayer. This function
     * would clash with it, so JvmName gives it a different JVM name.
     */
    @JvmName("soundPlayerOf")
    fun getSoundPlayer(): SoundPlayer = soundPlayer

    /** Grandpa, come to the scene, plays one of his mini-scenes (scratches his head, looks at the sky...). */
    inner class ArrivalState : action.AnimationRequest(GrandpaConstants.miniScenes.random())

    protected fun playUmbrellaAnimation() {
        playAttachment("umbrella", "animation", 1f)
    }

    private fun hideUmbrella() {
        // check throws IllegalStateException when the umbrella is not open. Every caller shown
        // tests umbrellaOpened first.
        check(umbrellaOpened)
        getSpine().removeAnimation("umbrella")
        umbrellaOpened = false
    }

    override fun collectAnimationNames(): Set<String> {
        val additionalAnims = setOf("run/run", "umbrella/start_left", "umbrella/end_left", "joy/joy_jump", "stretch")
        // Set union, so a name that appears in more than one source is listed only once.
        return super.collectAnimationNames() + GrandpaConstants.poseAnimations + additionalAnims
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        // Closing the umbrella starts with no transition delay, whatever animation is playing.
        if (next == "umbrella/end_left") {
            return 0f
        }
        return super.getTransitionDelay(cur, next)
    }

    override fun onPrepareScript() {
        super.onPrepareScript()
        // Both callbacks are replaced with lambdas that ignore their argument, so events from the
        // door layer and from grandma do nothing while this script runs.
        doorLayer.setCallback { _ -> }
        getGrandma().setCallback { _ -> }
    }

    override fun doFinish() {
        super.doFinish()
        // Runs after the parent's finish. The door layer is hidden every time, and the umbrella
        // only if it is open.
        doorLayer.setVisible(false)
        if (umbrellaOpened) {
            hideUmbrella()
        }
    }

    companion object {
        /**
         * tintedSlots returns this same array rather than a copy, so a write through either one
         * changes both.
         */
        val headLayers = arrayOf(
            "head_3_2",
            "head_face",
            "head_face_back",
            "head_profil",
            "man_0006_ear",
            "man_0006_face",
            "man_0007_hare",
            "man_0008_head_shadow",
            "man_0009_head_back"
        )

        /** The slots that grandpa's tools tint with the light of their animation. */
        fun tintedSlots(): Array<String> = headLayers

        /**
         * grandpaSkins returns this same array on every read, not a copy.
         */
        val nakedLayers = arrayOf(
            "naked_flowers",
            "naked_gray",
            "naked_strip"
        )

        /** His skins for the water. */
        val grandpaSkins: Array<String>
            get() = nakedLayers
    }
}
