package spine.actor

/**
 * How an animation is played on a track: [queue] after the current one, from [initialOffset] seconds
 * in, mixed from the one before over [mix] seconds (NaN: the script's transition delay), at [timeScale].
 * [clearFirst] empties the track before, so nothing is mixed or queued.
 */
data class TrackConfig(
    val name: String,
    val loop: Boolean = false,
    val queue: Boolean = false,
    val clearFirst: Boolean = false,
    val initialOffset: Float = 0f,
    val mix: Float = Float.NaN,
    val timeScale: Float = 1f
)
