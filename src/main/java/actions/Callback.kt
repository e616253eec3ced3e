package actions

import action.Action

/** Calls [callback] with itself and finishes. */
class Callback(private val callback: (Action) -> Unit) : Action() {
    override fun onStart() {
        callback(this)
        finish()
    }
}
