package village.arena

/** The village's drawing layers, each with the pseudo-depth that sorts what is drawn on it. */
enum class DepthLayer(val pseudoZ: Float) {
    GROUND(0f),
    ROOF(500f)
}
