package livestock

import action.AnimationRequest
import village.arena.ScriptSpineActor

/** A script of the cow's. */
abstract class CowScript(id: String = "cow") : ScriptSpineActor(id) {
    val cow: CowActor
        get() = actor as CowActor

    /** One of the cow's clips, played on track 0 to its end. */
    inner class Animation(name: String) : AnimationRequest(name)

    /** Sets the clip the cow walks with from now on. */
    fun setWalkAnimation(name: String) {
        cow.walkAnimation = name
    }
}
