package village.arena

/** Depths (world z) of the village's scenery. */
object SceneDepth {
    private const val HORIZON_Z = 10000f

    /** Where the ground meets the horizon line. */
    fun horizonZ(): Float = HORIZON_Z

    /** The greatest pseudo depth of the scenery: what draws above it is in front of everything. */
    fun getMaxPseudoZ(): Float = HORIZON_Z
}
