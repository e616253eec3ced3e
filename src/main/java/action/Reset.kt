package action

import village.arena.ScriptSpineActor
import java.util.WeakHashMap

/**
 * A meeting point of linked scripts: the n-th Reset of a script waits until every linked script that
 * still runs has reached its own n-th Reset, so the scripts of a pair go on from it together. A script
 * run inside a linked one meets as that one.
 */
class Reset : Action() {
    private var count = 0

    override fun onStart() {
        val linked = linkedScript(script)
        count = (reached[linked] ?: 0) + 1
        reached[linked] = count
        onTick(0f)
    }

    override fun onTick(dt: Float) {
        if (linkedScript(script).linkedScripts.all { !it.isRunning || (reached[it] ?: 0) >= count }) finish()
    }

    companion object {
        private val reached = WeakHashMap<ScriptSpineActor, Int>()

        /** The script of a pair that [script] plays in: itself or the nearest script it runs inside that is linked. */
        fun linkedScript(script: ScriptSpineActor): ScriptSpineActor =
            generateSequence(script) { it.parent as? ScriptSpineActor }.firstOrNull { it.linkedScripts.isNotEmpty() } ?: script
    }
}
