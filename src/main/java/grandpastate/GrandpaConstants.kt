package grandpastate

/** Names of grandpa's skeleton that several of his scripts share. */
object GrandpaConstants {
    /** His mood exits from the house: happy, sad. */
    val homeOutAnimations = arrayOf("home_out/homeout_happy", "home_out/homeout_sad")

    /** The slots shown only with the skins that keep them opaque. */
    val slotNames = arrayOf("naked_flowers", "naked_gray", "naked_strip")

    /** Poses he gets up from into a walk. */
    val poseAnimations = setOf("sit/idle", "sunbathe/finish", "cup/end", "fitness/breath_after_workout")

    val headAnimations = arrayOf("head/idle", "head/shake")
}
