package scene

/** The scene the village plays; none while its characters live their own lives. */
enum class SceneEnum {
    NONE
}
