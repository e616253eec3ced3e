/*
 * Drives the cat's autonomous routine: each runRoutine pass either starts a terrain-specific
 * activity target or walks toward a chosen destination. pickActivity and pickBenchActivity choose
 * among tree, bench and milk bowl targets using story flags, food state and randomized cooldowns.
 * pickWalkTarget falls back to random targets or a FallbackWalk. walkTarget persists across passes
 * and is cleared when an activity starts, when no path resolves, or when the cat exits.
 * pendingTarget, given through setWalkTarget before start, makes doStart bind and run that target
 * instead of invoking onFinished. checkActivity lets outside interactions take the cat for
 * knitting or tree play, and onCatReady stages the two-cat fight.
 */
package app.scene

import scripting.PathFinder
import animal.CatPose as Pose
import scripts.ScriptAction
import scripting.Target
import util.DirectionHelper
import events.EventBus
import task.Continuation
import script.Script
import app.telletra.CatFightScript
import yo.nativeland.village.interactions.InteractionGrandmaCatKnit
import yo.nativeland.village.interactions.InteractionGrandmaTelleTra
import location.Location
import kotlin.random.Random
import rs.core.p
import rs.lib.mp.gl.actor.Actor2dEvent
import spine.actor.SpineLandscapeActor
import time.Clock
import yo.nativeland.village.ActivityResult
import village.arena.AnimTask
import village.arena.SpineScene

open class CatScript(
    private val onFinished: ((CatScript) -> Unit)? = null
) : CatActor2(), EventBus.EventListener {
    /**
     * Read only in doStart, so it must be set before the script starts.
     */
    private var pendingTarget: SpineScene? = null
    private var walkTarget: SpineScene? = null
    private val pathFinder = PathFinder(this)

    private fun onStartSequence(actor: SpineLandscapeActor) {
        // Any running black-cat script is stopped before the fight is queued.
        if (blackCat.isShown()) {
            blackCat.stopScript()
        }
        addCallback { runCatFight(it) }
    }

    private fun runCatFight(c: Continuation) {
        val script = CatFightScript(cat, blackCat)
        // Bit 1 of flags selects the variant where the cat is shown sitting at once and both fight
        // actions get setWaiting(true).
        val goWrappable = (flags and 1) != 0
        if (goWrappable) {
            cat.show()
            cat.setPose(Pose.SIT)
        }
        blackCat.goingActivity = "cat_fight"
        val action = ScriptAction(script.CatOneActor()).apply {
            setActivityName("cat_fight")
            setWaiting(goWrappable)
        }
        runScript(action)
        // The black cat's location comes from the fight script's actorBounds before its direction
        // and x are set.
        blackCat.setLocation(script.actorBounds)
        // The direction is set before worldX because worldX reads blackCat.direction. Flipping it back
        // gives script.direction, so blackCat enters off viewport on that side while facing the other
        // way.
        blackCat.setDirection(DirectionHelper.flip(script.direction))
        blackCat.worldX = cat.getOffViewportWorldX(DirectionHelper.flip(blackCat.direction))
        blackCat.spine.skeleton.setSkin("black")
        blackCat.show()
        blackCat.runScript(
            ScriptAction(
                script.CatTwoActor()
            ).apply {
                setActivityName(endAnimation)
                setWaiting(goWrappable)
            })
    }

    private fun scheduleWalk() {
        val terrain = cat.terrain
        var direction = cat.direction
        // One walk in ten reverses direction; otherwise the cat keeps its heading.
        if (Random.nextFloat() < 0.1f) {
            direction = DirectionHelper.flip(cat.direction)
        }
        // walkTarget must already be cleared; onExited clears it just before calling here.
        walkTarget?.let { throw IllegalStateException("walkTarget is $it") }
        walkTo(terrain, direction) {
            finishWalk(this)
        }
    }

    private fun finishWalk(o: CatScript) {
        o.endActivity()
    }

    private fun InteractionGrandmaCatKnit.playBenchScript(s: String, it: Continuation) {
        // Requires the cat to be on the bench, which checkActivity ensures by moving a hidden cat
        // there before queuing this.
        check(cat.terrain == Location.Terrain.BENCH)
        val action = ScriptAction(Activity())
        action.setActivityName(s)
        // This script's flags are passed on here, unlike in the tree variant.
        action.flags = this@CatScript.flags
        runScript(action)
    }

    private fun InteractionGrandmaTelleTra.playTreeScript(s: String, it: Continuation) {
        check(cat.terrain == Location.Terrain.TREE)
        val action = ScriptAction(TreeMouseGame())
        action.setActivityName(s)
        runScript(action)
    }

    private fun maybeIdle(it: Script) {
        // Skips when the given script was cancelled or finished. Otherwise one time in ten it
        // starts the black-cat fight, and the rest of the time it runs an idle.
        if (it.isCancelled || it.isFinished) return
        if (Random.nextFloat() < 0.1f) {
            onCatReady()
        } else {
            runScript(CatIdleActor())
        }
    }

    private val blackCat: CatActor
        get() = villageScene.blackCat

    private fun pickBenchActivity() : Target? {
        val foodState = villageScene.foodState
        // The checks run in order. First comes a full bowl with the milk_bowl flag, if the target
        // can start. Next is the bench once a random 10–99 s cooldown has passed, so 50 s since
        // the last bench time beats a roll of 40 (50000 > 40000). Last is a non-full bowl after a
        // random 30–59 s cooldown; these later returns skip canStart, which runRoutine checks.
        if (storyFlags.contains("milk_bowl") && foodState.isFull) {
            val target = MilkBowlTarget(this)
            if (target.canStart()) {
                return target
            }
        }
        if (storyFlags.contains("grandma_bench")) {
            val timeSinceLastPlay = Clock.now() - villageScene.residentCat.getLastGrandmaBenchTime()
            if (timeSinceLastPlay > Random.nextInt(10, 100) * 1000L) {
                return BenchTarget(this)
            }
        }
        if (storyFlags.contains("milk_bowl") && !foodState.isFull) {
            val timeSinceLastPlay = Clock.now() - villageScene.residentCat.getLastMilkBowlTime()
            if (timeSinceLastPlay > Random.nextInt(30, 60) * 1000L) {
                return MilkBowlTarget(this)
            }
        }

        return null
    }

    private fun pickActivity() : AnimTask? {
        // Only bench and tree terrain have activities; any other terrain gives null so runRoutine
        // walks instead.
        if (currentTerrain == Location.Terrain.BENCH) {
            return pickBenchActivity()
        }
        if (currentTerrain == Location.Terrain.TREE) {
            val target = TreeTarget(this)
            if (target.canStart()) {
                return target
            }
        }
        return null
    }

    private fun pickWalkTarget() : SpineScene {
        if (cat.terrain == Location.Terrain.BACKYARD) {
            val catEntry = RoofScene.RestartScene()
            // The restart scene is chosen only when its spot lies ahead of the cat, meaning its
            // offset from cat.worldX times the direction sign is positive, and then only 20% of
            // the time.
            if ((catEntry.spot(nav, worldPosition)!!.data()[0] - cat.worldX) * DirectionHelper.sign(cat.direction) > 0f && Random.nextFloat() < 0.2f) {
                return catEntry
            }
        }
        if (cat.terrain == Location.Terrain.TREE) {
            val treeShakeEntry = TreeShakeTarget(this)
            // Tree shake is offered only before the tree_shake flag is set, with a 20% chance, and
            // only if isValidFor accepts this script.
            if (!storyFlags.contains("tree_shake") && Random.nextFloat() < 0.2f && treeShakeEntry.isValidFor(this)) {
                return treeShakeEntry
            }
        }
        // Half the time a random target is tried; if it gives null, a FallbackWalk sized by
        // walkParams for the current direction is used.
        if (Random.nextFloat() < 0.5f) {
            val target = pickRandomTarget()
            if (target != null) {
                return target
            }
        }
        val dist = walkParams.distanceFor(direction)
        val terrain = walkParams.terrain
        return FallbackWalk(dist, this, terrain)
    }

    fun onCatReady() {
        blackCat.loadAsync {
            onStartSequence(
                it
            )
        }
    }

    fun endActivity() {
        placeCat()
        scheduleNext()
    }

    override fun checkActivity(activityId: String): ActivityResult {
        // Any activity already on the cat gives REJECT; unknown ids or the wrong terrain give
        // PASS.
        if (cat.hasActivity()) return ActivityResult.REJECT
        if (activityId == "cat_play_grandma" && cat.terrain == Location.Terrain.TREE) {
            // The cast assumes the current interaction matches the activity id; a different type
            // throws ClassCastException.
            val activity = villageScene.interactions.currentInteraction as InteractionGrandmaTelleTra
            cat.goingActivity = activityId
            // The running script is disposed before the interaction's script is queued through
            // addCallback.
            disposeScript()
            addCallback { activity.playTreeScript(activityId, it) }
            return ActivityResult.ACCEPT
        }
        if (activityId == "activity_knit" && (cat.terrain == Location.Terrain.BENCH || !cat.isVisible)) {
            val activity = villageScene.interactions.currentInteraction as InteractionGrandmaCatKnit
            cat.goingActivity = activityId
            disposeScript()
            // A hidden cat is put on the bench facing direction 1, at the off-viewport x for side
            // 2, and made visible.
            if (!cat.isVisible) {
                cat.setTerrain(Location.Terrain.BENCH)
                cat.setDirection(1)
                cat.worldX =
                    cat.getOffViewportWorldX(2)
                cat.setVisible(true)
            }
            addCallback { activity.playBenchScript(activityId, it) }
            navigation.setEnabled(false)
            return ActivityResult.ACCEPT
        }
        return ActivityResult.PASS
    }

    override fun runRoutine() {
        // Requires the cat to be shown and on a defined terrain; otherwise it throws.
        if (!cat.isShown()) throw IllegalStateException("Check failed.")
        if (cat.terrain == Location.Terrain.UNDEFINED) throw IllegalStateException("level undefined")
        val activity = pickActivity()
        if (activity != null && activity.canStart()) {
            walkTarget = null
            runScript(ScriptAction(activity))
            return
        }
        var target = walkTarget
        if (target == null) {
            target = pickWalkTarget()
            walkTarget = target
        }
        // A stored walkTarget is reused on later passes. When no path resolves, the target itself
        // is run and cleared.
        val path = pathFinder.resolve(target)
        if (path == null) {
            walkTarget = null
            runScript(ScriptAction(target))
            return
        }
        // After the path action, maybeIdle may start an idle or the fight.
        runScript(ScriptAction(path)); addCallback { maybeIdle(this) }
    }

    fun handleEvent(e: EventBus.Event) {
        if (isDebugEnabled || spineActor.isLoggingEnabled()) {
            p("===${owner.name}.onEvent(${e.type})");
        }
        // Only beware_road is handled; doStart subscribes to that flag in storyFlags.
        if (e.type == "beware_road") {
            avoidRoad()
        }
    }

    override fun onEvent(e: Any?) {
        handleEvent(e as EventBus.Event)
    }

    fun onExited(e: Actor2dEvent) {
        cat.setVisible(false)
        walkTarget = null
        scheduleWalk()
    }

    /**
     * Starts in the backyard with a random direction. It moves to the bench when food is present
     * and full or grandma_bench is set, otherwise to the tree facing 2 when fishing is set; x is
     * placed off viewport on the side opposite the facing direction.
     */
    fun placeCat() {
        if (!cat.isShown()) {
            addToScene()
        }
        cat.setVisible(true)
        cat.setDirection(
            if (!Random.nextBoolean()) 2 else 1
        )
        cat.setTerrain(Location.Terrain.BACKYARD)
        val foodState = villageScene.foodState
        if (foodState.isPresent && foodState.isFull || villageScene.villageFlags.contains("grandma_bench")) {
            cat.setTerrain(Location.Terrain.BENCH)
        } else if (villageScene.villageFlags.contains("fishing")) {
            cat.setDirection(2)
            cat.setTerrain(Location.Terrain.TREE)
        }
        cat.setWorldX(cat.getOffViewportWorldX(DirectionHelper.flip(
            cat.direction)))
    }

    fun setWalkTarget(target: SpineScene?) {
        pendingTarget = target
    }

    override fun doFinish() {
        // Removes the subscription and onExit listener that doStart added.
        storyFlags.unsubscribe(this)
        actor.onExit.remove(this::onExited)
    }

    override fun doStart() {
        storyFlags.subscribe("beware_road", this)
        actor.onExit.add(this::onExited)
        val target = pendingTarget
        if (target != null) {
            // A pending target and an onFinished callback cannot both be given; check throws if
            // they are.
            check(onFinished == null)
            addToScene()
            target.bindTo(cat)
            // Only AnimTask targets get an action run here, with this script's flags copied onto
            // it; other targets are only bound to the cat.
            if (target is AnimTask) {
                val action = target.createAction(cat)
                action.flags = flags
                runScript(action)
            }
        } else {
            // Without a pending target, start hands control to onFinished, which for
            // CatActor.start places the cat and ends the activity.
            onFinished?.invoke(this)
        }

    }

    /**
     * A target whose script decides on start: 70% of the time it walks away, otherwise it queues a
     * walk in the flipped direction, and then it finishes immediately.
     */
    private class FallbackWalk(dist: Float, private val catScript: CatScript, w: Location.Terrain) :
        AnimTask(dist, w) {
        override fun createScript(): Continuation {
            return object : Script() {
                override fun doStart() {
                    if (Random.nextFloat() < 0.7f) {
                        catScript.runScript(catScript.WalkAway())
                    } else {
                        catScript.queueTarget(catScript.WalkTo(DirectionHelper.flip(catScript.direction)))
                    }
                    finish()
                }
            }
        }
    }
}
