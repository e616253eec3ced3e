package village.cats

import events.EventBus
import grandma.GrandmaScene

/**
 * Grandma sits on the bench and takes the cat that comes to her: she answers the cat's
 * "interaction_request" with 1 (yes, with this script as her side of the petting), then plays her side
 * of it; until a cat comes she waits.
 */
class BenchGrandma : GrandmaScene("grandmaBench"), EventBus.EventListener {
    private var answered = false

    override fun doStart() {
        super.doStart()
        eventBus().subscribe("interaction_request", this)
    }

    /** Until a cat comes, grandma waits on the bench. */
    override fun onEnterHook() {
        delay(500L)
    }

    override fun onEvent(event: Any?) {
        val e = event as EventBus.Event
        if (e.type != "interaction_request" || answered) return
        answered = true
        eventBus().dispatch(EventBus.Event("interaction_response", this, 1))
    }

    override fun doFinish() {
        super.doFinish()
        eventBus().unsubscribe(this)
    }
}
