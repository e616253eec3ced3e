package village.arena

/** An actor's own scene with no spot of its own: she stays where she is, taken by nothing else. */
class DefaultSpineScene : SpineScene()
