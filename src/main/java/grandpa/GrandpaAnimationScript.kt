package grandpa

import action.AnimationRequest

/** Grandpa plays [animation] once where he stands. */
class GrandpaAnimationScript(private val animation: String) : GrandpaBase("grandpa_animation") {
    override fun doStart() {
        super.doStart()
        getDisplay().setVisible(true)
        enqueueCommand(AnimationRequest(animation))
    }
}
