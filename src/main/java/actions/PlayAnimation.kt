package actions

import action.AnimationRequest

/**
 * Plays [animation] once, to its end; [queue]: after the animation playing now, as a track's next
 * entry, rather than mixed in at once.
 */
class PlayAnimation(animation: String, queue: Boolean = false) : AnimationRequest(animation, false, queue)
