package village

import app.stork.StorkNest
import actorscript.ActorHelper
import grandpa.GrandpaActor
import grandpa.GrandpaCoffee
import grandpa.GrandpaSunbathe
import grandpa.GrandpaSingleAnimation
import rs.core.log
import rs.core.p
import village.arena.ScriptSpineActor
import village.arena.Village
import village.dog.BoneStartDog
import village.dog.DigBoneDog
import village.dog.Dog
import village.dog.RandomIdleDog
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * The Village landscape: the village world with its actors. [start] puts them on stage and starts
 * them the way their code starts; [runAction] runs one of the ids of the landscape's "actions" list.
 */
class VillageLandscape(info: LandscapeInfo) : Landscape(info) {
    private val village = Village(this)
    val dog = Dog(view)
    val storkNest = StorkNest(view)
    val grandpa = GrandpaActor(view)

    fun village(): Village = village

    fun start() {
        stage.addChild(village.container())
        // The nest runs its life script as it goes on stage; start() lets it play in stork season.
        village.container().addChild(storkNest)
        storkNest.start()
        // The dog waits in the yard, in front of the house.
        dog.worldZ = 1000f
        village.container().addChild(dog)
        dog.runStartAction()
        startGrandpa()
    }

    /** Grandpa's house, the pig and grandpa, who starts his life in the house. */
    private fun startGrandpa() {
        village.container().addChild(village.house)
        village.house.loadAsync { it.spawn() }
        village.container().addChild(village.pig)
        village.pig.loadAsync { it.isVisible = false }
        grandpa.worldZ = 810f
        village.container().addChild(grandpa)
        grandpa.isPlay = true
        grandpa.start()
    }

    /**
     * Runs [script] on grandpa as a scene; [then] when it has finished. A scene whose conditions
     * fail does not start: false.
     */
    private fun runOnGrandpa(script: ScriptSpineActor, then: () -> Unit): Boolean {
        script.attach(grandpa)
        if (script is ActorHelper && !script.canStart()) {
            log("${script.scriptId}: its conditions are not met, not started")
            return false
        }
        grandpa.runScriptWhenLoaded(script) { then() }
        return true
    }

    /**
     * Runs the scene of action [id]; [onFinished] is called when its scripts have finished. An id
     * with no scene here is logged and ignored, and false is returned.
     */
    fun runAction(id: String, onFinished: () -> Unit = {}): Boolean {
        when (id) {
            // The dog digs up a bone, holds it, then drops it and trots on.
            "bone" -> runOnDog(BoneStartDog()) {
                runOnDog(DigBoneDog()) { onFinished() }
            }
            "dog", "#test_dog" -> runOnDog(RandomIdleDog()) { onFinished() }
            // Grandpa: one day of his life, and his scenes.
            "#test_grandpa" -> grandpa.startScriptRunner().also { it.startLoop(1) }.onFinishSignal.add { onFinished() }
            "sleigh" -> runOnGrandpa(GrandpaSingleAnimation("sleigh/idle")) { onFinished() }
            "sunbathe" -> return runOnGrandpa(GrandpaSunbathe()) { onFinished() }
            "cup" -> return runOnGrandpa(GrandpaCoffee()) { onFinished() }
            else -> {
                log("action \"$id\": no scene for it here, ignored")
                return false
            }
        }
        return true
    }

    private fun runOnDog(script: ScriptSpineActor, then: () -> Unit) {
        p("[${renderer.ticker.time}] run script: ${script::class.simpleName} for ${dog.name}")
        dog.runScript(script) { then() }
    }
}
