/*
 * Stages a fight between two cats as a paired script. A phase field moves IDLE → START → LOOP →
 * FINAL → END in onEvenTurn, and the outcome scene is drawn at random on leaving LOOP. thinkingA
 * and thinkingB take alternate turns by the parity of turn, and each advances it by one. A queues
 * the start, loop and outcome scenes, and at END both cats are placed according to the outcome and
 * either sent running or left standing. The two inner AnimTask classes place the cats facing each
 * other, and on entering they wait for or reset the other cat's script.
 */
package app.telletra

import app.scene.CatActor
import app.scene.CatActor2 as ScriptCat
import rs.core.severe
import village.action.WaitAction
import village.area.Area
import village.arena.ActorAdapter
import village.arena.AnimTask
import village.arena.ScriptSpineActor
import action.Done
import action.AnimationRequest as SceneScript
import action.ScriptFinish
import util.DirectionHelper
import animal.CatPose as Pose
import village.motion.SpineRun
import task.Continuation
import village.util.WeightedPicker

class CatFightScript : TelleTraBase {
    enum class FightPhase {
        IDLE,
        START,
        LOOP,
        FINAL,
        END
    }

    val catOne: CatActor
    val catTwo: CatActor
    val fightName = "cat_fight"
    private var phase: FightPhase = FightPhase.IDLE
    val direction: Int
    /**
     * Defaults to the orange win until LOOP picks one. The END branches compare against these
     * exact strings, so a new outcome needs its own case in both thinkingA and thinkingB.
     */
    private var outcomeScene = "scene/cats_fight/win_orange"
    /**
     * Captured from catOne at construction. Every later placement (76, 120, 172, 235, 239, 400) is
     * an offset from this value, not from where the cats stand at that time.
     */
    val startX: Float

    constructor(cat1: CatActor, cat2: CatActor) : super(cat1, cat2) {
        catOne = cat1
        catTwo = cat2
        direction = cat1.direction
        startX = catOne.worldX
        ready = false
    }

    val actorBounds: Area.Rectangle
        get() = catOne.bounds()

    override fun onSetup() {
        // Cat two stays hidden until thinkingB reaches END and makes it visible.
        catTwo.isVisible = false
    }

    override fun onEvenTurn() {
        when (phase) {
            FightPhase.IDLE -> {
                phase = FightPhase.START
            }

            FightPhase.START -> {
                phase = FightPhase.LOOP
            }

            FightPhase.LOOP -> {
                // Weighted choice of the fight's outcome.
                val weightedPicker = WeightedPicker(
                    arrayOf(
                        0.5f to "scene/cats_fight/win_orange",
                        0.2f to "scene/cats_fight/win_black",
                        0.2f to "scene/cats_fight/win_draw",
                    )
                )
                // Picked only on the LOOP → FINAL step; FINAL plays it and both END branches
                // switch on it.
                outcomeScene = weightedPicker.pick()
                phase = FightPhase.FINAL
            }

            FightPhase.FINAL -> {
                phase = FightPhase.END
            }

            FightPhase.END -> {}
        }
    }

    override fun thinkingA(s: ScriptSpineActor) {
        val cat = s as? ScriptCat ?: throw IllegalArgumentException("Failed requirement.")
        // A acts on odd turns, B on even ones.
        if (turn % 2 == 0) return

        // Making turn even hands the next move to thinkingB; for example, turn 3 lets A act and
        // sets 4, then B acts and sets 5.
        advanceTurn(turn + 1)
        // IDLE falls to the else branch, so an odd turn in IDLE only advances the counter.
        when (phase) {
            FightPhase.START -> {
                cat.enqueueCommand(SceneScript("scene/cats_fight/start"))
            }

            FightPhase.LOOP -> {
                cat.enqueueCommand(SceneScript("scene/cats_fight/loop"))
            }

            FightPhase.FINAL -> {
                cat.enqueueCommand(SceneScript(outcomeScene))
            }

            FightPhase.END -> {
                // A black win or a draw turns cat one round and sends it running off. An orange
                // win leaves it standing in place with the idle clip.
                if (outcomeScene == "scene/cats_fight/win_black" || outcomeScene == "scene/cats_fight/win_draw") {
                    catOne.direction = DirectionHelper.flip(catOne.direction)
                    // With a sign of +1, a black win puts cat one at startX + 400 before the run,
                    // and a draw puts it at startX + 172.
                    val distance = if (outcomeScene == "scene/cats_fight/win_black") 400f else 172f
                    catOne.worldX = startX + DirectionHelper.sign(catOne.direction) * distance
                    catOne.trackAnimations[0] = ""
                    catOne.setPose(Pose.STAND)
                    val run = SpineRun(ActorAdapter(catOne))
                    run.setAnimation("run")
                    cat.runScript(run)
                    cat.enqueueCommand(Done())
                    // Here the activity is finished and the AI extracted in a callback queued
                    // after the run and Done. The orange branch below does both at once.
                    cat.addCallback {
                        cat.cat.finishActivity()
                        cat.extractAi()
                    }
                    return
                }
                catOne.setPose(Pose.STAND)
                catOne.playAnimation("idle/default")
                cat.cat.finishActivity()
                cat.extractAi()
            }

            else -> {}
        }
    }

    override fun thinkingB(s: ScriptSpineActor) {
        require(s is ScriptCat) { severe("not ScriptCat, s=$s") }
        val cat: ScriptCat = s

        // Mirrors thinkingA's odd-turn check. B advances the turn in every phase but acts only at
        // END.
        if (turn % 2 != 0) return

        advanceTurn(turn + 1)
        if (phase != FightPhase.END) return

        catTwo.isVisible = true
        if (outcomeScene == "scene/cats_fight/win_black") {
            catTwo.trackAnimations[0] = ""
            catTwo.setPose(Pose.STAND)
            // Positioned by cat two's own direction: 120 past startX for a black win, then it runs
            // at speed 500.
            catTwo.worldX = startX + DirectionHelper.sign(catTwo.direction) * 120f
            catTwo.runSpeed = 500f
            val run = SpineRun(ActorAdapter(catTwo))
            run.setAnimation("run")
            cat.runScript(run)
        } else {
            catTwo.trackAnimations[0] = ""
            // For an orange win cat two faces the same way as catOne, otherwise the opposite way.
            // For a draw, catOne.direction is already flipped if thinkingA's END branch ran first.
            catTwo.direction = when (outcomeScene) {
                "scene/cats_fight/win_orange" -> catOne.direction
                else -> DirectionHelper.flip(catOne.direction)
            }
            val distance = if (outcomeScene == "scene/cats_fight/win_orange") 239f else 235f
            catTwo.worldX = startX + DirectionHelper.sign(catTwo.direction) * distance
            val run = SpineRun(ActorAdapter(catTwo))
            run.setAnimation("run")
            cat.runScript(run)
        }
        // Whatever the outcome, cat two ends by finishing its activity, queuing ScriptFinish and
        // stopping its spine script.
        cat.addCallback {
            cat.cat.finishActivity()
            cat.enqueueCommand(ScriptFinish())
            catTwo.stopScript()
        }
    }

    inner class CatOneActor : AnimTask(startX, actorBounds) {
        init {
            setFacing(direction)
            setAllowRepeat(true)
            setInterruptible(true)
        }

        override fun createScript(): Continuation {
            return object : ScriptCat() {
                override fun onEnterHook() {
                    if (catOne.isActivityActive(fightName) && catTwo.isActivityActive(fightName)) {
                        // While cat two is still heading into the fight, cat one waits instead of
                        // starting.
                        if (catTwo.goingActivity == fightName) {
                            enqueueAction(WaitAction())
                            return
                        }

                        // Otherwise any running script on cat two is reset before cat one sits and
                        // refreshes its cat with this fight.
                        val script = catTwo.spineScript
                        if (script != null && script.isRunning) {
                            script.reset()
                        }

                        requestPose(Pose.SIT)
                        addCallback {
                            refreshCat(this@CatFightScript)
                        }
                    } else {
                        runScript(SpineRun(ActorAdapter(cat)))
                        enqueueCommand(Done())
                    }
                }

                override fun onExitHook() {
                    catOne.releaseActivity()
                }
            }
        }
    }

    /**
     * Cat two starts 76 from startX on cat one's facing side, for example startX + 76 for a sign
     * of +1, and faces back toward cat one.
     */
    inner class CatTwoActor :
        AnimTask(startX + DirectionHelper.sign(direction) * 76f, actorBounds) {
        init {
            setFacing(DirectionHelper.flip(direction))
            setAllowRepeat(true)
            setInterruptible(true)
        }

        override fun createScript(): Continuation {
            return object : ScriptCat() {
                override fun onEnterHook() {
                    if (catOne.isActivityActive(fightName) && catTwo.isActivityActive(fightName)) {
                        // Waits until cat one's current activity is the fight; cat one checks cat
                        // two's goingActivity instead. If either activity is inactive, nothing is
                        // queued here.
                        if (catOne.activity != fightName) {
                            enqueueAction(WaitAction())
                            return
                        }

                        val script = catOne.spineScript
                        if (script != null && script.isRunning) {
                            script.reset()
                        }
                    }
                }

                override fun onExitHook() {
                    catTwo.releaseActivity()
                }
            }
        }
    }

    companion object
}
