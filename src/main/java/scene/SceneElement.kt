package scene

/** What a behaviour belongs to: the scene that plays it. */
interface SceneElement
