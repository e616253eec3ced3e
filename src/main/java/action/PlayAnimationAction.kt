package action

/** Plays one animation; looped, it goes on while the queue moves on. */
class PlayAnimationAction(animation: String) : AnimationRequest(animation)
