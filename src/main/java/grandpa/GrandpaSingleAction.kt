/*
 * Runs one short grandpa scene chosen by variant. It either plays at the house door or walks a
 * path to feed the chickens. doStart places the hidden actor at nav node 2 and maps variant to an
 * action class. Door actions are queued alone; the feed case walks out through each path node,
 * feeds, walks the same nodes back, stands and finishes, and Idle is queued last either way. Door
 * actions show grandpa beside node 2, play his animation together with the house door animation,
 * and hide him at node 2 again once track 0 completes.
 */
package grandpa

import village.arena.SceneDepth
import color.ColorTransforms
import color.Interpolation
import geom.Color
import geom.Vec2
import geom.Vec3
import geom.Vectors
import action.Action
import script.ActionMap
import action.Idle
import village.action.MoveOffset
import village.action.Stand

class GrandpaSingleAction(private val variant: Int) : GrandpaBase("grandpa_single_action") {
    /**
     * Shared by every FeedChickenAction of this actor. Each onStart sets it again, and the first
     * tick past 15% of the animation clears it, so feed is scattered once per run.
     */
    private var feedEnabled = true
    /**
     * Maps each action class to a factory. doStart builds the actions through it with
     * states.create.
     */
    private val states = ActionMap()

    init {
        states.register(ShakeFistAction::class) { ShakeFistAction() }
        states.register(FeedChickenAction::class) { FeedChickenAction() }
        states.register(GunAction::class) { GunAction() }
        states.register(PeepOutAction::class) { PeepOutAction() }
        states.register(PeepOutCandleAction::class) { PeepOutCandleAction() }
    }

    override fun onEnterHook() {
    }

    override fun doStart() {
        // Grandpa starts hidden at node 2, two units further along z. The door actions later
        // reposition him themselves.
        val stargate = nav.node(2).position()
        getDisplay().setWorldX(stargate.data()[0])
        getDisplay().setWorldZ(stargate.data()[1] + 2f)
        getDisplay().setVisible(false)

        val doorOpenDelays = listOf(9, 0, 1, 3)
        // variant indexes this array from 0 to 5, and any other value throws
        // ArrayIndexOutOfBoundsException. For example, 3 gives GunAction, and both 1 and 2 give
        // FeedChickenAction.
        val actionClass = arrayOf(
            ShakeFistAction::class,
            FeedChickenAction::class,
            FeedChickenAction::class,
            GunAction::class,
            PeepOutAction::class,
            PeepOutCandleAction::class
        )[variant]
        val closeDoor = listOf(ShakeFistAction::class, GunAction::class, PeepOutAction::class, PeepOutCandleAction::class)
        // Every class except FeedChickenAction is in this list, so the walking branch runs only
        // for the feed variants.
        if (actionClass in closeDoor) {
            enqueueCommand(states.create(actionClass))
        } else {
            // Walk to the target node, perform the action there and walk back along the same path
            val doorDelay = doorOpenDelays.random()
            val delaySeconds = if (actionClass == FeedChickenAction::class) 20 else doorDelay
            val path = nav.findPath(worldPosition, delaySeconds)
            setupActor()
            // Starts at index 1, skipping path[0]. The loop back runs from size−2 down to 0. For a
            // four-node path he moves to 1, 2, 3, then back to 2, 1, 0.
            for (i in 1 until path.size) {
                enqueueCommand(MoveOffset(path[i], MoveOffset.Mode.MOVE))
            }
            enqueueCommand(states.create(actionClass))
            if (actionClass == FeedChickenAction::class) {
                // A second feed action is queued straight after the one from states. Its onStart
                // sets feedEnabled again, so that run can scatter feed too.
                enqueueCommand(FeedChickenAction())
            }
            for (i in path.size - 2 downTo 0) {
                enqueueCommand(MoveOffset(path[i], MoveOffset.Mode.MOVE))
            }
            enqueueCommand(Stand())
            enqueueCommand(createFinishCommand())
        }
        // Queued in both branches, after the door action or after the finish command.
        enqueueCommand(Idle())
    }

    override fun getRotationAnimation(walkAnim: String, body: Boolean): String {
        val elevatedPoseAnims = arrayOf(
            "mini_scene/shake_ones_fist",
            "feed_chicken",
            "schaman",
            "mini_scene/go_out_with_a_gun",
            "mini_scene/peep_out",
            "mini_scene/peep_out_candle"
        )
        // Only an exact name match maps to "rotation/0". Anything else goes to the parent class.
        for (anim in elevatedPoseAnims) {
            if (walkAnim == anim) {
                return "rotation/0"
            }
        }
        return super.getRotationAnimation(walkAnim, body)
    }

    override fun getTransitionDelay(cur: String, next: String): Float {
        // The four door animations start with no transition delay.
        when (next) {
            "mini_scene/shake_ones_fist", "mini_scene/peep_out", "mini_scene/peep_out_candle", "mini_scene/go_out_with_a_gun" -> return 0f
        }
        return super.getTransitionDelay(cur, next)
    }

    abstract inner class AnimatedDoorAction(
        private val anim: String,
        private val doorName: String
    ) : Action() {
        override fun onTick(time: Float) {
            // Waits while track 0 holds an entry that has not completed. A missing entry ends the
            // action at once.
            val entry = getActor().getTrackEntries()[0]
            if (entry != null && !entry.isComplete()) {
                return
            }
            // The scene is over: put grandpa back at the door node, hidden
            val grandpaPos = nav.node(2).position()
            getDisplay().setWorldX(grandpaPos.data()[0])
            getDisplay().setWorldY(0f)
            getDisplay().setWorldZ(grandpaPos.data()[1])
            getDisplay().setVisible(false)
            finish()
        }

        override fun onStart() {
            val grandpaPos = nav.node(2).position()
            // Shown 100 units left of node 2, 25 units down and 2 units along z, turned to
            // direction 2. His pseudo depth is set one above the scene's maximum so he is drawn
            // over it.
            getDisplay().setWorldX(grandpaPos.data()[0] - 100f)
            getDisplay().setWorldY(-25f)
            getDisplay().setWorldZ(grandpaPos.data()[1] + 2f)
            this@GrandpaSingleAction.setActorDirection(2)
            getDisplay().setVisible(true)
            getDisplay().setPseudoZ(SceneDepth.getMaxPseudoZ() + 1f)
            spineActor.trackAnimations[0] = ""
            this@GrandpaSingleAction.animator.play(0, anim, false)
            // The house plays its door animation at grandpa's walk speed, then queues "idle",
            // which loops.
            getVillageScene().house.playAnimation(doorName, spineActor.walkSpeed)
            getVillageScene().house.queueAnimation("idle", spineActor.walkSpeed, true)
            // Writes the x and y of a zero Vec2 into components 0 and 2 of the velocity, which
            // stops horizontal motion.
            val motionParams = motionParams.velocity()
            val targetVelocity = Vec2(0f)
            motionParams.data()[0] = targetVelocity.data()[0]
            motionParams.data()[2] = targetVelocity.data()[1]
        }
    }

    inner class ShakeFistAction : AnimatedDoorAction("mini_scene/shake_ones_fist", "shake one's fist") {
        override val name: String get() {
            return "fist"
        }
    }

    inner class GunAction : AnimatedDoorAction("mini_scene/go_out_with_a_gun", "go out with a gun") {
        override val name: String get() {
            return "gun"
        }
    }

    inner class PeepOutAction : AnimatedDoorAction("mini_scene/peep_out", "peep_out") {
        override val name: String get() {
            return "peepOut"
        }
    }

    inner class PeepOutCandleAction : AnimatedDoorAction("mini_scene/peep_out_candle", "peep_out_candle") {
        override val name: String get() {
            return "peepOutCandle"
        }

        override fun onTick(time: Float) {
            val entry = getActor().getTrackEntries()[0]
            // Unlike the base action, a missing entry finishes without hiding grandpa or restoring
            // his colours.
            if (entry == null) {
                finish()
                return
            }
            if (entry.isComplete()) {
                val grandpaPos = nav.node(2).position()
                getDisplay().setWorldX(grandpaPos.data()[0])
                getDisplay().setWorldY(0f)
                getDisplay().setWorldZ(grandpaPos.data()[1])
                getDisplay().setVisible(false)
                // Colours are restored only here, when the candle animation completes.
                this@GrandpaSingleAction.restoreColors()
                finish()
                return
            }
            // Candle light fades in and out with the animation and flickers over time
            val progress = entry.getTrackTime() / entry.getTrackDuration()
            val strength = Vectors.smoothStep(progress, 0f, 0.11818182f) * Vectors.smoothStep(progress, 1f, 0.8954545f) * Interpolation.oscillate(elapsedSeconds, 30f, 0.25f)
            val tintColor = Color(1f, 0.6f, 0.1f, strength)
            val grandpaRed = Interpolation.ease(landscapeView.context.light.getIntensity())
            val colorTransform = spineObject.requestColorTransform()
            // This copy is taken before fillColorTransform writes the light into colorTransform,
            // so the interpolation below blends the lit, tinted transform with the earlier one.
            val ct = ColorTransforms.copy(colorTransform)
            landscapeView.context.fillColorTransform(colorTransform, getDisplay().distanceMeters, "light")
            val alpha = tintColor.a
            val rgb = Vec3(tintColor.r, tintColor.g, tintColor.b)
            // The tint is premultiplied by its alpha and then halved. With alpha 0.8, (1, 0.6,
            // 0.1) becomes (0.8, 0.48, 0.08) and then (0.4, 0.24, 0.04).
            val premultiplied = Vec3(rgb.data()[0] * alpha, rgb.data()[1] * alpha, rgb.data()[2] * alpha)
            val halved = Vec3(premultiplied.data()[0] * 0.5f, premultiplied.data()[1] * 0.5f, premultiplied.data()[2] * 0.5f)
            // The blend factor is the eased light intensity from the landscape context.
            spineObject.setColorTransform(ColorTransforms.interpolate(ColorTransforms.tint(colorTransform, Color(halved, 1f)), ct, grandpaRed))
            spineObject.applyColorTransform()
            // The candle and flame slots get a flat 1.75 grey at the tint's alpha, so they rise
            // and fall together with the light.
            spineObject.setSlotColorTransform("candle", ColorTransforms.tint(colorTransform, Color(Vec3(1.75f), tintColor.a)), true)
            spineObject.setSlotColorTransform("flame", ColorTransforms.tint(colorTransform, Color(Vec3(1.75f), tintColor.a)), true)
            val glareRgb = Vec3(tintColor.r, tintColor.g, tintColor.b)
            // The glare is the tint times 1.75, which gives (1.75, 1.05, 0.175), at 60% of the
            // tint's alpha.
            val glare = Vec3(glareRgb.data()[0] * 1.75f, glareRgb.data()[1] * 1.75f, glareRgb.data()[2] * 1.75f)
            spineObject.setSlotColorTransform("fx_0003_glare_2", ColorTransforms.tint(colorTransform, Color(glare, tintColor.a * 0.6f)), true)
        }
    }

    inner class FeedChickenAction : Action() {
        private val stateName = "feedChicken"

        override val name: String get() {
            return stateName
        }

        override fun onTick(deltaTime: Float) {
            val entry = getActor().getTrackEntries()[0]
            // Scatters 25 feed once, on the first tick where progress passes 0.15. With a 2-second
            // animation, that is after 0.3 seconds of track time.
            if (feedEnabled && entry != null && entry.getTrackTime() / entry.getTrackDuration() > 0.15f) {
                getVillageScene().getChickenYard().scatterFeed(25)
                feedEnabled = false
            }
            advanceTrack(0, deltaTime)
        }

        override fun onStart() {
            feedEnabled = true
            this@GrandpaSingleAction.animator.play(0, "feed_chicken", false)
        }
    }
}
