package village.cats

import app.scene.CatActor
import app.scene.CatActor2
import app.scene.CatScript
import app.scene.BenchTarget
import grandpa.KnitScene
import app.telletra.GrandmaTelleTra
import yo.nativeland.village.interactions.InteractionGrandmaTelleTra
import scripts.ScriptAction
import app.scene.MilkBowlTarget
import app.scene.TreeTarget
import app.scene.RoofScene
import app.scene.TreeScene
import events.EventBus
import location.Location
import rs.core.p
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject
import script.Script
import village.VillageLandscape
import village.arena.ScriptSpineActor
import village.arena.SpineScene

/**
 * The cats' scenes as the Village's action ids reach them: the resident cat's life, the roof, the
 * fight with the black cat, the tree and the milk bowl. Each job tells when its scene has played to
 * its end, which the scenes themselves (that go on idling in place) do not.
 */
class CatJobs(private val landscape: VillageLandscape) {
    private val village = landscape.village()
    val cat: CatActor get() = village.getCat()
    val blackCat: CatActor get() = village.blackCat

    /** A watcher ticked with the stage: calls [then] once [done] holds after a tick. */
    private class Watch(private val done: () -> Boolean, private val then: () -> Unit) : Script() {
        override fun doTick(delta: Long) {
            if (done()) {
                finish()
                then()
            }
        }
    }

    private fun watch(done: () -> Boolean, then: () -> Unit) {
        val watcher = Actor(DisplayObject()).apply { name = "cat_job" }
        landscape.stage.addChild(watcher)
        watcher.isPlay = true
        watcher.runScript(Watch(done, then)) { landscape.stage.removeChild(watcher) }
    }

    /** The scene's queue has played all it queued. */
    private fun drained(script: ScriptSpineActor): Boolean =
        script.isStarted && script.actionQueue.isEmpty() && script.actionQueue.currentType() == null

    /** Runs [scene] on the cat in place of its life; [done] tells when the scene has played out. */
    private fun runScene(scene: CatActor2, done: () -> Boolean, onFinished: () -> Unit) {
        cat.loadAsync {
            p("[${landscape.renderer.ticker.time}] run script: ${scene::class.simpleName} for ${cat.name}")
            cat.show()
            cat.isPlay = true
            cat.runScript(scene)
            watch(done) { onFinished() }
        }
    }

    /** The cat's own life: CatScript walks it to its targets and idles it; it goes on for ever. */
    fun life() {
        p("[${landscape.renderer.ticker.time}] the cat lives by itself: ${cat.script?.let { it::class.simpleName }}")
    }

    /**
     * The roof: the cat goes to the backyard and appears on the roof, idles, turns and leaves one of
     * three ways (after the chimney fall its life takes the roof again); done when it has left.
     */
    fun roof(onFinished: () -> Unit) {
        var onRoof = false
        goToTarget({ RoofScene.RestartScene() }) {
            if (cat.activity == "cat_roof") onRoof = true
            onRoof && cat.activity == null
        }.let { watch(it) { onFinished() } }
    }

    /** The fight: the black cat comes, the two fight, and it ends with a weighted outcome. */
    fun fight(onFinished: () -> Unit) {
        val life = cat.script as? CatScript ?: CatScript().also { cat.runScript(it) }
        cat.loadAsync {
            life.onCatReady()
            var started = false
            watch({
                if (blackCat.isVisible && blackCat.isShown()) started = true
                started && !blackCat.isShown() && !cat.hasActivity()
            }) { onFinished() }
        }
    }

    /** The tree: the cat climbs, idles in the tree's slot and comes down; a shake brings it down early. */
    fun tree(onFinished: () -> Unit) {
        cat.setTerrain(Location.Terrain.TREE)
        val tree = village.locations.forTerrain(Location.Terrain.TREE).position()
        cat.worldX = tree.data()[0]
        cat.worldZ = tree.data()[1]
        // Coming from the right, facing left, the cat climbs; facing right it jumps at a bird.
        cat.direction = 1
        val scene = TreeScene()
        runScene(scene, { drained(scene) }, onFinished)
    }

    /** Shakes the apple tree: the cat in it comes down at once. */
    fun shakeTree() {
        village.eventBus().dispatch(EventBus.Event("tree_shake", this))
    }

    /** The milk bowl: the bowl is filled, the cat goes to it and laps until it is empty. */
    fun milk(onFinished: () -> Unit) {
        village.foodState.fill()
        village.eventBus().dispatch(EventBus.Event("milk_bowl", this, null, true))
        val drink = village.getDrinkState()
        var drank = false
        goToTarget({ MilkBowlTarget(it) }) {
            if (drink.isActive()) drank = true
            drank && !drink.isActive()
        }.let { watch(it) { onFinished() } }
    }

    /**
     * The bench: grandma sits on the bench; the cat comes, asks her, and she pets it in her lap, or
     * (when she does not answer) it yawns and waits.
     */
    fun bench(onFinished: () -> Unit) {
        village.eventBus().dispatch(EventBus.Event("grandma_bench", this, null, true))
        val grandma = village.grandma
        val sitting = BenchGrandma()
        grandma.loadAsync {
            grandma.setWorldPositionXZ(village.locations.forTerrain(Location.Terrain.BENCH).position())
            p("[${landscape.renderer.ticker.time}] run script: BenchGrandma for ${grandma.name}")
            grandma.runScript(sitting)
        }
        // Done when the cat has left her lap (its bench time is recorded) and her "end" has played.
        goToTarget({ BenchTarget(it) }) {
            val end = grandma.spine.state.getCurrent(0)
            cat.getLastGrandmaBenchTime() > 0 && end?.animationName == "cat/pet/end" && end.isComplete()
        }.let { watch(it) { onFinished() } }
    }

    /**
     * Knitting with the clew: grandma goes to the bench and knits; the cat, asked to join, comes to sit
     * beside her, and the two play the knitting (loops, the clew games) until it ends; grandma
     * finishes her knitting and the job ends with her scene.
     */
    fun clew(onFinished: () -> Unit) {
        val grandma = village.grandma
        // The cat is about the bench: it comes to her when she asks it.
        cat.setTerrain(Location.Terrain.BENCH)
        grandma.loadAsync {
            grandma.goingActivity = "activity_knit"
            grandma.enterGoingActivity()
            val knit = ScriptAction(KnitScene.KnitSceneFactory())
            p("[${landscape.renderer.ticker.time}] run script: KnitScene for ${grandma.name}")
            grandma.runScript(knit) { onFinished() }
        }
    }

    /**
     * Grandma's bow game with the cat in the tree: she stands under the tree and asks it to play
     * ("cat_play_grandma"); its life takes the tree game, and her goal binds the two to the pair
     * scene, which plays its rounds (start, default, falls) until the cat catches the bow (and runs
     * off with it) or the rounds run out (the end). Done when the pair has ended.
     */
    fun grandmaCatPlay(onFinished: () -> Unit) {
        val grandma = village.grandma
        val play = GrandmaTelleTra(grandma, cat)
        village.interactions.currentInteraction = InteractionGrandmaTelleTra()
        cat.setTerrain(Location.Terrain.TREE)
        val tree = village.locations.forTerrain(Location.Terrain.TREE).position()
        cat.worldX = tree.data()[0]
        cat.worldZ = tree.data()[1]
        grandma.loadAsync {
            cat.loadAsync {
                grandma.setWorldPositionXZ(tree.add(geom.Vec2(-100f, 1f)))
                cat.show()
                cat.isPlay = true
                // The cat takes the game in the tree: its tree goal enters it and waits for grandma.
                cat.goingActivity = play.tag
                p("[${landscape.renderer.ticker.time}] run script: GrandmaTelleTra.TreeGoal for ${cat.name}")
                cat.runScript(play.TreeGoal().createScript())
                grandma.goingActivity = play.tag
                grandma.enterGoingActivity()
                p("[${landscape.renderer.ticker.time}] run script: GrandmaTelleTra.CatGoal for ${grandma.name}")
                grandma.runScript(play.CatGoal().createScript() as Script)
                watch({ play.isFinished }) { onFinished() }
            }
        }
    }

    /**
     * The cat follows the village's story: when grandpa goes fishing ("fishing"), its life goes to
     * sit by him on the ice (TreeTarget, where FishingCatActor waits for his doze).
     */
    fun followStory() {
        village.eventBus().subscribe("fishing") {
            p("[${landscape.renderer.ticker.time}] the cat goes to grandpa fishing")
            goToTarget({ TreeTarget(it) }) { false }
        }
    }

    /**
     * Runs the cat's life script with [target] as its pending walk target, the way the life script
     * takes a target: it walks the target's way to its spot and plays its scene there; then the life
     * goes on. Returns the job's end, [done].
     */
    private fun goToTarget(target: (CatActor2) -> SpineScene, done: () -> Boolean): () -> Boolean {
        val life = CatScript()
        // The target reads the village through the script, so the script knows its cat first.
        life.actor = cat
        life.setWalkTarget(target(life))
        cat.loadAsync {
            p("[${landscape.renderer.ticker.time}] run script: CatScript for ${cat.name}")
            cat.show()
            cat.runScript(life)
        }
        return done
    }
}
