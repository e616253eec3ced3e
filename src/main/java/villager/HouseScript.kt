package villager

import action.AnimationRequest
import actions.Delay
import sound.SoundPlayer
import village.arena.ScriptSpineActor

/**
 * Takes a villager into the house ([goIn]) through its [Behavior] (the actor's own, or [preset]), or
 * out of it with the actor's exit animation and the door's one ([exit] when given).
 */
class HouseScript(
    private val goIn: Boolean,
    private val preset: Behavior? = null,
    private val exit: Pair<String, String>? = null,
) : ScriptSpineActor(if (goIn) "home_in" else "home_out") {
    /** How the actor goes in: [runHomeIn] starts the animations and sets how long they take. */
    abstract class Behavior {
        lateinit var script: HouseScript

        /** Animations (actor, door) that win over the behaviour's own choice. */
        var presetAnimations: Pair<String, String>? = null

        private var duration = 1f

        fun setDuration(seconds: Float) {
            duration = seconds
        }

        fun duration(): Float = duration

        private var enabled = true

        /** A disabled behaviour plays no scene (the pig, grandma) with going in. */
        fun setEnabled(value: Boolean) {
            enabled = value
        }

        fun setTrackPair(animations: Pair<String, String>) {
            presetAnimations = animations
        }

        /** Whether a scene (the pig, grandma) may come with going in: enabled, and not in rain. */
        fun canPlayScene(): Boolean = enabled && !script.landscapeView.context.weather.rain

        abstract fun runHomeIn()
    }

    /** The plain way in: "home_in" with the door opening. */
    class DefaultBehavior : Behavior() {
        override fun runHomeIn() {
            val animations = presetAnimations ?: Pair("home_in", "open_home_in")
            script.animator.play(0, animations.first, false)
            script.village.house.startAnimation(animations.second, script.timeScale)
        }
    }

    val timeScale = 1f

    val soundPlayer = SoundPlayer

    var behavior: Behavior? = null
        private set

    private val human: HumanActor
        get() = actor as HumanActor

    override fun doStart() {
        super.doStart()
        if (goIn) {
            addCallback {
                val b = preset ?: human.createStateBehavior()
                b.script = this
                behavior = b
                b.runHomeIn()
                addNext(Delay((b.duration() * 1000f).toLong()))
            }
            addCallback { human.setVisible(false) }
        } else {
            val (animation, doorAnimation) = exit ?: human.getExitAnimations(0)
            addCallback {
                val door = village.house.door
                if (door != null) human.setWorldPositionXZ(door.getWorldPositionXZ())
                human.setVisible(true)
                village.house.startAnimation(doorAnimation, timeScale)
            }
            enqueueCommand(AnimationRequest(animation))
        }
    }
}
