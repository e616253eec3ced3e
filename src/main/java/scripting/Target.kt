package scripting

import geom.Vec2
import location.Location
import navigation.Navigation
import village.arena.AnimTask
import village.arena.GroundLayout
import village.arena.ScriptSpineActor

/**
 * A spot on a terrain that the cat goes to for a scene: [offset] from the terrain's zone, the cat
 * standing anywhere in [range] around it. Scenes rank by priority.
 */
abstract class Target(val terrain: Location.Terrain) : AnimTask() {
    /** How long the scene lasts, in seconds. */
    var duration = 0
    var range: Array<Float?> = arrayOf(0f, 0f)
    var isLooping = false
    var isInteractive = false
    var isRandomStart = false

    init {
        setStartTerrain(terrain)
    }

    /** Whether the village is such that the scene can be played now. */
    abstract fun isAvailable(): Boolean

    override fun canStart(): Boolean = isAvailable()

    /** Whether the cat of [script] may take this target from where it is: it is on its terrain. */
    fun isValidFor(script: ScriptSpineActor): Boolean {
        val actor = script.spineActor as? CharacterActor ?: return false
        return actor.terrain == terrain
    }

    override fun spot(nav: Navigation, from: Vec2): Vec2 {
        val zone = GroundLayout().zone(terrain)
        return Vec2(zone.x + offset().data()[0], zone.z)
    }
}
