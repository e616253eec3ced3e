/*
 * Cat beside the fishing grandpa, driven by the "fishing" and "fishing_sleep" keys on the event
 * bus. onStart sits the cat and turns on listening through a queued callback. Each routine ends
 * fishing once "fishing" is gone. If "fishing_sleep" is present and more than a minute has passed
 * since the last play, the cat either asks to be busted or runs the steal sequence, with equal
 * chance. Otherwise it sits for one second. The busy flag makes the handler ignore events during
 * the steal sequence.
 */
package app.scene

import village.arena.ScriptSpineActor
import animal.BaseCatActor
import animal.CatPose
import action.AnimationRequest
import action.Idle
import events.EventBus
import time.Clock
import app.telletra.FishingBustedBehavior
import rs.core.log
import kotlin.random.Random

class FishingCatActor() : CatActor2(), EventBus.EventListener {

    private var interactionResponse = 0

    private var listening = false

    private var busy = false

    private var interactionTarget: ScriptSpineActor? = null

    private fun endFishing() {
        // This removes the actor from every topic, stands the cat and goes idle.
        eventBus().unsubscribe(this)
        setPoseImmediate(CatPose.STAND)
        enqueueCommand(Idle())
    }

    private fun startFishing() {
        // These callbacks run around the steal animations. Marking busy drops events while they
        // play, and recording the play time restarts the one-minute wait.
        addCallback {
            busy = true
            getVillageScene().getCat().setLastPlayTime(Clock.now())
        }
        addAnimation("grandpa/fisher/to_bucket")
        addAnimation("grandpa/fisher/fishing_steal")
        addAnimation("grandpa/fisher/eat_fish")
        addCallback {
            // After eating, the cat faces direction2 and its pose is set to STAND.
            actorDirection = direction2
            getVillageScene().getCat().setPose(CatPose.STAND)
            busy = false
        }
        val script = CatIdleActor()
        // The idle actor runs with its start step disabled, so it never launches RestScript here.
        script.setEnabled(false)
        runScript(script)
        setPoseImmediate(CatPose.STAND)
        val sequence = BaseCatActor.Sequence(this.direction2)
        sequence.setLooping(true)
        enqueueCommand(sequence)
        setPoseImmediate(CatPose.SIT)
    }

    fun handleEvent(event: EventBus.Event) {
        // Until the callback queued in onStart has run, every event is dropped.
        if (!this.listening) {
            return
        }
        if (this.busy) {
            return
        }
        when (event.type) {
            "interaction_response" -> {
                this.interactionResponse = event.data as? Int ?: 0
                this.interactionTarget = event.actor as? ScriptSpineActor
            }
            "fishing_success" -> {
                log("cat, event: " + event.type)
                // Success discards all pending actions and loops the success animation in their
                // place.
                actionQueue.clear()
                val actionSupport = AnimationRequest("grandpa/fisher/fishing_success")
                actionSupport.setLooped(true)
                enqueueCommand(actionSupport)
            }
        }
    }

    private fun requestInteraction(): Boolean {
        // The response is cleared first so that an answer from an earlier request is not reused.
        this.interactionResponse = 0
        // Listeners answer synchronously through "interaction_response"
        eventBus().dispatch(EventBus.Event("interaction_request", this, currentTarget))
        if (this.interactionResponse == 1) {
            // An answer of 1 needs a ScriptSpineActor; the behavior switches only after the walk
            // to the bucket finishes.
            val target = checkNotNull(this.interactionTarget)
            addAnimation("grandpa/fisher/to_bucket")
            addCallback { setBehavior(FishingBustedBehavior(this, target)) }
            return true
        }
        return false
    }

    override fun onEvent(event: Any?) {
        handleEvent(event as EventBus.Event)
    }

    override fun runRoutine() {
        if (!eventBus().contains("fishing")) {
            endFishing()
            return
        }
        // 60000 ms is one minute since the cat's last play.
        if (eventBus().contains("fishing_sleep") && Clock.now() - getVillageScene().getCat().getLastPlayTime() > 60000L) {
            if (Random.nextFloat() < 0.5f) {
                // The result is ignored, so if no listener answers 1, this routine queues nothing.
                requestInteraction()
                return
            }
            startFishing()
            return
        }
        // With nothing else to do, the cat sits and checks again after a 1000 ms wait.
        playAnimation("sit/default")
        addWait(1000L)
    }

    override fun resetState() {
        getVillageScene().getCat().setPose(CatPose.STAND)
    }

    override fun unsubscribe() {
        eventBus().unsubscribe(this)
    }

    override fun subscribe() {
        eventBus().subscribe("interaction_response", this)
        eventBus().subscribe("fishing", this)
        eventBus().subscribe("fishing_success", this)
    }

    override fun onStart() {
        setPoseImmediate(CatPose.SIT)
        addCallback { listening = true }
    }

    companion object
}
