/*
 * Runs a turn-based routine between a grandma and a cat. Each actor's thinking hook advances the
 * shared turn counter and picks its next animation from the caught and falling flags. Those flags
 * are rolled at the start of each round, so both actors in a round read the same outcome. The
 * routine ends on a catch or at a random round limit, and each actor then finishes its activity.
 * On a catch the cat is placed beside the tree and sent running with a mouth attachment, which
 * onEnd removes.
 */
package app.telletra

import action.Done
import actions.FaceAction
import action.Reset
import spine.actor.SpineLandscapeActor
import behavior.SettleAction
import scripts.ScriptAction
import kotlin.random.Random
import location.Location
import util.DirectionHelper
import grandma.Grandma
import grandma.GrandmaScript
import app.scene.CatActor
import app.scene.CatActor2
import task.Continuation
import animal.CatPose
import tasks.CatRunTask
import tasks.GoalBase
import village.arena.AnimTask
import village.CatActorTarget
import village.IdleSpineScene
import village.ScriptActor
import village.arena.ScriptSpineActor

class GrandmaTelleTra(
    private val grandma: Grandma,
    private val cat: CatActor,
) : TelleTraBase(grandma, cat) {

    companion object {
        private val ANIM_INDEX = 0
    }

    val tag: String = "cat_play_grandma"
    /**
     * This is compared against round, not turn. nextInt excludes its upper bound, so the routine
     * ends at round 4 to 9; for example, with 4 the end branch fires on turns 8 and 9.
     */
    private val maxTurns = Random.nextInt(4, 10)

    /**
     * getValue throws if the actor's name is neither key, so only actors named exactly as these
     * keys can take part.
     */
    private fun animPrefixFor(m: SpineLandscapeActor): String =
        mapOf(
            "grandma" to "cat/bow",
            "cat" to "grandma/bow",
        ).getValue(m.requireName())

    private fun findTree(): Location = this@GrandmaTelleTra.gameScene.node.locate(Location.Terrain.TREE)

    /**
     * Horizontal position of the spine at ANIM_INDEX, moved 100 to the left. The tree goal's
     * offset and the cat's placement after a catch both derive from it.
     */
    private fun computeTreeOffset(): Float =
        this@GrandmaTelleTra.gameScene.edge.spineAt(ANIM_INDEX).bounds.position[0] - 100f

    private var falling = false
    /**
     * Once true it is not reset in this class, so every later turn after round 0 takes the catch
     * branch.
     */
    private var caught = false

    /**
     * Called from advanceTurn on turns 0, 2, 4 and so on, which is the start of each round. A
     * catch leaves falling at its previous value, but both hooks check caught first.
     */
    override fun onEvenTurn() {
        if (RandomChance.caught()) {
            caught = true
        } else {
            // This is a 20% chance per round, and falling goes back to false whenever the roll
            // misses.
            falling = Random.nextFloat() < 0.2f
        }
    }

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is GrandmaScript)
        val s1 = animPrefixFor(s.spineActor)
        // Turn starts at -1, so the first call makes turn 0 (round 0, even) and the second makes
        // turn 1, still round 0. Each hook call is one turn.
        advanceTurn(turn + 1)
        // Branch order matters: a catch takes precedence over the round limit, and the limit over
        // a fall.
        if (round == 0) {
            s.playAnimation(s1 + "/start")
        } else if (caught) {
            s.enqueueCommand(Reset())
            s.playAnimation(s1 + "/catch")
            s.addCallback {
                s.actor.finishActivity()
                s.extractAi()
            }
        } else if (round >= maxTurns) {
            s.enqueueCommand(Reset())
            s.playAnimation(s1 + "/end")
            s.addCallback {
                s.actor.finishActivity()
                s.extractAi()
            }
        } else if (falling) {
            s.enqueueCommand(Reset())
            // Only the grandma side picks between two fall variants, at 50% each; the cat side
            // plays fall.
            val suffix = if (Random.nextFloat() < 0.5f) "fall" else "fall_laugh"
            s.playAnimation(s1 + "/$suffix")
        } else {
            s.enqueueCommand(Reset())
            s.playAnimation(s1 + "/default")
        }
    }

    override fun thinkingB(s: ScriptSpineActor) {
        require(s is CatActor2)
        val s1 = animPrefixFor(s.spineActor)
        advanceTurn(turn + 1)
        if (round == 0) {
            s.cat.setPose(CatPose.STAND)
            s.playAnimation(s1 + "/start")
        } else if (caught) {
            s.enqueueCommand(Reset())
            s.playAnimation(s1 + "/catch")
            s.addCallback {
                cat.trackAnimations[0] = ""
                cat.direction = DirectionHelper.flip(cat.direction)
                cat.setPose(CatPose.STAND)
                // Places the cat 150 units from the tree offset, on the side its flipped direction
                // points to. For example, with sign -1 it lands at the offset minus 150.
                cat.worldX = computeTreeOffset() + DirectionHelper.sign(cat.direction) * 150f
                // This attachment stays on until onEnd clears it.
                cat.spine.setAttachment("mouth_slot", "knite_1")
                val b = CatRunTask(CatActorTarget(cat))
                b.queueAnim("run")
                s.runScript(b)
            }
            // Queued after the catch animation and its callback, so the finishing callback below
            // runs after them.
            s.enqueueCommand(Done())
            s.addCallback {
                s.actor.finishActivity()
                s.extractAi()
            }
        } else if (round >= maxTurns) {
            s.enqueueCommand(Reset())
            s.playAnimation(s1 + "/end")
            s.addCallback {
                s.actor.finishActivity()
                s.extractAi()
            }
        } else if (falling) {
            s.enqueueCommand(Reset())
            s.playAnimation(s1 + "/fall")
        } else {
            s.enqueueCommand(Reset())
            s.playAnimation(s1 + "/default")
        }
    }

    override fun onEnd() {
        cat.spine.setAttachment("mouth_slot", "")
    }

    inner class CatGoal() : AnimTask() {

        init {
            setAnimIndex(ANIM_INDEX)
            setStartOffset(0f)
            // The end offset is the vertical distance from the animated spine to the tree, plus
            // one.
            setEndOffset(findTree().y - this@GrandmaTelleTra.gameScene.edge.spineAt(ANIM_INDEX).bounds.position[1] + 1f)
            setPriority(1)
            setRepeating(true)
        }

        override fun createScript(): Continuation = object : GrandmaScript("goTelleTra") {
            override fun onEnterHook() {
                // If either actor is no longer in this activity, the grandma loops an idle scene
                // and ends the script instead of taking part.
                if (!grandmaActor.isActivityActive(this@GrandmaTelleTra.tag) || !cat.isActivityActive(this@GrandmaTelleTra.tag)) {
                    playAnimation("idle/45")
                    val idle: ScriptActor = IdleSpineScene()
                    idle.looping = true
                    runScript(ScriptAction(idle))

                    enqueueCommand(Done())

                } else if (cat.goingActivity == this@GrandmaTelleTra.tag) {
                    enqueueCommand(FaceAction(spineActor))
                    addWait(100L)
                } else {
                    // Otherwise the cat's script is paused, and the pair is bound in a callback
                    // queued after that pause.
                    runScript(Continuation.Pause(cat.scriptId))
                    addCallback {
                        bindTelleTra(this@GrandmaTelleTra)
                    }
                }
            }

            override fun onUpdate() {
                grandmaActor.completeAction()
            }

            // This script never blocks any base animation.
            override fun isBlocked(baseAnim: String): Boolean = false
        }
    }

    inner class TreeGoal() : GoalBase(Location.Terrain.TREE) {

        init {
            setOffset(computeTreeOffset())
            setTarget(this@GrandmaTelleTra.gameScene.node.locate(this.index()).y)
            // Priority 2, compared with the grandma goal's 1.
            setPriority(2)
            setRepeating(true)
            setCancelable(true)
        }

        override fun createScript(): CatActor2 {
            return object : CatActor2() {
                override fun onEnterHook() {
                    // Mirrors the grandma goal's check. When both actors are active but the
                    // grandma's current activity is not this one, the cat settles.
                    if (!grandma.isActivityActive(this@GrandmaTelleTra.tag) || !cat.isActivityActive(this@GrandmaTelleTra.tag)) {
                        finish()
                    } else if (grandma.activity != this@GrandmaTelleTra.tag) {
                        enqueueCommand(SettleAction())
                    }
                }

                override fun onExit() {
                    // Clears the cat's activity whenever this script exits, including after
                    // finish().
                    cat.resetActivity()
                }

                override fun onUpdate() {
                    cat.completeAction()
                }
            }
        }
    }
}
