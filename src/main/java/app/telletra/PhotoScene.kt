/*
 * Runs a photo session between grandpa (side A) and grandma (side B), alternating by turn parity.
 * A acts only on odd turns and B only on even ones, and each advances the turn before acting.
 * onEvenTurn picks the pause, shoot and pose animation names that both sides read, so it must have
 * run before any round after 0. Round 0 plays the openings, and once round reaches the random
 * stepLimit each side queues its ending, finishes the activity and calls extractAi. FlashAnim
 * switches both actors' lighting on animation events, and onEnd switches it off. The two routine
 * classes read variant and terrain at construction to place each actor.
 */
package app.telletra

import util.ArrayUtil
import village.util.WeightedPicker
import assets.Resources
import util.Debug
import util.DirectionHelper
import location.Location.Terrain
import village.arena.AnimTask
import village.arena.BlankScene
import village.arena.ScriptSpineActor
import scripts.ScriptAction
import action.AnimationRequest
import action.Done
import action.Reset
import grandpa.GrandpaActor
import grandpa.GrandpaBase
import grandma.Grandma
import grandma.GrandmaScript
import kotlin.random.Random
import task.Continuation

class PhotoScene(val grandpa: GrandpaActor, val grandma: Grandma) : TelleTraBase(grandpa, grandma) {
    val animPrefix = "photo"
    private var terrain = Terrain.ROAD
    /**
     * 1 or 2 after randomizeSetup; it is passed to DirectionHelper for facing and for the sign of
     * grandma's offset.
     */
    var variant = 2
        private set

    companion object {
        private val poseAnims = Resources.makeNumberedNames("photo/pose_", 6, 1)

        private val pauseAnims = Resources.makeNumberedNames("photo/pause_", 4, 1)

        private val sweatAnims = arrayOf("mini_scene/sweat")
    }

    /**
     * Drawn once per scene from 10 to 19, because the upper bound is exclusive; the round that
     * reaches it ends the session.
     */
    private val stepLimit = Random.nextInt(10, 20)
    private var fatalityShown = false
    private var pausing = false
    /**
     * Assigned only in the same onEvenTurn call that sets pausing to true, so it is read only
     * while pausing holds.
     */
    private lateinit var animNamePause: String
    private lateinit var animNameShoot: String
    private lateinit var animNamePose: String

    override fun onEnd() {
        grandpa.setLightingEnabled(false)
        grandma.setLightingEnabled(false)
    }

    override fun thinkingA(actor: ScriptSpineActor) {
        require(actor is GrandpaBase)

        // Even turns belong to grandma; grandpa acts on an odd turn and moves it to the next even
        // one, so the two sides interleave.
        if (turn % 2 == 0) return

        advanceTurn(turn + 1)

        if (round == 0) {
            actor.enqueueCommand(Reset())
            actor.addPlayAnimation("photo/start")
            return
        }

        if (round >= stepLimit) {
            actor.enqueueCommand(Reset())
            // The ending runs from a callback after the reset, and only then does the callback
            // finish the activity and call extractAi.
            actor.addCallback {
                actor.addPlayAnimation("photo/end")
                actor.addPlayAnimation(ArrayUtil.randomItem(sweatAnims))
                actor.spineActor.finishActivity()
                actor.extractAi()
            }
            return
        }

        // A chosen pause animation plays before the shot in the same turn.
        if (pausing) {
            actor.enqueueCommand(Reset())
            actor.addPlayAnimation(animNamePause)
        }

        actor.enqueueCommand(Reset())
        actor.enqueueCommand(FlashAnim(animNameShoot))
    }

    override fun thinkingB(actor: ScriptSpineActor) {
        require(actor is GrandmaScript)

        if (turn % 2 != 0) return

        advanceTurn(turn + 1)

        if (round == 0) {
            actor.enqueueCommand(Reset())
            return
        }

        if (round >= stepLimit) {
            actor.enqueueCommand(Reset())
            actor.addPlayAnimation("dance/happy/start")
            actor.addPlayAnimation("dance/happy/default")
            actor.addPlayAnimation("dance/happy/end")
            actor.addCallback {
                actor.spineActor.finishActivity()
                actor.extractAi()
            }
            return
        }

        if (pausing) {
            actor.enqueueCommand(Reset())
            actor.addPlayAnimation(animNamePause)
        }

        actor.enqueueCommand(Reset())
        actor.addPlayAnimation(animNamePose)
    }

    override fun onEvenTurn() {
        // Rounds 0 and 1 never pause; from round 2 on, each call pauses with a 50% chance.
        var nextPause = round > 1 && Random.nextFloat() < 0.5f

        pausing = nextPause
        var index = -1

        if (nextPause) {
            index = Random.nextInt(pauseAnims.size)
            animNamePause = pauseAnims[index]
        }

        animNameShoot = ArrayUtil.randomItem(poseAnims)
        animNamePose = ArrayUtil.randomItem(poseAnims)

        // index stays -1 when no pause was drawn, so this applies only when pause index 3 was
        // picked; the pose is then fixed to poseAnims[3] or poseAnims[4] with equal odds,
        // replacing the random pick above.
        if (index == 3) {
            var n = if (Random.nextBoolean()) 3 else 4
            animNamePose = poseAnims[n]
        }

        // At most once per scene, with a 10% chance per call, both sides switch to the shared
        // fatality animation, overriding the earlier picks.
        if (!fatalityShown && Random.nextFloat() < 0.1f) {
            fatalityShown = true
            animNameShoot = "photo/fatality"
            animNamePose = "photo/fatality"
        }
    }

    /**
     * Used as the point id by both routines: 51 for TREE, and 0 for ROAD or any other terrain.
     */
    private fun computeTerrainOffset(): Int {
        return when (terrain) {
            Terrain.ROAD -> 0
            Terrain.TREE -> 51
            else -> 0
        }
    }

    /**
     * Must run before the routines are constructed, because their init blocks read variant and
     * terrain; the picker is given weights 0.5 for road and 0.4 for tree.
     */
    fun randomizeSetup() {
        variant = if (Random.nextBoolean()) 1 else 2
        val pair1 = Pair(0.5f, Terrain.ROAD)
        val pair2 = Pair(0.4f, Terrain.TREE)
        terrain = WeightedPicker(arrayOf(pair1,pair2)).pick()

        // Debug fixes the layout to road and variant 1, overriding the random draws.
        if (Debug.enabled) {
            terrain = Terrain.ROAD
            variant = 1
        }
    }

    /**
     * Animation request whose flash_on and flash_off events drive both actors' lighting; any other
     * event name is ignored.
     */
    inner class FlashAnim(private val animName: String): AnimationRequest(animName) {
        private var flashOn = false

        init {
            setEventListener { name ->
                if (name == "flash_on") {
                    setFlashOn(true)
                }
                if (name == "flash_off") {
                    setFlashOn(false)
                }
            }
        }

        private fun setFlashOn(value: Boolean) {
            // A repeated event with the same value changes nothing, so lighting is set only on
            // transitions.
            if (flashOn == value) return
            flashOn = value
            grandpa.setLightingEnabled(value)
            grandma.setLightingEnabled(value)
        }
    }

    inner class GrandmaPhotoRoutine: AnimTask() {
        override fun createScript(): Continuation {
            return object : GrandmaScript("grandma-photo") {
                override fun onEnterHook() {
                    val adjPhotoScene = this@PhotoScene

                    // If either actor is not in the photo activity, the script runs a looping
                    // blank scene and queues Done instead of posing.
                    if (!spineActor.isActivityActive(adjPhotoScene.animPrefix) || !adjPhotoScene.grandpa.isActivityActive(adjPhotoScene.animPrefix)) {
                        val blankScene = BlankScene()
                        blankScene.setLooped(true)
                        runScript(ScriptAction(blankScene))
                        enqueueCommand(Done())
                        return
                    }

                    // While grandpa is still going to the activity, grandma idles; unlike
                    // grandpa's routine, hers never starts the activity itself.
                    if (adjPhotoScene.grandpa.goingActivity == adjPhotoScene.animPrefix) {
                        addPlayAnimation("idle/0")
                        return
                    }
                }

                override fun doStart() {
                    spineActor.enterGoingActivity()
                }

                override fun acceptsBaseAnim(baseAnim: String): Boolean {
                    return false
                }
            }
        }

        init {
            // Grandma faces opposite to variant and is offset by 200 times the variant's sign, so
            // she stands 200 units out on that side of the point.
            setFacing(DirectionHelper.flip(variant))
            setPointId(computeTerrainOffset())
            setOffset(200f * DirectionHelper.sign(variant))
            // Int.MAX_VALUE loops make the repetition effectively unbounded.
            setLoops(Int.MAX_VALUE)
        }
    }

    inner class GrandpaPhotoRoutine: AnimTask() {
        override fun createScript(): Continuation {
            return object : GrandpaBase("grandpa-photo") {
                override fun onEnterHook() {
                    val adjPhotoScene = this@PhotoScene

                    if (!spineActor.isActivityActive(adjPhotoScene.animPrefix) || !adjPhotoScene.grandma.isActivityActive(adjPhotoScene.animPrefix)) {
                        val blankScene = BlankScene()
                        blankScene.setLooped(true)
                        runScript(ScriptAction(blankScene))
                        enqueueCommand(Done())
                        return
                    }

                    // Grandpa scratches his head while grandma is still going; otherwise he starts
                    // the activity from a callback, after the commands already queued.
                    if (adjPhotoScene.grandma.goingActivity == adjPhotoScene.animPrefix) {
                        addPlayAnimation("mini_scene/scratch_head")
                        return
                    }

                    addCallback { startActivity(adjPhotoScene) }
                }

                override fun doStart() {
                    grandpa.enterGoingActivity()
                }

                override fun acceptsBaseAnim(baseAnim: String): Boolean {
                    return false
                }
            }
        }

        init {
            setPointId(computeTerrainOffset())
            // Unlike grandma, grandpa faces variant itself and gets no offset.
            setFacing(variant)
            setLoops(Int.MAX_VALUE)
        }
    }
}
