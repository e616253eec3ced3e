package village.arena

/** Depths (world z) of the village's scenery. */
object SceneDepth {
    private const val HORIZON_Z = 10000f

    /** Where the ground meets the horizon line. */
    fun horizonZ(): Float = HORIZON_Z
}
