package grandpa

import action.Action
import action.WalkAction
import rs.lib.mp.pixi.DisplayContainer
import village.VillageLandscape

/**
 * The base of grandpa's scenes that roam a field of their own (the mushroom meadow) rather than go
 * to one spot: where he comes from, the field, the walk's turns.
 */
abstract class Actor(id: String) : GrandpaBase(id), WalkAction.Turns {
    /** Grandpa comes out of the house door. */
    class ComeOut : Action() {
        override fun onStart() {
            script.spineActor.setVisible(true)
            finish()
        }
    }

    /** Where grandpa comes into the scene: node [node], his house's door. */
    class Entrance(val node: Int) {
        fun isDoor(): Boolean = true
    }

    /** A depth line of the field, at world z [z]. */
    class Edge(private val z: Float) {
        fun getZ(): Float = z
    }

    /** The field's depth: from its [near] edge to its [far] one. */
    class WalkArea(private val near: Edge, private val far: Edge) {
        fun getNear(): Edge = near

        fun getFar(): Edge = far
    }

    /** The field the scene plays on, in the village's landscape and display container. */
    class Field(private val landscape: VillageLandscape, private val container: DisplayContainer, private val walkArea: WalkArea) {
        fun getLandscape(): VillageLandscape = landscape

        fun getContainer(): DisplayContainer = container

        fun getWalkArea(): WalkArea = walkArea
    }

    @JvmName("fieldOf")
    fun getScene(): Field = Field(landscape, village.container(), WalkArea(Edge(FIELD_NEAR_Z), Edge(FIELD_FAR_Z)))

    fun getEntrance(): Entrance = Entrance(DOOR_NODE)

    fun placeAtEntrance() {
        setPositionToNode(DOOR_NODE)
    }

    fun isInPhase(phase: Int): Boolean = sceneStage == phase

    /** His heading in degrees: 0 left, 180 right, as he faces. */
    fun getCurrentAngle(): Int = if (actorDirection == 1) 0 else 180

    /** The animation played as a walk turns him from [walkAnim]: the turn, on a turn. */
    override fun getTransitionAnimation(walkAnim: String, isTurn: Boolean): String? =
        if (isTurn) getRotationAnimation(walkAnim, false) else null

    /** Whether [baseAnim] is one of his walks. */
    open fun isWalkAnimation(baseAnim: String): Boolean = baseAnim.startsWith("walk/")

    companion object {
        /** His house's door. */
        const val DOOR_NODE = 2

        /** The depths of the mushroom meadow's near and far edges. */
        const val FIELD_NEAR_Z = 850f
        const val FIELD_FAR_Z = 1050f
    }
}
