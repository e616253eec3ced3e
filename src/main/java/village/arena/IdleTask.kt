package village.arena

/** A scene with no spot of its own: the actor idles where it stands until a scene of more weight comes. */
class IdleTask : SpineScene() {
    /** An interruptible idle gives way to any other scene. */
    var isInterruptible = false
}
