/*
 * Idle cat actor. Each routine runs one of two activity scripts, chosen with equal weight, and
 * then advances with probability threshold. On start, an enabled cat that is standing runs
 * RestScript half the time. FishingCatActor disables this step before running the actor.
 */
package app.scene

import yo.nativeland.village.ActivityResult
import animal.CatPose
import secondactivity.SecondActivityScript
import firstactivity.FirstActivityScript
import util.ArrayUtil
import kotlin.random.Random

class CatIdleActor() : CatActor2() {

    private var threshold = 0.5f

    private var enabled = true

    fun setEnabled(activity: Boolean) {
        enabled = activity
    }

    /**
     * Every activity id is accepted.
     */
    override fun checkActivity(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }

    override fun runRoutine() {
        // Weighted pick between the two activities
        ArrayUtil.runWeighted(
            0.5f to { runScript(FirstActivityScript()) },
            0.5f to { runScript(SecondActivityScript()) }
        )
        // With threshold at 0.5, about half of the routines advance.
        if (Random.nextFloat() < this.threshold) {
            advance()
        }
    }

    override fun onStart() {
        // A disabled actor skips the start step entirely, and poses other than STAND do nothing
        // here.
        if (!enabled) {
            return
        }
        val pose = cat.getPose()
        if (pose == CatPose.STAND) {
            if (Random.nextFloat() < 0.5f) {
                runScript(RestScript())
                return
            }
            return
        }
        return
    }
}
