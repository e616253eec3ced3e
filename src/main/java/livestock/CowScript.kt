package livestock

import action.AnimationRequest
import village.arena.ScriptSpineActor

/**
 * A script of the cow's. [onStart] runs as it starts and [onTick] each time its queue has run empty
 * while no pair thinks for it; without an override the script has done its work and finishes.
 */
abstract class CowScript(id: String = "cow") : ScriptSpineActor(id) {
    val cow: CowActor
        get() = actor as CowActor

    /** One of the cow's clips, played on track 0 to its end. */
    inner class Animation(name: String) : AnimationRequest(name)

    /** Sets the clip the cow walks with from now on. */
    fun setWalkAnimation(name: String) {
        cow.walkAnimation = name
    }

    protected open fun onStart() {
    }

    protected open fun onTick() {
        onRunFinished()
    }

    override fun doStart() {
        super.doStart()
        onStart()
    }

    override fun onEnterHook() {
        if (generateSequence<ScriptSpineActor>(this) { it.parent as? ScriptSpineActor }.any { it.ai != null }) {
            super.onEnterHook()
        } else {
            onTick()
        }
    }
}
