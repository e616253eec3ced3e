/*
 * Describes the milk bowl spot on bench terrain, placed at FoodState.bowlOffset with three
 * waypoints and a random starting point. It runs DrinkMilkActor while the food state reports a
 * bowl that is present and not empty. foodState is re-read from the script's village scene on each
 * access.
 */
package app.scene

import scripting.Target
import location.Location
import yo.nativeland.village.FoodState
import village.arena.SpineScene
import task.Continuation

class MilkBowlTarget(private val script: CatActor2) : Target(Location.Terrain.BENCH) {
    private val foodState: FoodState
        get()= script.villageScene.foodState

    init {
        this.duration = 2
        setOffset(FoodState.bowlOffset)
        this.range = arrayOf<Float?>(2f, 78f)
        this.setWaypoints(
            arrayOf(
                SpineScene.Waypoint(1),
                SpineScene.Waypoint(2),
                SpineScene.Waypoint(3, 2)
            )
        )
        this.isLooping = true
        this.isInteractive = true
        this.isRandomStart = true
    }

    override fun isAvailable(): Boolean {
        return this.foodState.isPresent && !this.foodState.isEmpty
    }

    override fun createScript(): Continuation {
        return DrinkMilkActor()
    }

    override fun toString(): String {
        return "TargetCatMilkBowl"
    }
}
