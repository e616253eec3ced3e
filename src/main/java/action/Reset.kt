package action

import village.arena.ScriptSpineActor
import java.util.WeakHashMap

/**
 * A meeting point of linked scripts: the n-th Reset of a script waits until every linked script that
 * still runs has reached its own n-th Reset, so the scripts of a pair go on from it together. A script
 * run inside another one meets as the script it runs in (its root), the one that is linked.
 */
class Reset : Action() {
    private var count = 0

    override fun onStart() {
        val root = script.rootScript
        count = (reached[root] ?: 0) + 1
        reached[root] = count
        onUpdate(0f)
    }

    override fun onUpdate(dt: Float) {
        if (script.rootScript.linkedScripts.all { !it.isRunning || (reached[it] ?: 0) >= count }) finish()
    }

    companion object {
        private val reached = WeakHashMap<ScriptSpineActor, Int>()
    }
}
