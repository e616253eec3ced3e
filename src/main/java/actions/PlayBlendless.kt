package actions

import action.AnimationRequest

/** Plays an animation without mixing from the one before. */
class PlayBlendless(animation: String, loop: Boolean = false, queue: Boolean = false) : AnimationRequest(animation, loop, queue) {
    init {
        setDelay(0f)
    }
}
