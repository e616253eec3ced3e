package tasks

import app.scene.CatActor2
import village.CatActorTarget

/** The cat runs off toward [target], playing the queued animations in turn. */
class CatRunTask(private val target: CatActorTarget) : CatActor2() {
    private val anims = mutableListOf<String>()

    fun queueAnim(name: String) {
        anims.add(name)
    }

    override fun onStart() {
        anims.forEach { addAnimation(it) }
    }
}
