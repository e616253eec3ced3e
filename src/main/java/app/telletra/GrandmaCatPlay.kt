package app.telletra

import app.scene.CatActor
import kotlin.random.Random
import location.Location
import rs.lib.mp.gl.actor.Actor
import spine.actor.SpineLandscapeActor
import village.arena.ScriptSpineActor

/** The chances the bow game with the cat rolls on its even turns. */
object RandomChance {
    /** The cat catches grandma's bow: one even turn in ten. */
    fun caught(): Boolean = Random.nextFloat() < 0.1f
}

/** The actor's part in the pair's activity is over: its activity is reset, not marked finished. */
fun Actor.finishActivity() {
    (this as SpineLandscapeActor).resetActivity()
}

/** Where an actor's skeleton stands: position[0] its world x, position[1] its depth. */
class Bounds(val position: FloatArray)

val SpineLandscapeActor.bounds: Bounds get() = Bounds(floatArrayOf(worldX, worldZ))

/** A location's depth. */
val Location.y: Float get() = worldZ()

/** The id of the script the cat runs now, if any. */
val CatActor.scriptId: String? get() = (script as? ScriptSpineActor)?.scriptId
