package grandpastate

/** Names of grandpa's skeleton that several of his scripts share. */
object GrandpaConstants {
    /** His mood exits from the house: happy, sad. */
    val homeOutAnimations = arrayOf("home_out/homeout_happy", "home_out/homeout_sad")

    /** The slots shown only with the skins that keep them opaque. */
    val slotNames = arrayOf("naked_flowers", "naked_gray", "naked_strip")

    /** Poses he gets up from into a walk. */
    val poseAnimations = setOf("sit/idle", "sunbathe/finish", "cup/end", "fitness/breath_after_workout")

    /** His short mini-scenes where he stands. */
    val miniScenes = arrayOf("mini_scene/forgot_something", "mini_scene/it_seemed", "mini_scene/look_in_the_sky", "mini_scene/scratch_beard", "mini_scene/scratch_head")

    val headAnimations = arrayOf("head/idle", "head/shake")
}
