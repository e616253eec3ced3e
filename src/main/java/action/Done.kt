package action

/** Ends the script that queued it: what was queued after it does not run. */
class Done : Action() {
    override fun onStart() {
        finish()
        script.finish()
    }
}
