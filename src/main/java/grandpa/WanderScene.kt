/*
 * Runs a wandering grandpa. sitDown picks one of two sets of scene points, walks to one of them or
 * sets up the actor, and subscribes to rain events. Each onEnterHook then queues a wait over those
 * points, followed by two to four random mini-scene animations, with an occasional sweat when it
 * rains. Once more than 90 seconds have elapsed, it queues the closing stand, joy and idle steps
 * instead. A rain event cancels the queue unless the current action is a GrandpaActor or Idle, and
 * onTick keeps a rain-based time scale that getTimeScale applies to mini-scene animations only.
 */
package grandpa

import action.AnimationRequest
import action.Idle
import village.action.Stand
import action.Wait
import events.EventBus
import kotlin.random.Random

class WanderScene : GrandpaBase("grandpa_wander"), EventBus.EventListener {

    /**
     * Assigned only in sitDown, but read by onEnterHook, so sitDown must run first or the lateinit
     * read throws.
     */
    private lateinit var points: Array<Int>
    /**
     * Seeded with 2, so each new instance draws the same sequence of mini-scene indices.
     */
    private val randomizer = Random(2)
    private var rainFactor = 1.0f
    private val miniSceneAnims: Array<String> = arrayOf(
        "mini_scene/forgot_something",
        "mini_scene/it_seemed",
        "mini_scene/look_in_the_sky",
        "mini_scene/scratch_beard",
        "mini_scene/scratch_head",
        "mini_scene/pluck_a_flower",
        "mini_scene/thinkig_like_steve",
        "mini_scene/sweat",
    )

    override fun onEnterHook() {
        if (this.elapsedSeconds > 90f) {
            enqueueCommand(Wait(2))
            enqueueCommand(Stand())
            enqueueCommand(getJoyAnimations())
            enqueueCommand(Idle())
            return
        }
        enqueueCommand(Wait(points))
        if (weather.isRaining() && random.nextFloat() > 0.7f) {
            enqueueCommand(AnimationRequest("mini_scene/sweat"))
        }
        // nextInt(2, 5) excludes 5, so two to four animations are queued.
        val actionCount = random.nextInt(2, 5)
        for (i in 0 until actionCount) {
            // nextInt(7) gives indices 0 to 6, which leaves the sweat entry to the rain checks
            // around this loop.
            val anim = miniSceneAnims[randomizer.nextInt(7)]
            enqueueCommand(AnimationRequest(anim))
        }
        if (weather.isRaining() && random.nextFloat() > 0.7f) {
            enqueueCommand(AnimationRequest("mini_scene/sweat"))
        }
    }

    override fun getTimeScale(trackIndex: Int, animationName: String): Float {
        return if (miniSceneAnims.contains(animationName)) rainFactor else super.getTimeScale(
            trackIndex,
            animationName
        )
    }

    fun handleRainEvent(event: EventBus.Event) {
        if (event.type == "rain") {
            val ignoredStates = listOf(
                GrandpaScene.GrandpaActor::class,
                Idle::class
            )
            // A running GrandpaActor or Idle is left alone; any other action is cancelled and
            // replaced by the show, wait, hide and closing steps.
            if (!ignoredStates.contains(actionQueue.currentType())) {
                actionQueue.cancelAll()
                enqueueCommand(GrandpaBase.ShowEvent())
                enqueueCommand(Wait(2))
                enqueueCommand(GrandpaBase.HideEvent())
                enqueueCommand(Stand())
                enqueueCommand(getJoyAnimations())
                enqueueCommand(Idle())
            }
        }
    }

    override fun onPrepareScript() {
        super.onPrepareScript()
        startRandomMiniScene()
    }

    override fun resetState() {
        super.resetState()
        eventBus().unsubscribe(this)
    }

    override fun onEvent(o: Any?) = handleRainEvent(o as EventBus.Event)

    override fun sitDown() {
        spineActor.walkScale = 0.65f
        val scenePoints = if (this.random.nextBoolean()) {
            arrayOf(8, 9, 34, 2, 3, 18)
        } else {
            arrayOf(1, 23, 0, 5)
        }
        this.points = scenePoints
        if (this.hasFlag(1)) {
            walkToScene(scenePoints.random())
        } else {
            setupActor()
            if (weather.canRain() && !this.cat.isBusy()) {
                enqueueCommand(GrandpaBase.IdleEvent())
            }
        }
        super.sitDown()
        eventBus().subscribe("rain", this)
    }

    override fun onTick(deltaMs: Long) {
        // An intensity of 0 gives 0.7 and an intensity of 1 gives about 0.5, so heavier rain
        // lowers the time scale of the mini-scene animations.
        this.rainFactor = -0.19999999f * this.weather.getRainIntensity() + 0.7f
        super.onTick(deltaMs)
    }

    /**
     * A mini-scene name with reduced set maps to rotation/0; every other case goes to the base
     * class.
     */
    override fun getWalkAnimation(walkAnim: String, reduced: Boolean): String? {
        return if (miniSceneAnims.contains(walkAnim) && reduced) {
            "rotation/0"
        } else {
            super.getWalkAnimation(walkAnim, reduced)
        }
    }
}
