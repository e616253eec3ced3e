package actions

import action.Action
import village.arena.ScriptSpineActor

/**
 * A request that plays its own animations on a script's tracks ([enter]), follows them each tick
 * ([update]) and says when it is done ([complete]). A scene queues it as a command ([toAction]).
 */
abstract class AnimationRequest {
    /** The request's name in the script's log. */
    abstract val animName: String

    private var script: ScriptSpineActor? = null
    private var done = false

    /** Starts the request's animations. */
    abstract fun enter()

    /** Called each tick with the seconds passed. */
    open fun update(delta: Float) {
    }

    /** The request is done; the script moves on. */
    fun complete() {
        done = true
    }

    /** Completes the request once track [track] has played all its animations to their end. */
    fun stepTrack(track: Int, delta: Float) {
        val entry = script?.spineObject?.getState()?.getCurrent(track)
        if (entry == null || entry.isComplete()) complete()
    }

    /** The command that runs this request on [script]. */
    fun toAction(script: ScriptSpineActor): Action = object : Action() {
        override val name: String
            get() = animName

        override fun onStart() {
            this@AnimationRequest.script = script
            done = false
            this@AnimationRequest.enter()
            if (done) finish()
        }

        override fun onTick(dt: Float) {
            this@AnimationRequest.update(dt)
            if (done) finish()
        }
    }
}
