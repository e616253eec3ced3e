/*
 * Drives a winter ice-fishing activity. sitDown walks to the spot or sets up the grandpa, queues
 * the start, hole-drilling and second start animations, and attaches the bucket to the cat. Each
 * onEnterHook then queues one weighted random outcome among idle, sleep, a failed catch and a
 * success. While fishing_sleep is on the event bus, the grandpa keeps sleeping when
 * interactionRequested is set or an 80 percent roll succeeds, and after 180 seconds only the
 * finish steps are queued. Actions put fish, garbage and glare attachments on the spine object,
 * onStateChanged clears them on every state change, and the gold fish gets a golden tint every
 * tick.
 */
package grandpa

import app.scene.FishingCatActor
import action.Action
import action.AnimationRequest
import action.Idle
import village.action.Stand
import action.Wait
import color.ColorTransforms
import color.Interpolator
import events.EventBus
import geom.Vec2
import geom.Vec4
import geom.Vectors
import spine.actor.SpineLandscapeActor
import actorscript.ActorHelper
import village.arena.ScriptSpineActor
import kotlin.random.Random

/** Winter fishing scene for the grandpa. */
class WinterFishingScene : GrandpaBase("grandpa_winter_fishing"), EventBus.EventListener {

    /**
     * Set when a success starts and read on each tick to decide whether the gold-fish tint runs.
     */
    private var caughtFish: String = ""
    /**
     * Set by an interaction request from a FishingCatActor; while it is true, onEnterHook keeps
     * queueing sleep as long as fishing_sleep is on the bus.
     */
    private var interactionRequested: Boolean = false

    // ── Fishing animations ────────────────────────────────────────────────────

    inner class SleepAnimation : AnimationRequest(
        "winter_fishing/sleep/default"
    ) {
        private val label = "winter_fishing/sleep/default"

        override val name: String get() = label

        override fun onStart() {
            spineWrapper.playSound("snore.ogg")
            super.onStart()
        }
    }

    inner class FishFailAnimation(
        private val animationName: String
    ) : AnimationRequest(animationName) {

        private val eventName = "fishingFail"

        /**
         * Both fail variants report the same name, fishingFail, whichever animation they play.
         */
        override val name: String get() = eventName

        override fun onStart() {
            super.onStart()
            // fail_cola always shows the cola garbage; the plain fail picks a random garbage name
            // from the catalog.
            val garbageAsset = if (animationName == "winter_fishing/fail_cola") {
                "cola"
            } else {
                Catalog.garbageNames().random()
            }
            spineObject.setAttachment("garbage", garbageAsset)
        }
    }

    inner class ActionAnimation(private val animationName: String) : Action() {

        private val actionLabel = "action($animationName)"

        override val name: String get() = actionLabel

        override fun onStart() {
            // Track 0 is also the track whose entry onTick reads for the gold-fish timing.
            animator.play(0, animationName, false)

            when (animationName) {
                "winter_fishing/start" -> {
                    cat.setActivity("bucket")
                }
                "winter_fishing/success" -> {
                    caughtFish = Catalog.fishNames().random()
                    spineObject.setAttachment("fish", caughtFish)
                    // The glare attachment is set only when the fish is the first name in the
                    // catalog.
                    if (caughtFish == Catalog.fishNames().first()) {
                        spineObject.setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
                    }
                }
            }
        }

        override fun onTick(delta: Float) {
            if (animationName == "winter_fishing/success" && caughtFish == "gold_fish") {
                // About 6.17 seconds of track time; the fish and glare slots are tinted only
                // before that point.
                val fishAnimDuration = 185f / 30f
                val t = checkNotNull(spineActor.trackEntries[0])
                val trackTime = t.getTrackTime()
                val alpha = Interpolator.lerpClamped(elapsedSeconds, 60f, 0.5f)

                val baseColor = ColorTransforms.compose(spineObject.requestColorTransform())
                landscapeView.getLightingModel().applyTint(
                    baseColor,
                    spineActor.distanceMeters, "light"
                )

                val curColor = ColorTransforms.multiply(baseColor, Vec4(1f, 1f, 1f, alpha))
                if (trackTime < fishAnimDuration) {
                    // The glare gets the same color at three quarters of the fish's alpha.
                    val gleamColor = ColorTransforms.multiply(curColor, Vec4(1f, 1f, 1f, 0.75f))
                    spineObject.setSlotColorTransform("fish", curColor, true)
                    spineObject.setSlotColorTransform("fx_0003_glare_3", gleamColor, true)
                }

                val cumulationStart = 64f / 30f
                val cumulationEnd = 213f / 30f
                // Maps track time onto the span from about 2.13 to 7.1 seconds, and the result
                // scales how strongly the gold hue is added.
                val t2 = Vectors.remap(cumulationStart, cumulationEnd, trackTime)
                val tintColor = spineObject.requestColorTransform()
                val goldHue = Vec4(1f, 0.9f, 0.3f, (alpha * t2) * 0.5f)
                landscapeView.getLightingModel().applyTint(tintColor, spineActor.distanceMeters, "ground")
                // Each color channel gains the hue channel times the hue's alpha; with alpha and
                // t2 both at 1 the weight is 0.5, which adds 0.5, 0.45 and 0.15 to red, green and
                // blue.
                tintColor[0] += goldHue.components()[0] * goldHue.components()[3]
                tintColor[1] += goldHue.components()[1] * goldHue.components()[3]
                tintColor[2] += goldHue.components()[2] * goldHue.components()[3]
                spineObject.applyColorTransform()
            }

            fireOnce(0, delta) {
                // On finish, the bucket goes back to the cat with the same arguments used in
                // sitDown.
                if (animationName == "winter_fishing/finish") {
                    cat.attach(1, 1, "bucket", null, 0f, 1f, Vec2(0f, -40f))
                }
            }
        }
    }

    // ── Sleep / idle helpers ──────────────────────────────────────────────────

    companion object {
        private const val SLEEP_INTERACTION_CHANCE = 0.8f
        private const val IDLE_WEIGHT = 0.7f
        private const val SLEEP_WEIGHT = 0.4f   // conditional on not IDLE
        private const val FAIL_WEIGHT = 0.3f    // conditional on not IDLE/SLEEP
        private const val COLA_FAIL_WEIGHT = 0.3f  // conditional on FAIL
    }

    private fun startSleep() {
        eventBus().post(AppearEvent("fishing_sleep"))
        playAnimation("winter_fishing/sleep/start")
    }

    private fun playSleepFinish() {
        eventBus().setState("fishing_sleep")
        playAnimation("winter_fishing/sleep/finish")
    }

    private fun queueFinishSteps() {
        enqueueCommand(ActionAnimation("winter_fishing/finish"))
        enqueueCommand(Wait(2))
        enqueueCommand(Stand())
        enqueueCommand(getJoyAnimations())
        enqueueCommand(Idle())
    }

    // ── Event handling ────────────────────────────────────────────────────────

    override fun handleEvent(baseAnim: String): Boolean = false

    override val isAvailable: Boolean get() {
        return super.isAvailable && season == "winter"
    }

    override fun onEnterHook() {
        // After 180 seconds the state becomes fishing and only the finish steps are queued.
        if (elapsedSeconds > 180f) {
            eventBus().setState("fishing")
            queueFinishSteps()
            return
        }

        // Handle sleep state transitions
        if (eventBus().contains("fishing_sleep")) {
            // A pending interaction or the roll keeps the grandpa sleeping and skips the outcome
            // pick; otherwise the sleep finish plays and a new outcome is still chosen below.
            if (interactionRequested || Random.nextFloat() < SLEEP_INTERACTION_CHANCE) {
                enqueueCommand(SleepAnimation())
                return
            }
            playSleepFinish()
        }

        // Pick next animation sequence
        val rng = Random
        // Each weight is tested against a fresh nextFloat, so the overall odds are idle 0.7, sleep
        // 0.3 × 0.4 = 0.12, success 0.3 × 0.6 × 0.7 = 0.126 and fail 0.054, of which cola takes
        // 0.0162.
        if (rng.nextFloat() < IDLE_WEIGHT) {
            enqueueCommand(ActionAnimation("winter_fishing/idle"))
        } else if (rng.nextFloat() < SLEEP_WEIGHT) {
            startSleep()
        } else if (rng.nextFloat() < FAIL_WEIGHT) {
            if (rng.nextFloat() < COLA_FAIL_WEIGHT) {
                enqueueCommand(FishFailAnimation("winter_fishing/fail_cola"))
            } else {
                enqueueCommand(FishFailAnimation("winter_fishing/fail"))
            }
        } else {
            enqueueCommand(ActionAnimation("winter_fishing/success"))
        }
    }

    override fun onPrepareScript() {
        super.onPrepareScript()
        // The bucket is built hidden with the grandpa assets and the bucket skeleton, and is added
        // to the scene container when its async load completes.
        val bucket = SpineLandscapeActor(landscapeView)
        bucket.isVisible = false
        bucket.name = "bucket"
        bucket.assetName = "grandpa"
        bucket.atlasPath = "grandpa"
        bucket.setSkinNames(arrayOf("bucket.skel"))
        bucket.activity = "animation"
        bucket.setScale(1f)
        bucket.loadAsync { actor -> addSceneChild(this, bucket, actor) }
    }

    private fun addSceneChild(
        scene: WinterFishingScene,
        child: SpineLandscapeActor,
        unused: SpineLandscapeActor
    ) {
        // If the village scene is already disposed when the load completes, the bucket is not
        // added.
        if (!scene.villageScene.isDisposed) {
            scene.villageScene.container().addChild(child)
        }
    }

    fun handleInteractionRequest(event: EventBus.Event) {
        if (event.type == "interaction_request") {
            // A null actor throws IllegalStateException, and senders other than FishingCatActor
            // are ignored.
            val sender = checkNotNull(event.actor)
            if (sender is FishingCatActor) {
                interactionRequested = true
                // Throws IllegalStateException when fishing_sleep is not on the bus, after
                // interactionRequested has already been set.
                check(eventBus().contains("fishing_sleep"))
                eventBus().post(EventBus.Event("interaction_response", this, 1))
            }
        }
    }

    override fun onStateChanged(v: Action) {
        // Clearing all three attachments on every state change keeps the fish, garbage or glare of
        // one animation out of the next.
        spineObject.setAttachment("garbage", "")
        spineObject.setAttachment("fish", "")
        spineObject.setAttachment("fx_0003_glare_3", "")
        super.onStateChanged(v)
    }

    override fun unsubscribe() {
        eventBus().unsubscribe(this)
    }

    override fun onEvent(o: Any?) = handleInteractionRequest(o as EventBus.Event)

    override fun subscribe() {
        eventBus().subscribe("interaction_request", this)
    }

    override fun sitDown() {
        eventBus().post(AppearEvent("fishing"))

        // With flag 1 the grandpa walks to scene point 18 and faces direction 1; otherwise
        // setupActor is used.
        if (hasFlag(1)) {
            walkToScene(18)
            setActorDirection(1)
        } else {
            setupActor()
        }

        enqueueCommand(Wait(40))
        enqueueCommand(ActorHelper.Turn(1))
        // The start action also sets the cat's activity to bucket.
        enqueueCommand(ActionAnimation("winter_fishing/start"))
        enqueueCommand(ActionAnimation("winter_fishing/drill_hole"))
        enqueueCommand(ActionAnimation("winter_fishing/start_2"))
        cat.attach(1, 1, "bucket", null, 0f, 1f, Vec2(0f, -40f))
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        // The start, success and both fail animations begin with no transition delay; every other
        // pair uses the base delay.
        return if (listOf(
                "winter_fishing/start", "winter_fishing/success",
                "winter_fishing/fail", "winter_fishing/fail_cola"
            ).contains(next)
        ) {
            0f
        } else {
            super.getTransitionDelay(cur, next)
        }
    }
}
