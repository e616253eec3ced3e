package yo.nativeland.village.interactions

import actions.MoveTo
import animal.CatPose
import app.scene.CatScript
import app.telletra.KnittingActivity
import geom.Vec2

/** Grandma knits on the bench and the cat may join her: the cat's side of it. */
class InteractionGrandmaCatKnit(val knitting: KnittingActivity) {
    /**
     * The cat comes to sit beside grandma on the bench and takes up the knitting; the knitting pair
     * then plays it (see KnittingActivity.thinkingB). Until the pair takes it, the cat sits and waits.
     */
    inner class Activity : CatScript() {
        override fun doStart() {
            super.doStart()
            val cat = spineActor
            if (cat.goingActivity != null) cat.enterGoingActivity()
            val grandma = villageScene.grandma
            enqueueCommand(MoveTo(Vec2(grandma.worldX + 90f, grandma.worldZ)))
            requestPose(CatPose.SIT)
            advance()
        }

        override fun runRoutine() {
            addWait(500L)
        }
    }
}
