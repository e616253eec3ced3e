package grandpa

import action.AnimationRequest
import grandpastate.GrandpaState

/** Grandpa shows his mood: a joy animation when he is happy; nothing otherwise. */
class GrandpaMoodScript(private val grandpaState: GrandpaState) : GrandpaBase("grandpa_mood") {
    override fun doStart() {
        super.doStart()
        if (grandpaState.mood == 1) enqueueCommand(AnimationRequest(GrandpaActor.joyAnimations.random()))
    }
}
