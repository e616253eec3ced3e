package village.arena

import spine.actor.SpineLandscapeActor

/** The actor a motion script moves, as that script sees it. */
class ActorAdapter(val actor: SpineLandscapeActor)
