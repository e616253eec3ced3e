/*
 * Runs grandma's knitting on the bench as a script that keeps a knitting interaction between her
 * and the cat alive until it finishes or runs out of attempts. KnitSceneFactory builds the
 * AnimTask that launches the script and creates a fresh KnitScene each time. doStart must run
 * first, because it creates the lateinit knitInteraction that onEnterHook and doFinish read. Each
 * onEnterHook call either resumes the interaction or plays a default loop and counts an attempt.
 * Once the count passes maxAttempts, finishKnitting queues the closing animations and Done.
 */
package grandpa

import app.telletra.KnittingActivity
import app.scene.CatActor
import grandma.GrandmaScript
import kotlin.random.Random
import action.Done
import scripts.ScriptAction as SceneAction
import village.arena.AnimTask
import village.arena.AnimTask as BasicSpineScene
import village.arena.Person
import task.Continuation
import village.people.PersonSpeeds

class KnitScene : GrandmaScript("grandma_knit") {
    companion object {
    }

    /**
     * The AnimTask that launches this script: node 34, grandma's speed from PersonSpeeds converted
     * through Number to Float, offset 65, enabled from construction.
     */
    class KnitSceneFactory : AnimTask() {
        init {
            setNodeId(34)
            setSpeed((PersonSpeeds.all().getValue(Person.GRANDMA) as Number).toFloat())
            setOffset(65f)
            setEnabled(true)
        }

        override fun createScript(): Continuation = KnitScene()
    }

    /**
     * Counts only the entries that fall through to the default loop; entries that resume the
     * interaction return before it is incremented.
     */
    private var knitAttempts = 0
    private lateinit var knitInteraction: KnittingActivity
    private var maxAttempts = 10
    /**
     * Decided once per script instance with a 50% chance, and picks between the "fatality" and
     * "end" closing animations.
     */
    private var isToy = Random.nextDouble() < 0.5

    override fun acceptsBaseAnim(baseAnim: String): Boolean = true

    override fun onEnterHook() {
        // Once the interaction has reached FINISH, the resume branch is skipped and every entry
        // counts as an attempt.
        if (knitInteraction.state != KnittingActivity.KnittingState.FINISH) {
            val objAnim = knitInteraction.activityName
            if (!knitObject.isActivityActive(objAnim)) {
                knitObject.tryActivity(objAnim)
            }
            check(grandmaActor.activity == objAnim)

            // Knitting is in progress
            if (knitObject.activity == objAnim) {
                startActivity(knitInteraction)
                return
            }
        }

        queueAnimation("bench/knitting/default")

        // Pre-increment with a limit of 10: entries 1 to 10 only loop, and the 11th calls
        // finishKnitting.
        if (++knitAttempts > maxAttempts) {
            finishKnitting()
        }
    }

    private fun finishKnitting() {
        queueAnimation(if (isToy) "bench/knitting/fatality" else "bench/knitting/end")
        queueAnimation("bench/end")
        // The closing animations are queued before this new enabled AnimTask is run as a
        // SceneAction, and Done goes last.
        val a = BasicSpineScene().also { it.setEnabled(true) }
        runScript(SceneAction(a))
        enqueueCommand(Done())
    }

    override fun doFinish() {
        super.doFinish()

        // Stops the cat only if it is still on this interaction's activity, so an activity the cat
        // has since switched to is left running.
        if (knitObject.isActivityActive(knitInteraction.activityName)) {
            knitObject.stopActivity()
        }
    }

    /**
     * Fetched from villageScene on every access rather than stored.
     */
    private val knitObject: CatActor
        get() = villageScene.getCat()

    override fun doStart() {
        super.doStart()
        grandmaActor.clearAllTracks()

        // The intro animations play only when flag 1 is not set. Flags is then overwritten with 1,
        // so other bits are not preserved.
        if (!hasFlag(1)) {
            queueAnimation("bench/start")
            queueAnimation("bench/knitting/start")
        }
        flags = 1

        knitInteraction = KnittingActivity(grandmaActor, knitObject)
        villageScene.interactions.start(knitInteraction)
    }
}
