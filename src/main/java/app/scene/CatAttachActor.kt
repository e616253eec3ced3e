/*
 * Cat actor that sits with grandma. Each routine asks other listeners over the event bus whether
 * to interact, and switches to PetCatBehavior when the answer is 1. Otherwise it yawns and waits a
 * random number of whole seconds before asking again. attachToSlot parents the cat's skeleton onto
 * grandma's "cat" slot and hides the cat's own actor; detachFromSlot undoes both steps.
 */
package app.scene

import village.arena.ScriptSpineActor
import actions.Delay
import events.EventBus
import grandma.Grandma
import geom.Vec2
import time.Clock
import app.telletra.PetCatBehavior

class CatAttachActor() : CatActor2(), EventBus.EventListener {

    private var interactionResult = 0

    private var interactionTarget: ScriptSpineActor? = null

    private fun scheduleDelay() {
        // The random whole-second count is multiplied by 1000 because Delay takes milliseconds.
        enqueueCommand(Delay(random.nextLong(2L, 10L) * 1000L))
    }

    private fun getSkeletonHost(): Grandma {
        return getVillageScene().grandma
    }

    override fun onTick() {
        if (finished) {
            finish()
        }
    }

    /**
     * Once 60 seconds have elapsed, the routine only finishes when the finished flag is set and
     * otherwise does nothing. Before that, a request that leaves no behavior set plays the yawn
     * and schedules the delay.
     */
    override fun runRoutine() {
        if (elapsedSeconds >= 60f) {
            if (finished) {
                finish()
                return
            }
        } else if (!requestInteraction()) {
            playAnimation("idle/yawns_in_profile")
            scheduleDelay()
            return
        }
    }

    override fun resetState() {
        getVillageScene().getCat().setLastGrandmaBenchTime(Clock.now())
    }

    private fun requestInteraction(): Boolean {
        // The result is cleared first so that an answer left over from an earlier request is not
        // reused.
        interactionResult = 0
        // Listeners answer synchronously through "interaction_response"
        eventBus().dispatch(EventBus.Event("interaction_request", this, currentTarget))
        if (interactionResult == 1) {
            // An answer of 1 whose actor is not a ScriptSpineActor throws IllegalStateException
            // here.
            val target = checkNotNull(interactionTarget)
            setBehavior(PetCatBehavior(this, target))
        }
        // This returns true whenever any behavior is set, including one set before this call.
        return behavior != null
    }

    fun attachToSlot() {
        // num rescales the offset into grandma's space. For example, a cat scale of 0.5 against
        // grandma's 1.0 turns (135 + 10, 90 + 28) = (145, 118) into (72.5, 59).
        val num = spineActor.screenScale / getSkeletonHost().screenScale
        val other = Vec2((sitOffset.data()[0] + 10f) * num, (sitOffset.data()[1] + 28f) * num)
        getSkeletonHost().spine.attachSkeletonToSlot("cat", "cat", 0f, -num, 0f, 0f, 0f, other.data()[0], other.data()[1], 0f, true, spineActor.spine)
        // The cat stays hidden while attached, so isHidden reflects whether it is attached.
        actor.setVisible(false)
    }

    fun detachFromSlot() {
        getSkeletonHost().spine.removeSkeletonFromSlot("cat")
        actor.setVisible(true)
    }

    fun isHidden(): Boolean {
        return !actor.isVisible
    }

    override fun unsubscribe() {
        eventBus().unsubscribe("interaction_response", this)
    }

    override fun onEvent(event: Any?) {
        handleEvent(event as EventBus.Event)
    }

    fun handleEvent(event: EventBus.Event) {
        // Stage input is cleared for every event received, before the type is checked.
        landscapeView.stage.input.clear()
        if (event.type == "interaction_response") {
            // Data that is not an Int counts as 0, which means no interaction.
            interactionResult = event.data as? Int ?: 0
            interactionTarget = event.actor as? ScriptSpineActor
        }
    }

    override fun subscribe() {
        eventBus().subscribe("interaction_response", this)
    }

    companion object {
        private val sitOffset: Vec2  = Vec2(135f, 90f)

        private val standOffset: Vec2 = Vec2(270f, 0f)

        fun getStandOffset(): Vec2 {
            return standOffset
        }
    }
}
