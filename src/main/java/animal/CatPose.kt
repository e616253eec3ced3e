package animal

/** The cat's body pose, in the order the pose changes step through. */
enum class CatPose {
    STAND,
    SIT,
    LIE,
    LIE_BACK
}
