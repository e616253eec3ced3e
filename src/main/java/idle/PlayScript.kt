package idle

import village.dog.DogBase

/** The dog barks and digs. */
class PlayScript : DogBase("play") {
    override fun doStart() {
        playAnimation("idle/barks")
        playAnimation("idle/digs_active")
        advance()
    }
}
