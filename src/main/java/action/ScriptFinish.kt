package action

/**
 * Finishes the script of a pair whose queue runs it: the script itself, or the linked script it runs
 * inside. The pair hears it through that script's finish signal.
 */
class ScriptFinish : Action() {
    override fun onStart() {
        finish()
        Reset.linkedScript(script).finish()
    }
}
