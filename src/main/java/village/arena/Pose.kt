package village.arena

/** A dog's body pose. */
enum class Pose {
    STAND,
    SIT,
    LIE
}
