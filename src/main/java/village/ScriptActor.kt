package village

import village.arena.ScriptSpineActor

/** A script of a village actor that may loop. */
abstract class ScriptActor(id: String) : ScriptSpineActor(id) {
    var looping = false
}
