package village

/** The actor idles in place: the animation it plays now, again and again while looping. */
class IdleSpineScene : ScriptActor("idle") {
    override fun onEnterHook() {
        addPlayAnimation(spineActor.trackAnimations[0], loop = looping)
    }
}
