/*
 * Runs a patty-cake clapping game between grandpa (side A) and grandma (side B). Construction
 * rolls a target beat count and whether the confused variant is used. Each think call on either
 * side advances the shared turn counter. Round 0 plays the start clip. Later rounds queue a clap
 * whose playback speed grows with the turn, and once round reaches targetBeats both sides play the
 * confused and consolation clips and finish. The two placement tasks position each actor at the
 * terrain spot and facing chosen by pickTempoAndSpot. Their inner scripts decide what to play when
 * entered.
 */
package app.telletra

import grandma.Grandma
import grandma.GrandmaScript
import util.ArrayUtil
import village.util.WeightedPicker
import action.Action
import action.Done
import action.Reset
import scripts.ScriptAction
import location.Location
import grandpa.GrandpaActor
import grandpa.GrandpaBase
import random.RandomUtil
import spine.actor.TrackConfig
import village.arena.AnimTask
import village.arena.ScriptSpineActor
import arena.SpineSceneImpl
import util.DirectionHelper
import task.Continuation
import n1.N
import kotlin.math.floor

class PattyCakeBehavior(
    val grandpa: GrandpaActor,
    val grandma: Grandma
) : TelleTraBase(grandpa, grandma) {

    /**
     * Also used as the activity name that the inner scripts test with isActivityActive.
     */
    val baseAnim = "patty_cake"
    /**
     * Set to 1 or 2 by pickTempoAndSpot and 2 until then. Grandpa faces tempo, grandma faces its
     * flip, and grandma's offset takes the sign of tempo.
     */
    var tempo = 2
        private set
    private var spot: Location.Terrain = Location.Terrain.ROAD
    /**
     * Both vals are assigned in the init block at the bottom of the class. The getters that read
     * them run only later, from think calls and actions.
     */
    private val targetBeats: Int
    private val confusedVariant: Boolean

    companion object

    private fun queueClap(script: ScriptSpineActor, animName: String) {
        script.enqueueCommand(ClapAnimation(animName))
    }

    /**
     * The confused variant uses "patty_cake/confused" and the other variant uses
     * "patty_cake/confused2". consolationAnim below follows the same rule.
     */
    private val confusedAnim: String
        get() = if (confusedVariant) "patty_cake/confused" else "patty_cake/confused2"

    private val consolationAnim: String
        get() = if (confusedVariant) "patty_cake/consolation" else "patty_cake/consolation2"

    /**
     * TREE maps to 51 and every other terrain to 0. The result serves as both the nav point id and
     * the nav node index in the placements.
     */
    private val spotOffset: Int
        get() = when (spot) {
            Location.Terrain.TREE -> 51
            Location.Terrain.ROAD -> 0
            else -> 0
        }

    // Clap speed grows with every second turn
    private val spotScale: Float
        get() = (floor((turn / 2.0f)) / targetBeats + 1.0f) * 1.5f

    fun isConfusedVariant(): Boolean = confusedVariant

    /**
     * Looked up again on every access, so it follows any later change to spot.
     */
    val spotNode: Location
        get() {
            val locations = gameScene.locations
            val terrain = spot
            val location = locations.forTerrain(terrain)
            return location
        }

    /**
     * The placement tasks read tempo and spot in their init blocks, so this must run before they
     * are constructed for the choice to take effect. Tempo is a coin flip. Spot is drawn with
     * weight 0.5 for ROAD and 0.4 for TREE.
     */
    fun pickTempoAndSpot() {
        val random = RandomUtil.random
        tempo = if (random.nextBoolean()) 1 else 2

        val picker = WeightedPicker(
            arrayOf(
                Pair(0.5f, Location.Terrain.ROAD),
                Pair(0.4f, Location.Terrain.TREE)
            )
        )
        spot = picker.pick() as Location.Terrain
    }

    override fun onEnd() {
        // NaN is also what the finale sets to drop grandpa's depth override. Doing it here clears
        // the override when the game ends early too.
        grandpa.setPseudoZ(Float.NaN)
    }

    override fun thinkingA(s: ScriptSpineActor) {
        val grandpaScript = (s as? GrandpaBase)
        if (grandpaScript == null) throw IllegalArgumentException("Failed requirement.")
        // Both sides call advanceTurn, so turn rises once per think on either actor, not once per
        // pair.
        advanceTurn(turn + 1)

        if (round == 0) {
            // Grandpa is drawn at one unit below grandma's world z and grandma is attached at x
            // offset -75, so the pair moves together while clapping.
            grandpa.setPseudoZ(
                scriptB.actor.worldZ - 1f
            )
            grandpaScript.playAnimation("patty_cake/start")
            grandpa.attachActor(grandma, -75f, 0f)
            return
        }

        val currentRound = round
        // Finale: the game stops once round reaches the beat count rolled at construction.
        if (currentRound >= targetBeats) {
            grandpaScript.enqueueCommand(Reset())
            queueClap(grandpaScript, confusedAnim)
            // Runs after the confused clap. It detaches grandma and moves grandpa's depth to
            // grandma's z plus 1, the other side from the start.
            grandpaScript.addCallback {
                grandpa.detachActor(grandma)
                grandpa.setPseudoZ(scriptB.actor.worldZ + 1f)
            }
            grandpaScript.enqueueCommand(Reset())

            // Only the non-confused variant uses GrandpaWinAnimation, whose "after_candy_pass"
            // event moves grandpa back to grandma's z minus 1 during the clip.
            if (!confusedVariant) {
                grandpaScript.enqueueCommand(GrandpaWinAnimation(consolationAnim))
            } else {
                grandpaScript.playAnimation(consolationAnim)
            }

            // Drops the depth override once the consolation clip is done, before the activity
            // finishes.
            grandpaScript.addCallback {
                grandpa.setPseudoZ(Float.NaN)
            }

            grandpaScript.addCallback {
                grandpaScript.spineActor.finishActivity()
                grandpaScript.extractAi()
            }
            return
        }

        grandpaScript.enqueueCommand(Reset())
        // A normal round queues a single clap at the current spotScale.
        queueClap(grandpaScript, "patty_cake/default")
    }

    override fun thinkingB(s: ScriptSpineActor) {
        val grandma = (s as? GrandmaScript)
        if (grandma == null) throw IllegalArgumentException("Failed requirement.")
        advanceTurn(turn + 1)

        if (round == 0) {
            grandma.playAnimation("patty_cake/start")
            return
        }

        val currentRound = round
        if (currentRound >= targetBeats) {
            grandma.enqueueCommand(Reset())
            queueClap(grandma, confusedAnim)
            // Laughter between the confused clap and the consolation clip is played only in the
            // confused variant.
            if (confusedVariant) {
                grandma.playAnimation("patty_cake/laughter")
            }
            grandma.enqueueCommand(Reset())
            grandma.playAnimation(consolationAnim)
            grandma.addCallback {
                grandma.spineActor.finishActivity()
                grandma.extractAi()
            }
            return
        }

        grandma.enqueueCommand(Reset())
        queueClap(grandma, "patty_cake/default")
    }

    inner class GrandmaPlacement : AnimTask() {
        init {
            // Grandma faces away from tempo and stands 83 units along DirectionHelper.sign(tempo).
            // Her y is the spot's world z minus the nav node's y plus 1, and GrandpaPlacement uses
            // the same value.
            setFacing(DirectionHelper.flip(tempo))
            setPointId(spotOffset)
            setOffset(DirectionHelper.sign(tempo) * 83f)
            setY(
                spotNode.worldZ()
                        - gameScene.navigation().node(spotOffset).position().data()[1] + 1
            )
            setPrecise(true)
        }

        override fun createScript(): Continuation {
            return GrandmaPattyCakeScene(this@PattyCakeBehavior)
        }

        inner class GrandmaPattyCakeScene(
            private val pattyCake: PattyCakeBehavior
        ) : GrandmaScript("grandma-patty-cake") {

            private val isConfused: Boolean
                get() = pattyCake.isConfusedVariant()

            override fun acceptsBaseAnim(baseAnim: String): Boolean {
                // Base anims for which N returns true with "patty_cake", "dance" or "idle" are
                // refused. Other names go to the parent's rule.
                if (baseAnim.N("patty_cake")
                    || baseAnim.N("dance")
                    || baseAnim.N("idle")
                ) return false
                return super.acceptsBaseAnim(baseAnim)
            }

            override fun onEnterHook() {
                // When both actors still have the patty-cake activity active, grandma only plays
                // idle/0, and only if grandpa's current activity is patty-cake. The rest of the
                // hook is skipped.
                if (
                    spineActor.isActivityActive(pattyCake.baseAnim)
                    && pattyCake.grandpa.isActivityActive(pattyCake.baseAnim)
                ) {
                    if (
                        pattyCake.grandpa.activity == pattyCake.baseAnim
                    ) {
                        playAnimation("idle/0")
                    }
                    return
                }

                // Otherwise the happy dance plays in the confused variant before the endless scene
                // and Done are queued.
                if (isConfused) {
                    playAnimation("dance/happy/start")
                    playAnimation("dance/happy/default")
                    playAnimation("dance/happy/end")
                }

                val scene = SpineSceneImpl()
                scene.setInfinite(true)
                runScript(ScriptAction(scene))
                enqueueCommand(Done())
            }

            override fun doStart() {
                spineActor.enterGoingActivity()
            }
        }
    }

    inner class GrandpaPlacement : AnimTask() {
        init {
            // Grandpa stands on the spot itself with no offset and faces tempo.
            setPointId(spotOffset)
            setFacing(tempo)
            setOffset(0f)
            setY(
                spotNode.worldZ()
                        - gameScene.navigation().node(spotOffset).position().data()[1] + 1
            )
            setPrecise(true)
        }

        override fun createScript(): Continuation {
            return GrandpaPattyCakeScene(this@PattyCakeBehavior)
        }

        inner class GrandpaPattyCakeScene(
            private val pattyCake: PattyCakeBehavior
        ) : GrandpaBase("grandpa-patty-cake") {

            private val isNotConfused: Boolean
                get() = !pattyCake.isConfusedVariant()

            override fun acceptsBaseAnim(baseAnim: String): Boolean {
                // Unlike grandma, grandpa refuses only patty_cake base anims.
                if (baseAnim.N("patty_cake")) return false
                return super.acceptsBaseAnim(baseAnim)
            }

            override fun onEnterHook() {
                // With both activities active, grandpa scratches his head if grandma's current
                // activity is patty-cake. Otherwise he marks himself cancelable by this behavior
                // through a callback, and the hook returns.
                if (
                    spineActor.isActivityActive(pattyCake.baseAnim)
                    && pattyCake.grandma.isActivityActive(pattyCake.baseAnim)
                ) {
                    if (
                        pattyCake.grandma.activity == pattyCake.baseAnim
                    ) {
                        playAnimation(
                            "mini_scene/scratch_head"
                        )
                    } else {
                        addCallback {
                            setCancelable(pattyCake)
                        }
                    }
                    return
                }

                // Only the non-confused variant plays a random joy animation before the endless
                // scene.
                if (isNotConfused) {
                    playAnimation(
                        ArrayUtil.randomItem(GrandpaActor.joyAnimations)
                    )
                }

                val scene = SpineSceneImpl()
                scene.setInfinite(true)
                runScript(ScriptAction(scene))
                enqueueCommand(Done())
            }

            override fun doStart() {
                spineActor.enterGoingActivity()
            }
        }
    }

    private inner class ClapAnimation(
        private val animName: String
    ) : Action() {

        override val name: String get() = "clap"

        /**
         * The clip is on track 0, so each tick advances that track by the tick time.
         */
        override fun onTick(f: Float) {
            advanceTrack(0, f)
        }

        override fun onStart() {
            // The time scale is spotScale. At turn 7 with targetBeats 10: floor(3.5)=3, 3/10+1=1.3,
            // times 1.5 gives 1.95. At turn 0 it is 1.5.
            val track = script.animator.play(
                0,
                TrackConfig(
                    name = animName,
                    loop = false,
                    timeScale = spotScale
                )
            )

            // Only callbacks whose second argument is 5 are handled. A random number from
            // nextInt(1, 10) is appended to the sound name. "clap" gives "clap" plus that number
            // and "clap_double" gives "clapd" plus that number. Any other event plays nothing.
            track?.setListener { _, i, _, eventName ->
                if (i != 5) return@setListener
                val rand = RandomUtil.random.nextInt(1, 10)
                val sound = if (eventName == "clap") {
                    "clap$rand"
                } else if (eventName == "clap_double") {
                    "clapd$rand"
                } else {
                    null
                }
                if (sound != null) {
                    script.spineWrapper.playSound(sound)
                }
            }
        }
    }

    private inner class GrandpaWinAnimation(
        private val animName: String
    ) : Action() {

        override val name: String get() = "grandpaWin"

        override fun onTick(f: Float) {
            advanceTrack(0, f)
        }

        override fun onStart() {
            val track = script.animator.play(
                0,
                TrackConfig(
                    name = animName,
                    loop = false
                )
            )

            track?.setListener { _, i, _, eventName ->
                if (i != 5) return@setListener

                // Puts grandpa back at grandma's z minus 1, the depth used at the start of the
                // game.
                if (eventName == "after_candy_pass") {
                    grandpa.setPseudoZ(
                        scriptB.actor.worldZ - 1f
                    )
                }
            }
        }
    }

    init {
        val random = RandomUtil.random
        // Declared last, but it still runs at construction in declaration order. A nextDouble
        // below 0.7 picks the confused variant.
        targetBeats = random.nextInt(5, 20)

        confusedVariant = random.nextDouble() < 0.7
    }
}
