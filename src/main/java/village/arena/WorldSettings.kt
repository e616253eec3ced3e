package village.arena

/**
 * The settings of the village's world: whether its extra scenes (such as grandpa's arrival at the
 * pond) are on, and how far its story has come, 0..1.
 */
class WorldSettings(private val enabled: Boolean = true, private val progress: Float = 0f) {
    fun isEnabled(): Boolean = enabled

    fun getProgress(): Float = progress
}
