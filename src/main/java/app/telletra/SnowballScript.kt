/*
 * Runs a snowball fight as a turn-based script: grandpa acts on odd turns through thinkingA and
 * grandma on even turns through thinkingB, and each plays its half of the animation pair at index
 * step. Round 0 places grandpa at a spot picked from the surface table and lets grandma open.
 * onEvenTurn then advances step through variant 0, switches to variant 1 or 2 according to the
 * random mirrored flag, and clears the sequence once that variant ends. A null sequence sends each
 * actor into its exit run, whose shape also depends on mirrored. The two AnimTask inner classes
 * build entry scripts that bring each actor into the activity named by tag.
 */
package app.telletra

import grandpa.GrandpaActor
import grandpa.GrandpaBase
import action.Done
import actions.MoveTo
import action.PlayAction
import action.Reset
import village.action.SetChickenReady
import scripts.ScriptAction
import village.arena.AnimTask
import village.arena.IdleTask
import village.arena.ScriptSpineActor
import geom.Vec2
import grandma.Grandma
import grandma.GrandmaScript
import location.Location
import util.DirectionHelper
import village.util.WeightedPicker
import kotlin.random.Random

class SnowballScript(
    private val grandpa: GrandpaActor,
    val grandma: Grandma
) : TelleTraBase(grandpa, grandma) {
    /**
     * variant selects the array in sequencesByVariant and step indexes the pair to play;
     * onEvenTurn advances both.
     */
    private var variant = 0
    private var step = 0
    val tag = "snowball"
    /**
     * pickSurface assigns only 1 or 2; rangeOf treats 2 specially and handles every other value
     * alike.
     */
    var throwRange = 2
        private set
    private var surfaceType = Location.Terrain.ROAD
    /**
     * Fixed for the script's lifetime; it decides which variant follows variant 0 and which exit
     * run each actor takes.
     */
    private val mirrored = Random.nextFloat() < 0.5f

    // Animation pairs per variant: first is played by grandpa, second by grandma.
    private val sequencesByVariant = mapOf(
        0 to arrayOf(
            "play_snowballs/throw" to "play_snowballs/throw",
            "play_snowballs/defeat" to "play_snowballs/miss",
            "play_snowballs/miss2" to "play_snowballs/throw",
            "play_snowballs/miss" to "play_snowballs/throw",
            "play_snowballs/tease" to "play_snowballs/defeat"
        ),
        2 to arrayOf(
            "play_snowballs/throw" to "play_snowballs/throw",
            "play_snowballs/tease" to "play_snowballs/miss_fatality",
            "play_snowballs/throw2" to "play_snowballs/tease2",
            "play_snowballs/final2" to "play_snowballs/final2"
        ),
        1 to arrayOf(
            "play_snowballs/tease2" to "play_snowballs/throw",
            "play_snowballs/miss_fatality" to "play_snowballs/sad",
            "play_snowballs/throw" to "play_snowballs/throw",
            "play_snowballs/miss2" to "play_snowballs/throw",
            "play_snowballs/final" to "play_snowballs/final"
        )
    )
    /**
     * Starts as variant 0's five pairs and becomes null after the second variant ends, which
     * switches both actors to their exit runs.
     */
    private var currentSequence = sequencesByVariant[variant]

    init {
        autoAdvance = false
    }

    /**
     * Grandma's exit. When mirrored, she turns round and runs to 800 units beyond the off-viewport
     * X on her new side. Otherwise she runs to the off-viewport X ahead of her and then switches
     * to walk. In both cases the activity finishes before Done.
     */
    private fun runGrandmaThrow(script: ScriptSpineActor) {
        val actor = script.spineActor as Grandma
        if (mirrored) {
            actor.direction = DirectionHelper.flip(actor.direction)
            script.enqueueCommand(PlayAction("run"))
            script.enqueueCommand(
                MoveTo(
                    Vec2(
                        actor.getOffViewportWorldX(actor.direction) + DirectionHelper.sign(
                            actor.direction
                        ) * 800f,
                        script.spineActor.worldZ
                    )
                )
            )
            script.addCallback { script.actor.finishActivity() }
            script.enqueueCommand(Done())
        } else {
            script.enqueueCommand(PlayAction("run"))
            script.enqueueCommand(
                MoveTo(
                    Vec2(
                        actor.getOffViewportWorldX(actor.direction),
                        actor.worldZ
                    )
                )
            )
            script.enqueueCommand(PlayAction("walk"))
            script.addCallback { script.actor.finishActivity() }
            script.enqueueCommand(Done())
        }
    }

    /**
     * Grandpa's exit reverses grandma's. When mirrored, he moves to x = sign(direction) * 200 and
     * loops a reaction. Otherwise he turns, steps 55 units along his new direction and runs 800
     * units past the off-viewport edge.
     */
    private fun runGrandpaThrow(script: ScriptSpineActor) {
        val actor = script.spineActor as GrandpaActor
        if (this.mirrored) {
            script.enqueueCommand(PlayAction("run"))
            script.enqueueCommand(
                MoveTo(
                    Vec2(
                        DirectionHelper.sign(actor.direction) * 200f,
                        actor.worldZ
                    )
                )
            )
            script.enqueueCommand(PlayAction("walk"))
            script.playLoop("reaction/nevermind")
        } else {
            actor.direction = DirectionHelper.flip(actor.direction)
            script.addCallback { actor.worldX = actor.worldX + 55f * DirectionHelper.sign(actor.direction) }
            script.enqueueCommand(PlayAction("run"))
            script.enqueueCommand(
                MoveTo(
                    Vec2(
                        actor.getOffViewportWorldX(actor.direction) + DirectionHelper.sign(
                            actor.direction
                        ) * 800f,
                        script.spineActor.worldZ
                    )
                )
            )
            script.enqueueCommand(Done())
        }
        // Runs in both branches: it first stops grandma's script if her actor is paused, then
        // finishes grandpa's activity and extracts his AI.
        script.addCallback {
            if (scriptB.spineActor.isPaused()) {
                scriptB.stopActor()
            }
            script.actor.finishActivity()
            script.extractAi()
        }
    }

    private fun getCurrentRange() = rangeOf(throwRange)

    /**
     * On ROAD a range of 2 gives row 23 and any other value gives 1; on TREE, 2 gives 8 and others
     * give 49; any other terrain gives 0.
     */
    private fun rangeOf(range: Int) = when (surfaceType) {
        Location.Terrain.ROAD -> {
            if (range == 2) {
                23
            } else {
                1
            }
        }

        Location.Terrain.TREE -> {
            if (range == 2) {
                8
            } else {
                49
            }
        }

        else -> 0
    }

    fun findSurfaceTable() = gameScene.worldTable.locationOf(surfaceType)

    /**
     * throwRange is 1 or 2 with equal odds, and the terrain is drawn with weights 0.5 for ROAD and
     * 0.4 for TREE. Call this before round 0 and before building either throw task, since both
     * read these fields at those points.
     */
    fun pickSurface() {
        throwRange = if (Random.nextBoolean()) 1 else 2
        val picker = WeightedPicker(
            arrayOf(
                Pair(0.5f, Location.Terrain.ROAD),
                Pair(0.4f, Location.Terrain.TREE)
            )
        )
        this.surfaceType = picker.pick()
    }

    private fun setVariant(variant: Int) {
        // This method does not touch step, so the caller must reset it when switching variants.
        if (this.variant == variant) return
        this.variant = variant
        currentSequence = sequencesByVariant[this.variant]
    }

    override fun thinkingA(actor: ScriptSpineActor) {
        require(actor is GrandpaBase)
        if (turn % 2 == 0) return
        advanceTurn(turn + 1)
        val landscapeActor = actor.spineActor as GrandpaActor
        // Round 0 picks a random entry from the surface-table row for the current range and uses
        // its first data value as grandpa's target X, keeping his Z.
        if (round == 0) {
            val location = actor.villageScene.surfaceTable.getRow(getCurrentRange()).pick()
            val spot = Vec2(location.data()[0], landscapeActor.worldZ)
            // With flag 1 he is placed at the spot at once. Otherwise he turns, walks there in
            // absolute coordinates while facing it, plays the invite, and turns back afterwards.
            if (actor.hasFlag(1)) {
                landscapeActor.setWorldPositionXZ(spot)
            } else {
                actor.enqueueCommand(actor.SetDirection(DirectionHelper.flip(landscapeActor.direction)))
                actor.enqueueCommand(Reset())
                val moveTo = MoveTo(spot)
                moveTo.setFaceTarget(true)
                moveTo.setRelative(false)
                actor.enqueueCommand(moveTo)
                actor.playAnimation("play_snowballs/invite")
                actor.addCallback { landscapeActor.direction = DirectionHelper.flip(landscapeActor.direction) }
            }
            actor.enqueueCommand(SetChickenReady(actor.isChickenReady))
            return
        }
        // Copying to a local lets the null check smart-cast; null means both variants are done.
        val sequence = currentSequence
        if (sequence == null) {
            runGrandpaThrow(actor)
            return
        }
        actor.enqueueCommand(Reset())
        actor.playAnimation(sequence[step].first)
    }

    override fun thinkingB(actor: ScriptSpineActor) {
        require(actor is GrandmaScript)
        if (turn % 2 != 0) return
        advanceTurn(turn + 1)
        // Without flag 1, grandma opens round 0 with a throw and a tease; with it, she only waits
        // 100.
        if (round == 0) {
            if (!actor.hasFlag(1)) {
                actor.enqueueCommand(Reset())
                actor.playAnimation("play_snowballs/throw")
                actor.playAnimation("play_snowballs/tease2")
                return
            }
            actor.addWait(100L)
            return
        }
        val sequence = currentSequence
        if (sequence == null) {
            runGrandmaThrow(actor)
            return
        }
        actor.enqueueCommand(Reset())
        actor.playAnimation(sequence[step].second)
    }

    override fun onEvenTurn() {
        // step advances only from round 2 on.
        if (round <= 1) return
        val i = step + 1
        step = i
        // checkNotNull throws IllegalStateException if the sequence is already cleared. Example:
        // variant 0 has 5 pairs, so when step reaches 5 it resets to 0 and the script switches to
        // variant 1 if mirrored, else variant 2. Variant 2 has 4 pairs and variant 1 has 5, and
        // reaching either size clears the sequence.
        if (i == checkNotNull(currentSequence).size) {
            if (variant == 0) {
                step = 0
                setVariant(if (mirrored) 1 else 2)
            } else {
                currentSequence = null
            }
        }
    }

    /**
     * Grandma's entry task reads throwRange and surfaceType once, at construction, so a later
     * pickSurface does not change it.
     */
    inner class GrandmaThrow() : AnimTask() {
        init {
            // Facing is throwRange passed through flip, and rangeOf gives its range-2 row only if
            // that result is 2.
            setFacing(DirectionHelper.flip(throwRange))
            setPointId(rangeOf(facing()))
            setOffset(0f)
            // Target Y is the surface table height, minus the second data value of a random entry
            // in the chosen row, plus 1.
            setTargetY(findSurfaceTable().height - gameScene.surfaceTable.getRow(pointId()).pick().data()[1] + 1)
            setRepeatable(true)
        }

        override fun createScript(): GrandmaScript {
            return object : GrandmaScript("grandma-snowball") {
                fun getGrandpaActor(): GrandpaActor = villageScene.landscape.grandpa

                /**
                 * Grandma refuses any base animation containing "play_snowballs" or "idle"; all
                 * others are decided by the superclass.
                 */
                override fun acceptsBaseAnim(baseAnim: String): Boolean {
                    if (!baseAnim.contains("play_snowballs") && !baseAnim.contains("idle")) {
                        return super.acceptsBaseAnim(baseAnim)
                    }
                    return false
                }

                /**
                 * When grandma and grandpa are both in this activity, grandma stays, and she idles
                 * only if it is grandpa's current one. Otherwise she plays an interruptible idle
                 * and finishes.
                 */
                override fun onEnterHook() {
                    if (spineActor.isActivityActive(tag) && getGrandpaActor().isActivityActive(tag)) {
                        if (getGrandpaActor().activity == tag) {
                            playLoop("idle/0")
                        }
                        return
                    }
                    val scene = IdleTask()
                    scene.isInterruptible = true
                    runScript(ScriptAction(scene))
                    enqueueCommand(Done())
                }

                override fun doStart() {
                    super.doStart()
                    spineActor.enterGoingActivity()
                }

                override fun onExitHook() {
                    spineActor.resetActivity()
                }
            }
        }
    }

    /**
     * Grandpa's counterpart uses throwRange unflipped as its facing and an offset of 350 units in
     * that value's sign direction.
     */
    inner class GrandpaThrow() : AnimTask() {
        init {
            setFacing(throwRange)
            setPointId(rangeOf(facing()))
            setOffset(DirectionHelper.sign(throwRange) * 350.0f)
            setTargetY(findSurfaceTable().height - gameScene.surfaceTable.getRow(pointId()).pick().data()[1] + 1)
            setRepeatable(true)
        }

        override fun createScript(): GrandpaBase {
            return object : GrandpaBase("grandpa-snowball") {
                /**
                 * Unlike grandma's script, this one refuses only "play_snowballs" animations; idle
                 * ones go to the superclass.
                 */
                override fun acceptsBaseAnim(baseAnim: String): Boolean {
                    if (baseAnim.contains("play_snowballs")) {
                        return false
                    }
                    return super.acceptsBaseAnim(baseAnim)
                }

                /**
                 * If both actors hold the tag and grandma's current activity is this one, grandpa
                 * loops a head scratch. If both hold it but grandma is elsewhere, he starts this
                 * SnowballScript from a callback. Otherwise he runs an interruptible idle and ends
                 * with Done.
                 */
                override fun onEnterHook() {
                    if (spineActor.isActivityActive(tag) && this@SnowballScript.grandma.isActivityActive(
                            tag
                        )
                    ) {
                        if (this@SnowballScript.grandma.activity == tag) {
                            playLoop("mini_scene/scratch_head")
                            return
                        }
                        addCallback { startActivity(this@SnowballScript) }
                        return
                    }
                    val scene = IdleTask()
                    scene.isInterruptible = true
                    runScript(ScriptAction(scene))
                    enqueueCommand(Done())
                }

                override fun doStart() {
                    super.doStart()
                    spineActor.enterGoingActivity()
                }

                override fun onExitHook() {
                    // Resets the activity state that doStart entered through enterGoingActivity.
                    spineActor.resetActivity()
                }
            }
        }
    }

    companion object
}
