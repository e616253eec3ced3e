package action

/** Finishes the script whose queue runs it; a pair hears it through the script's finish signal. */
class ScriptFinish : Action() {
    override fun onStart() {
        finish()
        script.finish()
    }
}
