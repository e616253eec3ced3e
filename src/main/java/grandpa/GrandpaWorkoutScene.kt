/*
 * Queues a grandpa fitness routine as a list of tasks and animation requests, chosen by season and
 * workoutType. startAnimation installs computeWheelSpeed on the landscape and then queues one of
 * the following: the autumn wheel-and-slopes pair, the four-exercise workout, the randomized mixed
 * program or the lotos poses, followed by finish(). The inner requests drive the wheel roll and
 * the moonwalk. MoonwalkRight writes startPosition and trackMoonwalk, which MoonwalkLeft then
 * reads, so Right must run first. IdleState is built lazily as the rig and picks an idle variant
 * and offset from the season, workoutType and the path points.
 */
package grandpa

import actions.AnimationRequest
import actions.PlayAnimation
import actorscript.ActorHelper as ActorRequests
import anim.IdleBase
import anim.Rig
import time.Clock
import core.Direction
import geom.Vec2
import physics.MotionController
import rs.lib.mp.spine.SpineTrackEntry
import grandpastate.GrandpaState
import kotlin.math.abs
import kotlin.random.Random

/**
 * A workoutType outside 0..2 outside autumn queues no exercises, only finish().
 */
class GrandpaWorkoutScene(val workoutType: Int) : SpineScene("grandpa_workout") {

    /**
     * Lazy, so IdleState's init reads season and workoutType on the first getRig call, not at
     * construction.
     */
    private val lazyRig: Lazy<IdleState> = lazy { IdleState() }

    /**
     * Assigned in the moonwalk requests' enter; reading it in update before any enter throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var trackMoonwalk: SpineTrackEntry

    /**
     * Written only by MoonwalkRight.enter; MoonwalkLeft walks back to this point.
     */
    private var startPosition = Vec2()

    /**
     * Only the value "autumn" changes behaviour; null and any other string take the normal path.
     */
    var season: String? = null

    // Animations that start from the neutral "rotation/0" pose instead of a walk turn
    private val walkAnims: Array<String> = arrayOf(
        "fitness/wheel/wheel_idle",
        "fitness/wheel/wheel_start",
        "fitness/wheel/wheel_finish",
        "fitness/lotos_face_finish",
        "mini_scene/sweat",
        "fitness/headstand",
        "fitness/workout_1",
        "fitness/workout_2",
        "fitness/workout_3",
        "fitness/workout_4",
        "fitness/press_finish",
        "fitness/workout_plank_finish",
        "fitness/slopes",
        "fitness/sit_up1",
        "fitness/moon_walk",
        "fitness/press_start",
        "fitness/workout_plank_start",
        "fitness/breath_after_workout",
        "fitness/lotos_position_start",
        "fitness/lotos_position_idle",
        "fitness/lotos_position_finish",
        "fitness/lotos_face_start",
        "fitness/lotos_face_idle",
        "fitness/lotos_face_idle_levetation"
    )

    override fun applySkinAnim() {
        // Autumn overrides the grandpa state; a NAKED state draws a fresh random skin from
        // nakedSkins on every call.
        grandpaAnimator.setSkin(
            when {
                season == "autumn" -> "naked_flowers"
                else -> when (grandpa.getState()) {
                    GrandpaState.Type.NAKED -> SpineScene.nakedSkins.random(Random)
                    GrandpaState.Type.HEADBAND -> "sport"
                    GrandpaState.Type.WINTER_HAT -> "sport2"
                }
            }
        )
    }

    override fun startAnimation() {
        // Set before tasks are queued so wheel animations get their speeds as soon as they play.
        landscape.setSpeedFunction(::computeWheelSpeed)
        when {
            season == "autumn" -> addAutumnSequence()
            else -> {
                // 0: workout exercises, 1: mixed fitness program, 2: lotos poses
                when (workoutType) {
                    0 -> addWorkoutSequence()
                    1 -> buildRandomWorkout()
                    2 -> addLotosSequence()
                }
                // Queued after the chosen sequence; the autumn branch queues no finish().
                finish()
            }
        }
    }

    private fun addAutumnSequence() {
        addTask(WheelRoll(0))
        addTask(PlayAnimation("fitness/slopes"))
    }

    override fun getWalkAnimOverride(walkAnim: String, isFinish: Boolean): String {
        return when {
            // Any listed animation starts from or returns through "rotation/0" instead of the
            // default walk turn.
            walkAnims.contains(walkAnim) -> "rotation/0"
            else -> super.getWalkAnimOverride(walkAnim, isFinish)
        }
    }

    /**
     * Each of the four exercises runs exactly once in shuffled order. Every exercise after the
     * first is followed by a sweat with 60% chance (nextFloat above 0.4), using the scene's
     * random. For example, order [2,0,3,1] plays workout_3, then workout_1 plus a possible sweat,
     * and so on.
     */
    private fun addWorkoutSequence() {
        (0..3).shuffled().forEachIndexed { index, workout ->
            when (workout) {
                0 -> {
                    addTask(ActorRequests.Turn(Direction.random()))
                    addTask(PlayAnimation("fitness/workout_1"))
                }

                1 -> {
                    addTask(ActorRequests.Turn(Direction.random()))
                    addTask(PlayAnimation("fitness/workout_2"))
                }

                2 -> {
                    addTask(ActorRequests.Turn(Direction.random()))
                    addTask(PlayAnimation("fitness/workout_3"))
                }

                3 -> {
                    addTask(ActorRequests.Turn(Direction.random()))
                    addTask(PlayAnimation("fitness/workout_4"))
                }
            }
            // After the first exercise the grandpa may break a sweat
            if (index >= 1 && random.nextFloat() > 0.4f) {
                addTask(PlayAnimation("mini_scene/sweat"))
            }
        }
        addTask(PlayAnimation("fitness/breath_after_workout", true))
    }

    private fun addLotosSequence() {
        // Seeded from the clock; only the repeat counts and the levitation choice use it, while
        // shuffled() uses the default Random.
        val seededRandom = Random(Clock.now())
        // take(2) of a two-element shuffle keeps both poses, so only their order varies.
        for (pose in (0..1).shuffled().take(2)) {
            when (pose) {
                0 -> {
                    addTask(PlayAnimation("fitness/lotos_position_start"))
                    // The upper bound is exclusive, so this adds 4 or 5 idle loops.
                    repeat(seededRandom.nextInt(4, 6)) {
                        addTask(PlayAnimation("fitness/lotos_position_idle", true))
                    }
                    addTask(PlayAnimation("fitness/lotos_position_finish", true))
                }

                1 -> {
                    addTask(PlayAnimation("fitness/lotos_face_start"))
                    repeat(seededRandom.nextInt(4, 6)) {
                        addTask(PlayAnimation("fitness/lotos_face_idle", true))
                    }
                    // Values 0..7 out of 0..9 give an 80% chance of the levitation loop in place
                    // of one more plain idle.
                    if (seededRandom.nextInt(10) < 8) {
                        addTask(PlayAnimation("fitness/lotos_face_idle_levetation", true))
                    } else {
                        addTask(PlayAnimation("fitness/lotos_face_idle", true))
                    }
                    addTask(PlayAnimation("fitness/lotos_face_finish", true))
                }
            }
        }
    }

    /**
     * Runs all seven exercises once in shuffled order, with varying rep counts and the same 60%
     * sweat rule between exercises.
     */
    private fun buildRandomWorkout() {
        val seededRandom = Random(Clock.now())
        (0..6).shuffled().forEachIndexed { index, workout ->
            when (workout) {
                0 -> {
                    addTask(ActorRequests.Turn(Direction.random()))
                    addTask(PlayAnimation("fitness/press_start"))
                    // Gives 3 to 6 press repetitions.
                    repeat(seededRandom.nextInt(3, 7)) {
                        addTask(PlayAnimation("fitness/press_anmation", true))
                    }
                    addTask(PlayAnimation("fitness/press_finish", true))
                }

                1 -> {
                    addTask(ActorRequests.Turn(Direction.random()))
                    addTask(PlayAnimation("fitness/workout_plank_start"))
                    // Gives 2 to 5 plank holds.
                    repeat(seededRandom.nextInt(2, 6)) {
                        addTask(PlayAnimation("fitness/workout_plank_idle", true))
                    }
                    addTask(PlayAnimation("fitness/workout_plank_finish", true))
                }

                2 -> {
                    addTask(ActorRequests.Turn(Direction.random()))
                    addTask(PlayAnimation("fitness/slopes"))
                }

                3 -> {
                    // Wheel there and back again, rolling with inertia
                    val wheelSteps = seededRandom.nextInt(1, 3)
                    // Inertia stays on across both rolls and the turn between them, and is
                    // switched off only after the return roll.
                    addAction { motion.setInertia(MotionController.InertiaMode.INERTIA) }
                    addTask(ActorRequests.Turn(2))
                    addTask(WheelRoll(wheelSteps))
                    addTask(ActorRequests.Turn(1))
                    addTask(WheelRoll(wheelSteps))
                    addAction { motion.setInertia(MotionController.InertiaMode.NO_INERTIA) }
                }

                4 -> {
                    addTask(ActorRequests.Turn(Direction.random()))
                    addTask(PlayAnimation("fitness/sit_up1"))
                }

                5 -> {
                    // Right must precede Left because Left reuses the startPosition and
                    // trackMoonwalk that Right records.
                    addTask(ActorRequests.Turn(1))
                    addTask(MoonwalkRight())
                    addTask(MoonwalkLeft())
                }

                6 -> {
                    addTask(ActorRequests.Turn(Direction.random()))
                    addTask(PlayAnimation("fitness/headstand"))
                }
            }
            // Unlike addWorkoutSequence, the sweat roll here uses the clock-seeded generator.
            if (index >= 1 && seededRandom.nextFloat() > 0.4f) {
                addTask(PlayAnimation("mini_scene/sweat"))
            }
        }
        addTask(PlayAnimation("fitness/breath_after_workout", true))
    }

    /**
     * For example, with a walk speed of 10: wheel_start gives 5, wheel_idle gives 20, and
     * wheel_finish gives 20 while func is 0.5 and 0 once func reaches 0.6 or more. Any other name
     * yields NaN.
     */
    private fun computeWheelSpeed(name: String, func: Float): Float {
        return when (name) {
            "fitness/wheel/wheel_start" -> landscape.getWalkSpeed() * 0.5f
            "fitness/wheel/wheel_idle" -> landscape.getWalkSpeed() * 2f
            "fitness/wheel/wheel_finish" -> if (func < 0.6f) landscape.getWalkSpeed() * 2f else 0f
            else -> Float.NaN
        }
    }

    inner class MoonwalkRight() : AnimationRequest() {

        override val animName = "moonwalkR"

        override fun enter() {
            startPosition = worldPosition

            // checkNotNull throws IllegalStateException if play returns null. "rotation/0" is
            // queued after the moonwalk, and its completion sets direction 2 and completes this
            // request.
            trackMoonwalk = checkNotNull(animator.play(0, "fitness/moon_walk", false))
            animator.play(0, "rotation/0", false, true)?.runOnComplete {
                setDirection(2)
                complete()
            }

            // Zeroes entries 0 and 2 of the motion velocity before the scripted x movement starts.
            val velocity = motion.velocity
            val zero = Vec2(0f)
            velocity.data[0] = zero.x
            velocity.data[2] = zero.y
        }

        override fun update(delta: Float) {
            val walkRange = Vec2(70f, 0f)
            val a = startPosition
            val b = a.add(walkRange)

            val trackTime = trackMoonwalk.getTrackTime()
            // Fraction of the track played so far. For example, a track time of 1 with 3 remaining
            // gives 0.25, so x becomes start + 17.5 of the 70-unit range. coerceIn keeps x between
            // the two ends.
            val dt = trackTime / (trackTime + trackMoonwalk.getTrackRemainingTime())
            actor.setWorldX(a.x + (b.x - a.x) * dt.coerceIn(0f, 1f))
        }
    }

    inner class MoonwalkLeft() : AnimationRequest() {
        override val animName = "moonwalkL"

        override fun enter() {
            // Unlike Right, this request does not update startPosition, so it returns to the point
            // Right began from.
            trackMoonwalk = checkNotNull(animator.play(0, "fitness/moon_walk", false, true))
            animator.play(0, "rotation/0", false, true)?.runOnComplete {
                setDirection(1)
                complete()
            }
        }

        override fun update(delta: Float) {
            val startPosition = startPosition
            val walkRange = Vec2(70f, 0f)
            // The interpolation runs reversed, from start + 70 back to start.
            val a = startPosition.add(walkRange)
            val b = startPosition

            val trackTime = trackMoonwalk.getTrackTime()
            val dt = trackTime / (trackTime + trackMoonwalk.getTrackRemainingTime())
            actor.setWorldX(a.x + (b.x - a.x) * dt.coerceIn(0f, 1f))
        }
    }

    inner class WheelRoll(private val wheelSteps: Int) : AnimationRequest() {
        override val animName = "wheel($wheelSteps)"

        override fun enter() {
            motion.setInertia(MotionController.InertiaMode.INERTIA)
            val velocity = motion.velocity
            val zero = Vec2(0f)
            velocity.data[0] = zero.x
            velocity.data[2] = zero.y

            // Queues start, then abs(wheelSteps) idle loops, then finish on track 0. For example,
            // 2 gives start, idle, idle, finish, and the autumn value 0 gives just start, finish.
            animator.play(0, "fitness/wheel/wheel_start", false)
            repeat(abs(wheelSteps)) {
                animator.play(0, "fitness/wheel/wheel_idle", false, true)
            }
            animator.play(0, "fitness/wheel/wheel_finish", false, true)
        }

        override fun update(delta: Float) {
            // Passes each frame's delta to stepTrack for track 0.
            stepTrack(0, delta)
        }
    }

    override fun getRig(): Rig {
        return lazyRig.value
    }

    override fun isAnimBlocked(baseAnim: String): Boolean {
        return when {
            // Lotos animations are never blocked; every other name defers to the base rule.
            baseAnim in listOf(
                "fitness/lotos_face_finish",
                "fitness/lotos_position_start",
                "fitness/lotos_position_idle",
                "fitness/lotos_position_finish",
                "fitness/lotos_face_start",
                "fitness/lotos_face_idle",
                "fitness/lotos_face_idle_levetation"
            ) -> false
            else -> super.isAnimBlocked(baseAnim)
        }
    }

    private inner class IdleState : IdleBase() {
        override fun getScript() = this@GrandpaWorkoutScene

        init {
            // Lotos idle is possible only for workoutType 2, with a 50% chance.
            val lotos = workoutType == 2 && random.nextInt(2) == 0
            val animVariation = when {
                season == "autumn" -> {
                    // A quarter of the y gap between path points 0 and 2; for example, y values of
                    // 40 and 20 give an offset of 5.
                    setOffsetY((path.getPoint(0).location.y - path.getPoint(2).location.y) * .25f)
                    0
                }

                lotos -> 8

                random.nextInt(2) == 0 -> 9

                else -> {
                    // Somewhere between 20% and 50% of the way between the two path points
                    val baseT = 0.2f + random.nextFloat() * 0.3f
                    // For example, baseT 0.35 with points (100,40) and (0,20) gives v = (100,20)
                    // and an offset of (35,7).
                    val startPosition = path.getPoint(0).location
                    val v = startPosition.minus(path.getPoint(2).location)
                    val v1 = v.times(baseT)
                    setOffsetX(v1.x)
                    setOffsetY(v1.y)
                    0
                }
            }
            // Variant 0 is used for both the autumn and the offset case; only the lotos and
            // coin-flip cases select 8 or 9.
            setVariant(animVariation)
            setPhase(1)
        }
    }

    companion object
}
