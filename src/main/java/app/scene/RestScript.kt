package app.scene

import animal.CatPose
import util.ArrayUtil
import kotlin.random.Random

/** The cat lies down for a rest, plays two to four rest idles and gets up again. */
class RestScript : CatActor2() {
    override fun onStart() {
        requestPose(CatPose.LIE)
        repeat(Random.nextInt(2, 5)) {
            addAnimation(ArrayUtil.randomElement(CatActor.restAnimations) ?: "lie/rest/idle_1")
        }
        requestPose(CatPose.STAND)
    }
}
