package grandpa

import app.telletra.KnittingActivity
import app.scene.CatActor
import grandma.GrandmaScript
import kotlin.random.Random
import village.action.Done
import village.actor.SceneAction
import village.arena.AnimTask
import village.arena.BasicSpineScene
import village.arena.Person
import village.flow.Continuation
import village.people.PersonSpeeds

/**
 * Grandma knits on the bench while the cat joins the knitting activity, then finishes after enough
 * default loops.
 */
class KnitScene : GrandmaScript("grandma_knit") {
    companion object {
    }

    class KnitSceneFactory : AnimTask() {
        init {
            setNodeId(34)
            // Moves at the grandma's standard speed.
            setSpeed((PersonSpeeds.all().getValue(Person.GRANDMA) as Number).toFloat())
            setOffset(65f)
            setEnabled(true)
        }

        override fun getScene(): Continuation = KnitScene()
    }

    private var knitAttempts = 0
    /**
     * Set in queueActions. buildActions and onDispose read it, so calling either earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var knitInteraction: KnittingActivity
    private var maxAttempts = 10
    private var isToy = Random.nextDouble() < 0.5

    override fun isAnimationBlocked(baseAnim: String): Boolean = false

    override fun buildActions() {
        if (knitInteraction.state != KnittingActivity.KnittingState.FINISH) {
            val objAnim = knitInteraction.activityName
            if (!knitObject.isDoing(objAnim)) {
                knitObject.startActivity(objAnim)
            }
            // Throws IllegalStateException if the grandma's activity differs from the cat's.
            check(grandmaActor.activity == objAnim)

            // Knitting is in progress
            if (knitObject.activity == objAnim) {
                // While the cat is engaged, the step is spent in the interaction and no attempt is
                // counted.
                joinInteraction(knitInteraction)
                return
            }
        }

        queueAnimation("bench/knitting/default")

        // Pre-increment. With maxAttempts 10, finishing starts on the 11th default loop.
        if (++knitAttempts > maxAttempts) {
            finishKnitting()
        }
    }

    private fun finishKnitting() {
        // Fixed per scene, with equal odds.
        queueAnimation(if (isToy) "bench/knitting/fatality" else "bench/knitting/end")
        queueAnimation("bench/end")
        val a = BasicSpineScene().also { it.setEnabled(true) }
        runAction(SceneAction(a))
        enqueueCommand(Done())
    }

    override fun onDispose() {
        val m = knitObject

        // Stops the cat only if it is still running this knitting activity.
        if (m.isDoing(knitInteraction.activityName)) {
            knitObject.stopActivity()
        }
    }

    private val knitObject: CatActor
        get() = villageScene.cat

    override fun queueActions() {
        grandmaActor.reset()
        setFlag(1)

        if (!hasFlag(1)) {
            queueAnimation("bench/start")
            queueAnimation("bench/knitting/start")
        }

        knitInteraction = KnittingActivity(grandmaActor, knitObject)
        grandmaActor.startInteraction(knitInteraction)
    }
}
