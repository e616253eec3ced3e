package action

import village.arena.ScriptSpineActor
import java.util.WeakHashMap

/**
 * A meeting point of linked scripts: the n-th Reset of a script waits until every linked script that
 * still runs has reached its own n-th Reset, so the scripts of a pair go on from it together.
 */
class Reset : Action() {
    private var count = 0

    override fun onStart() {
        count = (reached[script] ?: 0) + 1
        reached[script] = count
        onUpdate(0f)
    }

    override fun onUpdate(dt: Float) {
        if (script.linkedScripts.all { !it.isRunning || (reached[it] ?: 0) >= count }) finish()
    }

    companion object {
        private val reached = WeakHashMap<ScriptSpineActor, Int>()
    }
}
