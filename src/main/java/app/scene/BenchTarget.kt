/*
 * Describes the bench spot as a looping, interactive target on bench terrain that hands control to
 * a CatAttachActor script. It is offered only once the story flags include grandma_bench.
 */
package app.scene

import scripting.Target
import location.Location
import village.arena.SpineScene
import task.Continuation

class BenchTarget(private val script: CatActor2) : Target(Location.Terrain.BENCH) {
    init {
        duration = 34
        setOffset(40f)
        range = arrayOf<Float?>(0f, 97.5f)
        setPriority(1)
        setWaypoints(arrayOf<SpineScene.Waypoint?>(SpineScene.Waypoint(1)))
        isLooping = true
        isInteractive = true
    }

    override fun isAvailable(): Boolean {
        return script.storyFlags.contains("grandma_bench")
    }

    override fun createScript(): Continuation {
        return CatAttachActor()
    }
}
