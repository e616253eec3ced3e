package behavior

import action.Action

/** The cat settles where it is: it stops moving. */
class SettleAction : Action() {
    override fun onStart() {
        script.stopActor()
        finish()
    }
}
