package action

/**
 * Ends the script that queued it: at once when nothing was queued after it, otherwise once what was
 * queued after it (a last callback) has run.
 */
class Done : Action() {
    override fun onStart() {
        finish()
        if (script.actionQueue.isEmpty()) script.finish() else script.enqueueCommand(Done())
    }
}
