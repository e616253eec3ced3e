package app.scene

import animal.CatPose
import util.ArrayUtil

/** The cat sits where it is and plays its sitting idles. */
class SitScript : CatActor2() {
    override fun onStart() {
        requestPose(CatPose.SIT)
    }

    override fun runRoutine() {
        addAnimation(ArrayUtil.randomElement(CatActor.getSitAnimations()) ?: "sit/idle_1")
        addWait(1000L)
    }
}
