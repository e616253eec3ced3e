/*
 * Runs a sunbathing scene that can start only in warm, sunny, dry weather. On enter it picks a
 * facing, queues the start clip and subscribes to rain. A lazily built SunbatheState sets its own
 * random facing and places the spot partway along one of three nav segments. chooseAnimation
 * cycles weighted back idles and rolls, keeping track of whether he lies on his stomach. After
 * rain or 120 seconds it rolls him back if needed and queues the end clip. All seven sunbathe
 * clips play at 0.75 time scale.
 */
package grandpa

import action.AnimationRequest
import village.arena.ScriptSpineActor
import events.EventBus
import geom.Vec2
import village.util.WeightedPicker
import village.arena.AnimTask
import village.arena.SpineScene
import kotlin.random.Random

class GrandpaSunbathe : GrandpaBase("grandpa_sunbathe"), EventBus.EventListener {
    override val character: SpineScene
        get() = lazyState.value
    private val animSpeed = 0.75f
    private val animations = arrayOf(
        "sunbathe/start",
        "sunbathe/end",
        "sunbathe/idle",
        "sunbathe/idle2",
        "sunbathe/idle_stomach",
        "sunbathe/rotation",
        "sunbathe/rotation2"
    )
    /**
     * The state is built on the first read of character, not at construction.
     */
    private val lazyState: Lazy<SunbatheState>
    private var raining = false

    init {
        this.lazyState = lazy { SunbatheState() }
    }

    private inner class SunbatheState : AnimTask() {
        init {
            val heading: Int
            if (Random.nextBoolean()) {
                heading = 1
            } else {
                heading = 2
            }
            this.setFacing(heading)
            // t falls in [0.4, 0.6), so the spot lies that fraction of the way along the chosen
            // segment.
            val t = 0.4f + 0.2f * Random.nextFloat()
            val offset: Vec2
            // With t = 0.5, case 1 puts him halfway from node 52 toward node 50. Case 0 offsets
            // from point 0 toward node 52, and case 2 shifts 60 to 90 units right of node 46.
            when (Random.nextInt(3)) {
                0 -> {
                    this.setPointId(0)
                    offset = this@GrandpaSunbathe.nav.node(52).position()
                        .minus(this@GrandpaSunbathe.nav.node(this.pointId()).position()).times(t)
                }

                1 -> {
                    this.setPointId(52)
                    offset =
                        this@GrandpaSunbathe.nav.node(50).position()
                            .minus(this@GrandpaSunbathe.nav.node(52).position()).times(t)
                }

                else -> {
                    this.setPointId(46)
                    offset = Vec2(t * 150f, 0f)
                }
            }
            this.setOffset(offset)
        }

        override fun getOwner(): ScriptSpineActor {
            return this@GrandpaSunbathe
        }


    }

    override fun canStart(): Boolean {
        return super.canStart() && landscapeView.context.weather.temperature >= 16f &&
            landscapeView.context.weather.sun && !landscapeView.context.weather.rain
    }

    override fun acceptsBaseAnim(baseAnim: String): Boolean {
        val noIdle = arrayOf("sunbathe/idle_stomach", "sunbathe/rotation", "sunbathe/rotation2")
        // The stomach and rolling clips do not accept a base idle animation.
        if (listOf(*noIdle).contains(baseAnim)) return false
        return super.acceptsBaseAnim(baseAnim)
    }

    override fun setupView() {
        getGrandpa().setLook(
            GrandpaBase.nakedLayers.random(Random)
        )
    }

    override fun chooseAnimation() {
        val noIdle: Array<String> = arrayOf("sunbathe/idle_stomach", "sunbathe/rotation")
        val currentAnims = spineActor.trackAnimations
        // Only idle_stomach or rotation on track 0 counts as lying on the stomach, and rotation2
        // rolls him back.
        val isBelly = listOf(*noIdle).contains(currentAnims[0])
        if (raining || this.elapsedSeconds > 120f) {
            // He rolls back over before the end clip when he is on his stomach.
            if (isBelly) this.enqueueCommand(AnimationRequest("sunbathe/rotation2"))
            this.enqueueCommand(AnimationRequest("sunbathe/end"))
            return
        }
        if (isBelly) {
            val defArray = arrayOf<Pair<Float, Int>>(
                Pair(3f, 0),
                Pair(1f, 1)
            )
            // Weight 3 against 1 favours staying on the stomach over rolling back with rotation2.
            if (WeightedPicker(defArray).pick() == 0) this.enqueueCommand(AnimationRequest("sunbathe/idle_stomach"))
            else this.enqueueCommand(AnimationRequest("sunbathe/rotation2"))
            return
        }
        // Weights 2, 2 and 1 favour the two back idles over rolling onto the stomach.
        val defArray = arrayOf<Pair<Float, Int>>(
            Pair(2f, 0),
            Pair(2f, 1),
            Pair(1f, 2)
        )
        when (WeightedPicker(defArray).pick()) {
            0 -> this.enqueueCommand(AnimationRequest("sunbathe/idle"))
            1 -> this.enqueueCommand(AnimationRequest("sunbathe/idle2"))
            else -> this.enqueueCommand(AnimationRequest("sunbathe/rotation"))
        }
    }

    /**
     * A linear scan returns 0.75 for any listed sunbathe clip, and other names defer to the base
     * class.
     */
    override fun getTimeScale(i: Int, name: String): Float {
        val anims = this.animations
        for (s in anims) {
            if (s == name) {
                return animSpeed
            }
        }
        return super.getTimeScale(i, name)
    }

    fun onRain(e: EventBus.Event) {
        // This only sets the flag; the ending is queued on the next chooseAnimation call.
        if (e.type == "rain") {
            raining = true
        }
    }

    override fun onExit() {
        eventBus().unsubscribe(this)
    }

    override fun onEvent(value: Any?) {
        onRain(value as EventBus.Event)
    }

    override fun onEnter() {
        // This choice of 1 or 2 is random and separate from the facing that SunbatheState chooses.
        this.actorDirection = if (Random.nextBoolean()) 1 else 2
        this.enqueueCommand(AnimationRequest("sunbathe/start"))
        eventBus().subscribe("rain", this)
    }

    override fun getOverrideAnim(walkAnim: String, flip: Boolean): String? {
        if (walkAnim == "sunbathe/end") {
            // When flipped, the end clip is replaced by rotation/0; without a flip, no override is
            // applied.
            return if (flip) "rotation/0" else null
        }
        return super.getOverrideAnim(walkAnim, flip)
    }

    companion object
}
