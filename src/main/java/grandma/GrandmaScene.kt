package grandma

import action.AnimationRequest

/**
 * Grandma's side of a scene played with another actor: the pair's thinking queues her clips as
 * [Anim]s; what she does is chosen by the pair, not here.
 */
open class GrandmaScene(id: String = "grandma_scene") : GrandmaScript(id) {
    /** One of grandma's clips, played on track 0 to its end. */
    inner class Anim(name: String) : AnimationRequest(name)

    /** Grandma pets the dog lying beside her. */
    inner class PetDogAnim(name: String) : AnimationRequest(name)
}
