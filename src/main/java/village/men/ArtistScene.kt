package village.men

import action.AnimationRequest
import village.arena.ScriptSpineActor

/** The artist at his easel: the pair's thinking queues his painting clips as [Anim]s. */
class ArtistScene : ScriptSpineActor("artist") {
    /** One of the artist's clips, played on track 0 to its end. */
    inner class Anim(name: String) : AnimationRequest(name)

    /**
     * The painting's steps: each step's main clip, and the extra clip that may come before it; the
     * extra list has one more, played after the last step.
     */
    class Clips(private val main: List<String>, private val extra: List<String>) {
        fun mainClips(): List<String> = main

        fun extraClips(): List<String> = extra
    }

    companion object {
        val clips = Clips(
            (1..6).map { "artist/monalisa/paint_$it" },
            (1..7).map { "artist/monalisa/look_$it" },
        )
    }
}
