package village.action

import action.Action
import rs.core.p

/** Notes in the log, when the queue reaches it, whether the chicken was ready as it was queued. */
class SetChickenReady(private val ready: Boolean) : Action() {
    override val name: String
        get() = "setChickenReady($ready)"

    override fun onStart() {
        p("chicken ready: $ready")
        finish()
    }
}
