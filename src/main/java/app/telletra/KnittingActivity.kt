/*
 * Drives a two-actor knitting scene in which grandma's script and the cat's script each pick their
 * next animation from one shared state. thinkingA handles grandma and thinkingB the cat: each
 * advances the turn, enqueues Reset, and then plays the loop, plays a clip or calls extractAi,
 * depending on state. onEvenTurn sets that state, so both think methods read whatever it last
 * chose. KnittingTask is the cat's bench task, and its script either joins the running activity or
 * walks the cat away, while onStart seats the cat and defers entering its pending activity.
 */
package app.telletra

import spine.actor.SpineLandscapeActor as SpineActor
import app.scene.CatActor
import app.scene.CatScript
import actions.MoveTo
import action.Reset
import geom.Vec2
import grandma.Grandma
import grandma.GrandmaScript
import kotlin.random.Random
import location.Location
import util.DirectionHelper
import persons.PersonOffsets
import places.LocationTask
import animal.CatPose as Pose
import util.ArrayUtil
import village.arena.Person
import village.arena.ScriptSpineActor

// Grandma knits on the bench while the cat sits beside her and now and then plays with the clew.
class KnittingActivity(
    private val grandma: Grandma,
    cat: CatActor
) : TelleTraBase(grandma, cat) {

    /**
     * LOOP is the continuous knitting loop, FINISH makes both actors call extractAi, and the two
     * PLAY values each select a one-shot clip.
     */
    enum class KnittingState { LOOP, FINISH, PLAY_HARD, PLAY_EASY }

    val activityName = "activity_knit"
    /**
     * Readable from outside but set only inside this class; both think methods and the cat
     * script's entry check read it.
     */
    var state = KnittingState.LOOP
        private set
    /**
     * onEvenTurn finishes only once round is greater than this, so with 10 the first finishing
     * round is 11.
     */
    private val maxLoops = 10

    // Animation folder used by the given actor for this activity.
    private fun pathPrefixOf(actor: SpineActor): String =
        mapOf("grandma" to "cat/knitting", "cat" to "grandma/knitting").getValue(actor.requireName())

    override fun thinkingA(spineActor: ScriptSpineActor) {
        // require throws IllegalArgumentException unless this is a GrandmaScript, and it
        // smart-casts spineActor for the calls below.
        require(spineActor is GrandmaScript)
        // getValue throws NoSuchElementException for any name except grandma or cat.
        val pathPrefix = pathPrefixOf(spineActor.spineActor)
        advanceTurn(turn + 1)
        spineActor.enqueueCommand(Reset())
        when (state) {
            KnittingState.FINISH -> spineActor.extractAi()
            // Grandma's loop uses a fixed bench path and not pathPrefix, unlike the cat's loop in
            // thinkingB.
            KnittingState.LOOP -> spineActor.playLoop("bench/knitting/default")
            KnittingState.PLAY_EASY -> spineActor.playAnimation("$pathPrefix/play_easy")
            KnittingState.PLAY_HARD -> spineActor.playAnimation("$pathPrefix/clew_playing")
        }
    }

    override fun thinkingB(spineActor: ScriptSpineActor) {
        require(spineActor is CatScript)
        val pathPrefix = pathPrefixOf(spineActor.spineActor)
        advanceTurn(turn + 1)
        spineActor.enqueueCommand(Reset())
        when (state) {
            KnittingState.FINISH -> spineActor.extractAi()
            // The cat's loop is the same default clip that the bench task's joining script plays.
            KnittingState.LOOP -> spineActor.playLoop("$pathPrefix/default")
            KnittingState.PLAY_EASY -> spineActor.playAnimation("$pathPrefix/play_easy")
            KnittingState.PLAY_HARD -> spineActor.playAnimation("$pathPrefix/clew_playing")
        }
    }

    // After maxLoops rounds the activity finishes; otherwise loop, sometimes interrupted by play.
    override fun onEvenTurn() {
        // With maxLoops 10, round 11 sets FINISH and returns before the random roll, so nothing
        // replaces the finish.
        if (round > maxLoops) { state = KnittingState.FINISH; return }
        state = KnittingState.LOOP
        // On about 30 percent of non-finishing turns, ArrayUtil.randomItem replaces LOOP with one
        // of the two play states.
        if (Random.nextFloat() < 0.3f) state = ArrayUtil.randomItem(arrayOf(KnittingState.PLAY_HARD, KnittingState.PLAY_EASY))
    }

    inner class KnittingTask : LocationTask(Location.Terrain.BENCH) {
        init {
            setPriority(34)
            // The x of BENCH_CAT_OFFSET is -110, so a stored grandma offset of 500 gives the cat
            // 390.
            worldX = PersonOffsets.offsets.getValue(Person.GRANDMA) + BENCH_CAT_OFFSET.data()[0]
            // BENCH_CAT_OFFSET has a y of 0, so worldY comes out at 65.
            worldY = BENCH_CAT_OFFSET.data()[1] + 65f
            setLoops(2)
            setInterruptible(true)
            isCancelable = true
        }

        override fun createScript(): CatScript = object : CatScript() {
            override fun onEnterHook() {
                val pathPrefix = pathPrefixOf(cat)
                // Joins only while both actors have this activity active and it has not reached
                // FINISH; otherwise it falls through to the walk-away move.
                if (this@KnittingActivity.grandma.isActivityActive(activityName) && cat.isActivityActive(activityName) && state != KnittingState.FINISH) {
                    check(cat.activity == activityName)
                    // If grandma's activity is already this one, nothing is scheduled; otherwise
                    // the cat waits in its default loop.
                    if (this@KnittingActivity.grandma.activity == activityName) return
                    runScript(object : CatScript() {
                        override fun onEnterHook() {
                            addPlayAnimation("$pathPrefix/default", loop = true)
                        }
                    })
                    return
                }
                // Step off the bench in the direction the cat is facing.
                enqueueCommand(MoveTo(Vec2(
                    cat.worldX + DirectionHelper.sign(cat.direction) * 100f,
                    villageScene.locations.forTerrain(Location.Terrain.BENCH).worldZ()
                )))
                advance()
            }

            override fun onExit() {
                // NaN replaces the value onStart gave pseudoZ.
                cat.pseudoZ = Float.NaN
            }

            override fun onStart() {
                // One unit below the bench terrain's worldZ, so a bench at 200 gives 199.
                cat.pseudoZ = villageScene.locations.forTerrain(this@KnittingTask.terrain).worldZ() - 1f
                if (hasFlag(1)) cat.setPose(Pose.SIT) else requestPose(Pose.SIT)
                // check throws IllegalStateException with this message before the deferred entry
                // is queued.
                check(cat.goingActivity != null) { "cat has no goingActivity" }
                addCallback {
                    // The callback runs later, so the disposed state is checked again right before
                    // entering.
                    check(!cat.isDisposed)
                    cat.enterGoingActivity()
                }
            }
        }
    }

    companion object {
        private val BENCH_CAT_OFFSET = Vec2(-110f, 0f)
    }
}
