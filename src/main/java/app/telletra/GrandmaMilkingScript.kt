/*
 * Coordinates a grandma milking a cow as a two-actor activity: thinkingA drives the grandma's
 * script, thinkingB drives the cow's, and each advances the shared turn. The cow is sent to a
 * backyard target near navigation node targetDistance. After a wait task, the grandma walks to the
 * cow and starts the activity. The grandma's first round plays the start clip and sets
 * milkingStartTime; onUpdate then latches milkingDone once milkDuration has passed, and both
 * thinking methods read that flag to finish. The bucket is shared state, shown on the ground or in
 * her hands, and it must be spawned by the wait task before anything animates it.
 */
package app.telletra

import action.Action
import action.Done
import action.AnimationRequest
import action.Wait
import cowtask.CowTargetBase
import cowtask.WalkToScript
import geom.Vec2
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import location.Location
import livestock.CowActor
import livestock.CowScript
import util.ArrayUtil
import scripts.ScriptAction
import spine.actor.SpineLandscapeActor
import spine.actor.TrackConfig
import task.Continuation
import util.DirectionHelper
import time.TimeUtil
import village.arena.AnimTask
import village.arena.DefaultSpineScene
import village.arena.ScriptSpineActor
import village.arena.SpineScene
import grandma.Grandma
import grandma.GrandmaScript

class GrandmaMilkingScript(private val grandma: Grandma, private val cow: CowActor) : TelleTraBase(grandma, cow) {

    companion object

    /**
     * Navigation node index used for both the cow's target and the grandma's walk point, so the
     * two meet around the same node.
     */
    private val targetDistance = 25
    val activityName = "activity_milking"
    /**
     * Zero means milking has not started; onUpdate ignores the timer until the first-round
     * callback in thinkingA sets it.
     */
    private var milkingStartTime = 0L
    /**
     * Set true by onUpdate and never reset here; both thinking methods switch to their ending
     * branch on it.
     */
    private var milkingDone = false

    /**
     * Variant 2 selects the alternate clip set, e.g. "start" becomes "milk/start2"; any other
     * variant uses the plain name.
     */
    fun getMilkAnimation(name: String): String {
        return if (variant == 2) "milk/${name}2" else "milk/${name}"
    }

    private inner class CowMilkingAction() : Action() {
        override val name: String get() {
            return "milking"
        }

        override fun onStart() {
            // Plays the milk clip once on track 0. With fastMilking the time scale grows with
            // stepCount; otherwise it runs at milkSpeed. Each "milk" event plays one of three
            // sounds, milking_1 to milking_3.
            script.animator.play(0, TrackConfig(getMilkAnimation("milk"), false, timeScale = if (fastMilking) calculateSpeed() else milkSpeed))?.setListener { _, _, _, eventName ->
                if (eventName == "milk") {
                    val n = Random.nextInt(3) + 1
                    val sound = "milking_$n"
                    script.spineWrapper.playSound(sound)
                }
            }
        }

        override fun onTick(dt: Float) {
            // Track 0 is advanced by hand each tick with the action's delta.
            advanceTrack(0, dt)
        }
    }

    // Milking speed grows with the number of milking steps, from 1x up to 8x
    private fun calculateSpeed():Float {
        // Example: stepCount 3 gives 0.96, which is clamped to 1; stepCount 5 gives 1.6; 25 or
        // more reaches the 8x cap.
        return max(1.0f, min(1.0f, stepCount / 25.0f) * 8.0f)
    }

    /**
     * Spawned in WaitCowOnTargetTask.doStart; because it is lateinit, reading it before that
     * throws.
     */
    private lateinit var bucket: SpineLandscapeActor
    /**
     * These flags record whether the bucket is shown on the ground (down) or in the grandma's
     * hands (up); the setters keep at most one of them true.
     */
    private var bucketDown = false
    private var bucketUp = false

    private fun setBucketUp(show: Boolean) {
        // A call that repeats the current state does nothing, so callers can show or hide the
        // bucket without checking first.
        if (bucketUp == show) {
            return
        }
        bucketUp = show

        if (show) {
            // Showing the held bucket first hides the ground one, which keeps the two states
            // exclusive.
            setBucketDown(false)
            grandma.clearSlot("bucket")
            grandma.setSlotAttachment("bucket", "bucket")
            grandma.animateSlot(0, 3, "bucket", null, 0f, 1.0f, Vec2(0f, 30f))
        } else {
            grandma.clearSlot("bucket")
        }
    }

    private fun setBucketDown(show: Boolean) {
        if (bucketDown == show) {
            return
        }
        bucketDown = show

        if (show) {
            // Mirror of setBucketUp: the ground bucket replaces the held one.
            setBucketUp(false)
            grandma.clearSlot("bucket")
            grandma.animateSlot(0, 1, "bucket", null, 0f, 1.0f, Vec2(0f, -30f))
        } else {
            grandma.clearSlot("bucket")
        }
    }

    inner class WaitCowOnTargetTask : GrandmaScript("ScriptGrandmaWaitCowOnTarget") {
        override fun doStart() {
            // Parks the grandma, hidden, at node 2 while the cow walks to its target.
            spineActor.setWorldPositionXZ(nav.node(2).position())
            playAnimation("idle/0")
            spineActor.setVisible(false)

            villageScene.model.timestamps.setGmtTimestamp("cow_milking_timestamp")

            // A fresh bucket starts on its "empty" animation; later steps switch it to "filling"
            // and then "full".
            bucket = villageScene.buckets.spawn { actor -> actor.spine.setAnimation(0, "empty", false) }
        }

        override fun onEnterHook() {
            // Polls every 100 ms until the cow's current activity is milking. Then it lays the
            // bucket down and hands over to the walk task with the same flags. If either actor has
            // dropped the activity, the wait cancels.
            if (cow.isActivityActive(activityName) && spineActor.isActivityActive(activityName)) {
                if (cow.activity == activityName) {
                    setBucketDown(true)

                    val task = GoGrandmaMilkingTask()
                    val action = ScriptAction(task)
                    action.flags = flags
                    runScript(action)
                } else {
                    addWait(100L)
                }
            } else {
                cancel()
            }
        }

        override fun onCancel() {
            spineActor.resetActivity()
        }
    }

    inner class BackyardCowTarget : CowTargetBase(Location.Terrain.BACKYARD) {
        init {
            // The cow stands 80 units past the milking node on X, at the node's Z, which is read
            // from the second position component.
            setTargetX(gameScene.navigation().node(targetDistance).position().data()[0] + 80f)
            setTargetZ(gameScene.navigation().node(targetDistance).position().data()[1])
            setPriority(2)
            setExclusive(true)
            setInterruptible(true)
        }

        override fun createScript(): CowScript {
            return BackyardCowTargetImpl(this@GrandmaMilkingScript)
        }
    }

    private class BackyardCowTargetImpl(val egm: GrandmaMilkingScript) : CowScript() {
        override fun doStart() {
            playAnimation("walk/stay")
            stopActor()
        }

        override fun onEnterHook() {
            // While the grandma is not yet milking, the cow idles at random: half the time it
            // lowers its head, otherwise it moos, each moo a quarter of the time. Once the
            // activity has ended, it walks 800 units on in its facing direction.
            if (egm.grandma.isActivityActive(egm.activityName) && spineActor.isActivityActive(egm.activityName)) {
                if (egm.grandma.activity == egm.activityName) {
                    // grandma is already milking, the cow keeps still
                } else {
                    if (Random.nextFloat() < 0.5f) {
                        setWalkAnimation("walk/default_head")
                    } else {
                        if (Random.nextFloat() < 0.5f) {
                            enqueueCommand(Animation("idle/moo_2_big"))
                        } else {
                            enqueueCommand(Animation("idle/moo_1"))
                        }
                    }
                }
            } else {
                val task = WalkToScript(spineActor.worldX + DirectionHelper.sign(spineActor.direction) * 800f)
                runScript(task)
                advance()
            }
        }
    }

    private var stepCount = 0
    private var fastMilking = false
    private var variant = 0
    private var milkSpeed = 1.0f
    private var milkDuration = 10000L

    fun randomizeSettings() {
        variant = if (Random.nextBoolean()) {0} else {2}
        fastMilking = Random.nextFloat() < 0.5f
        // Fast milking uses a fixed 10000 ms. Slow milking draws a seconds value from
        // ArrayUtil.randomLong(10, 30) and converts it to milliseconds.
        milkDuration = if (fastMilking) {
            10000L
        } else {
            ArrayUtil.randomLong(10L, 30L) * 1000L
        }
    }

    inner class GoGrandmaMilkingTask : AnimTask() {
        init {
            // The grandma targets the same node as the cow, with offset -10.
            setPointId(targetDistance)
            setOffset(-10f)
            setPriority(2)
            setExclusive(true)
            setInterruptible(true)
        }

        override fun createScript(): Continuation {
            return GoGrandmaMilkingTaskImpl(this@GrandmaMilkingScript)
        }
    }

    private class GoGrandmaMilkingTaskImpl(val egm: GrandmaMilkingScript) : GrandmaScript("goGrandmaMilking") {
        override fun acceptsBaseAnim(baseAnim: String): Boolean {
            return false
        }

        override fun doStart() {
            stopActor()
            playAnimation("idle/0")
        }

        override fun onCancel() {
            // Cancelling hides the bucket in either state.
            egm.setBucketDown(false)
            egm.setBucketUp(false)
        }

        override fun onEnterHook() {
            if (spineActor.isActivityActive(egm.activityName) && egm.cow.isActivityActive(egm.activityName)) {
                // Waits while the cow is still heading to the activity. Once the cow has arrived,
                // the grandma walks to its current position and then starts the shared activity.
                if (egm.cow.goingActivity == egm.activityName) {
                    addWait(100L)
                } else {
                    // walk to the cow
                    runScript(Continuation.WalkTo(Vec2(egm.cow.worldX, egm.cow.worldZ)))
                    addCallback { startActivity(egm) }
                }
            } else {
                // Once the activity is no longer active, the grandma turns around and leaves a
                // full bucket on the ground, then an exclusive default scene plays before the
                // script finishes.
                addCallback {
                    spineActor.setDirection(DirectionHelper.flip(spineActor.direction))
                    egm.setBucketDown(true)
                    egm.bucket.spine.setAnimation(0, "full", false)
                }
                var scene: SpineScene = DefaultSpineScene()
                scene.setExclusive(true)
                runScript(ScriptAction(scene))
                enqueueCommand(Done())
            }
        }
    }

    override fun thinkingB(script: ScriptSpineActor) {
        if (script is CowScript) {
            advanceTurn(turn + 1)

            // After milking ends, the cow moos, lowers its head and then leaves the activity.
            if (milkingDone) {
                script.enqueueCommand(script.Animation("idle/moo_2_big"))
                script.setWalkAnimation("walk/default_head")
                script.addCallback {
                    script.spineActor.finishActivity()
                    script.extractAi()
                }
                return
            }

            // Speed passes 2 from 7 steps on (7/25*8 = 2.24). From then on, a fast-milked cow moos
            // instead of waiting 100 ms.
            if (fastMilking && calculateSpeed() > 2f) {
                script.enqueueCommand(script.Animation("idle/moo_2_big"))
                return
            }
            script.addWait(100L)
        } else {
            throw IllegalArgumentException("not ScriptCow, s="+script)
        }
    }

    override fun thinkingA(script: ScriptSpineActor) {
        if (script is GrandmaScript) {
            advanceTurn(turn + 1)

            // First round: mark the grandma busy, move the bucket into her hands when the start
            // clip fires "on", then start the timer.
            if (round == 0) {
                grandma.setBusy(true)
                setBucketDown(false)

                val command = AnimationRequest(getMilkAnimation("start"))
                command.setEventListener { if (it == "on") {setBucketUp(true)} }
                script.enqueueCommand(command)
                script.addCallback {
                    milkingStartTime = TimeUtil.now()
                    val entry = bucket.spine.setAnimation(0, "filling", false)
                    entry.setAnimationStart(0f)
                    // Stretches the filling clip to last milkDuration, e.g. a 2-second track with
                    // milkDuration 10000 gets time scale 0.2.
                    entry.setTimeScale(entry.getTrackDuration() * 1000f / milkDuration)
                }
            } else {
                if (milkingDone) {
                    // The end clip hides the held bucket on its "off" event, before the grandma
                    // leaves the activity.
                    val command = AnimationRequest(getMilkAnimation("end"))
                    command.setEventListener { if (it == "off") {setBucketUp(false)} }
                    script.enqueueCommand(command)
                    script.addCallback {
                        script.spineActor.finishActivity()
                        script.extractAi()
                    }
                } else {
                    // Each later round plays one milk clip and raises stepCount, which speeds up
                    // later clips when fastMilking is set.
                    stepCount++
                    script.enqueueCommand(CowMilkingAction())
                }
            }
        } else {
            throw IllegalArgumentException("Failed requirement.")
        }
    }

    override fun onSetup() {
    }

    override fun onUpdate() {
        if (milkingStartTime!=0L) {
            // The test is strictly greater: with milkDuration 10000, an elapsed 10000 ms does not
            // yet count as done.
            if (TimeUtil.now() - milkingStartTime > milkDuration) {
                milkingDone = true
            }
        }
    }
}
