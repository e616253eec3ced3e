/*
 * Runs a grandpa coffee break. On enter it either places him at node 34 next to the seat slot or
 * walks him there, sits him down, attaches a cup, subscribes to rain and posts a sticky event.
 * After that, chooseAnimation queues random bench clips until rain arrives or 180 seconds pass,
 * and then queues getting up and going home. A separate cup spine actor keeps a walk layer whose
 * alpha follows movement speed. onExit disposes that actor, detaches the cup, and removes the
 * subscription and the sticky event.
 */
package grandpa

import action.Action
import action.Idle
import village.action.MoveOffset
import action.PlayAction
import village.action.Stand
import action.Wait
import events.EventBus
import geom.Vec2
import rs.lib.mp.spine.SpineObject
import spine.actor.SpineLandscapeActor
import spine.actor.TrackConfig
import kotlin.math.max
import kotlin.math.min

class GrandpaCoffee : GrandpaBase("grandpa_coffee"), EventBus.EventListener {
    private var raining = false
    private var spine: SpineLandscapeActor? = null
    private val cupObject: SpineObject?
        get() = spine?.getSpine()
    private var cupVisible = false
    /**
     * chooseAnimation never picks index 0, because it draws only indices 1 to 3.
     */
    private val benchAnims = arrayOf(
        "bench/bench_sit",
        "coffee/idle",
        "coffee/idle2",
        "coffee/idle_sniff"
    )

    private fun configureSpine(it: SpineLandscapeActor) {
        cupObject?.setDefaultMix(0.5f)
        cupObject?.setAnimation(0, "idle", true)
        // The walk layer starts on track 1 at zero alpha so that updateCupAlpha can fade it in
        // with speed.
        cupObject?.setAnimation(1, "idle_walk", true)?.alpha = 0f
    }

    private fun isCoffeeAction(it: Action): Boolean {
        return it is AnimateAction
    }

    private fun setCupVisible(visible: Boolean) {
        // Returning on an unchanged value keeps the cup from being attached twice or detached when
        // it is absent.
        if (visible == cupVisible) {
            return
        }
        cupVisible = visible
        if (visible) {
            grandpaAnimator.attach(
                1,
                0,
                "cup_of_coffee",
                null,
                1f,
                1f,
                Vec2(10.0f, 0.0f),
                Vec2(0.0f),
                0f,
                0f
            )
        } else {
            grandpaAnimator.detach("cup_of_coffee")
        }
    }


    override fun canStart(): Boolean = weather.isFair()



    override fun chooseAnimation() {
        // Either condition ends the break: he gets up, pauses two units, stands, heads home and
        // then idles.
        if (raining || elapsedSeconds > 180f) {
            this.enqueueCommand(this.GetUpAction())
            this.enqueueCommand(Wait(2))
            this.enqueueCommand(Stand())
            this.enqueueCommand(homeAction())
            this.enqueueCommand(Idle())
            return
        }
        // nextInt(1, 4) yields 1, 2 or 3, so only the three coffee clips are chosen here.
        val randomBenchAnim = benchAnims[random.nextInt(1, 4)]
        this.enqueueCommand(this.AnimateAction(randomBenchAnim))
    }

    override fun onLoad() {
        super.onLoad()
        spine = createSpineActor("cup_of_coffee", "idle", 1f, this::configureSpine)
    }

    fun onRain(e: EventBus.Event) {
        if (e.type != "rain") return
        raining = true
        // Pending AnimateAction entries are dropped so that the run starts without playing the
        // queued coffee clips first.
        actionQueue.removeWhere(this::isCoffeeAction)
        this.enqueueCommand(PlayAction("run"))
    }

    override fun onEvent(value: Any?) {
        // The cast throws if the value is not an EventBus.Event.
        onRain(value as EventBus.Event)
    }

    override fun onExit() {
        spine?.dispose()
        grandpaAnimator.detach("cup_of_coffee")
        eventBus().unsubscribe(this)
        eventBus().removeSticky("grandpa_coffee")
        super.onExit()
    }

    override fun onEnter() {
        motionParams.setEnabled(false)
        reservedObjects().add(location().seat())
        spineActor.scale = 0.65f
        actorDirection = 1
        val pos = Vec2(location().layout().xFor(slot()), 65f)
        // If he is at node 1, he is placed at node 34 directly. Otherwise he stops, puts away a
        // held item when there is no attachment, and walks to node 34 with the slot offset.
        if (isAtPoint(1)) {
            placeAt(34, pos)
        } else {
            stopActor()
            if (condition.isHolding() && !grandpaAnimator.hasAttachment()) {
                enqueueCommand(GrandpaBase.PutAwayAction())
            }
            val moveTo = MoveOffset(34, MoveOffset.Mode.MOVE_OFFSET)
            moveTo.offset = pos
            enqueueCommand(moveTo)
        }
        enqueueCommand(this.SitAction())
        enqueueCommand(this.AnimateAction("coffee/idle_sniff"))
        // The cup is attached here, but the queued sniff AnimateAction hides it again when it
        // starts.
        setCupVisible(true)
        eventBus().subscribe("rain", this)
        eventBus().post(EventBus.Event("grandpa_coffee", this, sticky = true))
    }

    override fun updateCupAlpha(time: Long) {
        super.updateCupAlpha(time)
        // Speed divided by 1.5 and clamped to 0..1 becomes the walk layer alpha, so speed 0.75
        // gives 0.5, speed 3 gives 1 and standing still gives 0.
        cupObject?.state?.getCurrent(1)?.alpha = min(
            max(motionParams.velocity().length() / 1.5f, 0.0f),
            1.0f
        )
    }

    override fun getOverrideAnim(walkAnim: String, flip: Boolean): String? {
        if (walkAnim == "bench/bench_sit") {
            return if (flip) "rotation/0" else null
        }
        return super.getOverrideAnim(walkAnim, flip)
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        // A repeated sit waits 0.1 seconds, and entering sit or sniff from any other clip has no
        // delay.
        if (cur == next && cur == "bench/bench_sit") return 0.1f
        if (listOf("bench/bench_sit", "coffee/idle_sniff").contains(next)) return 0.0f
        return super.getTransitionDelay(cur, next)
    }

    /**
     * Plays the sit clip once on track 0 and advances that track on every tick.
     */
    inner class SitAction : Action() {
        private val animationName = "sit"

        override val name: String
            get() = this.animationName

        override fun onTick(dt: Float) {
            advanceTrack(0, dt)
            this@GrandpaCoffee.tick(dt)
        }

        override fun onStart() {
            this@GrandpaCoffee.getSpine().playAnimation(0, "bench/bench_sit", false)
        }
    }

    inner class AnimateAction(private val animationName: String) : Action() {
        override val name = "action($animationName)"

        override fun onTick(dt: Float) {
            advanceTrack(0, dt)
            this@GrandpaCoffee.tick(dt)
        }

        override fun onStart() {
            // Every coffee clip hides the cup, and only GetUpAction or onEnter shows it again.
            setCupVisible(false)
            this@GrandpaCoffee.getSpine().playAnimation(0, this.animationName, false)
        }

    }

    inner class GetUpAction : Action() {
        private val animationName = "getup"

        override val name: String
            get() = this.animationName

        override fun onTick(dt: Float) {
            advanceTrack(0, dt)
            this@GrandpaCoffee.tick(dt)
        }

        override fun onStart() {
            setCupVisible(true)
            // Shows the cup again and replays the sit clip through a TrackConfig instead of
            // playAnimation.
            this@GrandpaCoffee.getSpine().playTrack(0, TrackConfig("bench/bench_sit", false, false, true))
        }
    }

    companion object
}
