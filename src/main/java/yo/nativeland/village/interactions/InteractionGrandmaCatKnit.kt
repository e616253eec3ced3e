package yo.nativeland.village.interactions

import app.scene.CatActor2
import animal.CatPose
import kotlin.random.Random

/** Grandma knits on the bench and the cat joins her: the cat's side of it. */
class InteractionGrandmaCatKnit {
    /** The cat on the bench plays with grandma's clew, then settles. */
    inner class Activity : CatActor2() {
        override fun onStart() {
            requestPose(CatPose.SIT)
            repeat(Random.nextInt(2, 4)) { addAnimation("scene/knit/play") }
            addAnimation("scene/knit/end")
        }
    }
}
