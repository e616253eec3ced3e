package action

/**
 * Finishes the script whose queue runs it, with the scripts it runs inside: its root script. A pair
 * hears it through that script's finish signal.
 */
class ScriptFinish : Action() {
    override fun onStart() {
        finish()
        script.rootScript.finish()
    }
}
