/*
 * Base class for the cat scene actors, built on BaseCatActor. It sets the walking speed once at
 * construction and passes each post-update on to the spine object's listeners. It also randomizes
 * the walk scale, eases worldZ toward a target only while zSmoothTime stays positive, and shortens
 * or removes the blend delay for certain pairs of animations.
 */
package app.scene

import animal.BaseCatActor
import kotlin.math.exp
import kotlin.random.Random

abstract class CatActor2() : BaseCatActor("cat") {

    init {
        motionParams.setSpeed(2f);
    }

    private var zSmoothTime: Float = 0f

    private var zSmoothTarget = 0f

    val cat: CatActor get() = spineActor as CatActor

    override fun postUpdate() {
        super.postUpdate()
        spineObject.onPostUpdate.dispatch(spineObject)
    }

    override fun applyRandomScale() {
        super.applyRandomScale()
        // The walk scale is uniform in [0.9, 1.1), so cats walk within about ten percent of the
        // base scale.
        spineActor.walkScale = 0.9f + Random.nextFloat() * 0.2f
    }

    override fun updateZSmoothing(dt: Long) {
        super.updateZSmoothing(dt)
        // dt is in milliseconds. For example, dt = 16 gives s = 0.016 and a factor of exp(-0.032),
        // about 0.969, so each frame closes roughly 3% of the gap to the target.
        val s = dt * 0.001f
        if (zSmoothTime > 0f) {
            zSmoothTime -= s
            // Exponential approach of worldZ toward zSmoothTarget
            spineActor.worldZ = zSmoothTarget + (spineActor.worldZ - zSmoothTarget) * exp(-s * 2f)
        }
    }

    /**
     * The pairs are checked in order and the first match wins. The last two cases return 0 for any
     * next animation, so leaving those scene animations never waits. Every other pair falls back
     * to the base class.
     */
    override fun getTransitionDelay(cur: String, next: String): Float {
        if (cur == "walk/0" && next == "walk/turn") {
            return 0.1f
        }
        if (cur == "run/0" && next == "run/turn") {
            return 0.1f
        }
        if (cur.startsWith("idle/") && next == "walk/start") {
            return 0.3f
        }
        if (cur == "walk/stop" && next.startsWith("idle/")) {
            return 0.4f
        }
        if (cur == "walk/0" && next.startsWith("idle/")) {
            return 0.25f
        }
        if (cur.startsWith("idle/") && next == "walk/0") {
            return 0.25f
        }
        if (cur == "scene/grandma_pet/end") {
            return 0.0f
        }
        if (cur == "grandpa/fisher/fishing_busted") {
            return 0.0f
        }
        return super.getTransitionDelay(cur, next)
    }

    companion object
}
