/*
 * Builds a winter-only scene in which the character makes a snowman beside navigation node 8.
 * buildActions first looks for an existing actor named "snowman_spn". Unless flag 2 is set, it
 * keeps that actor and finishes. Otherwise it disposes it and queues a walk, a wait for the
 * snowman's spine to load, and three snowman animation parts. The last part hands the snowman's
 * spine to the scene, marks it detached and stores a build timestamp. The shared detached flag
 * decides whether onDispose destroys the snowman, and the companion helpers keep blink and idle
 * animations looping by re-queuing themselves on completion.
 */
package grandpa

import actorscript.ActorHelper
import naming.NameHash
import util.DirectionHelper
import geom.Vec2
import random.RandomUtil
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import action.Action
import action.Idle
import village.action.MoveOffset
import village.action.Stand
import action.Wait
import spine.actor.SpineLandscapeActor
import util.ArrayUtil

class GrandpaSnowmanScene : GrandpaBase("grandpa_snowman") {
    /**
     * When true, the snowman actor outlives this scene. It is set when an existing snowman is kept
     * or after part_3 plays.
     */
    private var detached = false
    private var snowman: SpineLandscapeActor? = null

    override val isAvailable: Boolean
        get() = super.isAvailable && season == "winter"

    override fun createActions() {
        enqueueCommand(Idle())
    }

    override fun onCreated() {
        super.onCreated()
        // The snowman is created only once, and its blink loop starts from the creation callback.
        if (this.snowman == null) {
            val actor = createSpineActor("snowman", "idle", 1f) {
                playBlink(it.spine)
            }
            this.snowman = actor
            actor?.name = "snowman_spn"
        }
    }

    override fun onDispose() {
        super.onDispose()
        // A detached snowman stays in the landscape, so only a snowman this scene still owns is
        // disposed.
        if (!this.detached) {
            this.snowman?.dispose()
        }
    }

    override fun buildActions() {
        val container = this.container
        val snowmanHash = NameHash.fromString("snowman_spn")
        // Existing snowmen are matched by the hash of their name, the same name that onCreated
        // assigns.
        val s01Actor = container.children.find {
            it.nameHash == snowmanHash
        } as? SpineLandscapeActor
        this.snowman = s01Actor

        // A snowman is already in the landscape: keep it and finish, or rebuild it
        if (s01Actor != null) {
            // Flag 2 forces a rebuild. Without it, the existing snowman is kept and the scene ends
            // with no actions.
            if (!hasFlag(2)) {
                this.detached = true
                finish()
                return
            }
            else {
                s01Actor.dispose()
                this.snowman = null
            }
        }

        val pos = Vec2(100f, -81f)
        if (hasFlag(1)) {
            moveTo(8, pos)
            switchTo(2)
        }
        else {
            setupActor()
            if (grandpaAnimator.isPlaying && !hasFreeSlot()) {
                enqueueCommand(StretchAction())
            }
            enqueueCommand(MoveOffset(8, MoveOffset.Mode.MOVE_OFFSET).apply { offset = pos })
            enqueueCommand(Wait(2))
        }
        // Polls every tick until the snowman's spine reports loaded, and keeps waiting while there
        // is no snowman spine.
        enqueueCommand(WaitAttachmentsAction())
        enqueueCommand(SnowmanAnimAction("part_1"))
        enqueueCommand(SnowmanAnimAction("part_2"))
        enqueueCommand(SnowmanAnimAction("part_3"))
        enqueueCommand(Wait(2))
        enqueueCommand(Stand())
        enqueueCommand(homeAction())
        enqueueCommand(Idle())
        // Culling is turned off so the character stays drawn wherever the snowman work puts it.
        spineObject.useCulling = false
    }

    private fun getSnowmanSpine(): SpineObject? {
        return this.snowman?.spine
    }

    private fun setBuildTimestamp() {
        val activity = this.game.activity
        activity.setGmtTimestamp("snowman_build_timestamp")
    }

    inner class SnowmanAnimAction(animId: String): Action() {
        private val animationName = animId
        private val actionName = "action($animId)"

        override val name: String
            get() = actionName

        override fun onTick(dt: Float) {
            fireOnce(0, dt) {
                // Only part_3 does work on tick. It starts the idle loop, then passes the
                // snowman's spine to the scene and detaches it, so disposal keeps it.
                if (animationName == "part_3") {
                    checkNotNull(getSnowmanSpine()).let {
                        playIdle(it)
                    }
                    switchTo(2)
                    detached = true
                    getSpine().spineObject = getSnowmanSpine()
                    setBuildTimestamp()
                }
            }
        }

        override fun onStart() {
            // The x, y and z velocity components are zeroed so the character stands still during
            // the animation.
            val velocity = motionParams.velocity()
            velocity.data()[0] = 0f
            velocity.data()[1] = 0f
            velocity.data()[2] = 0f
            animator.play(0, "snowman/$animationName", false)
            snowman?.isVisible = true
            val spineObject = getSnowmanSpine()
            spineObject?.setUseCulling(false)

            // The snowman is placed relative to node 8. For a node at (200, 50), worldX becomes
            // 290 and worldZ becomes -30.
            val pos = nav.node(8).position()
            snowman?.scale = getDirectionState().scale
            snowman?.worldX = pos.data()[0] + 90f
            snowman?.worldZ = pos.data()[1] - 80f
            snowman?.direction = DirectionHelper.convert(getDirectionState().direction)
            spineObject?.setAnimation(0, animationName, false)
        }
    }

    inner class WaitAttachmentsAction: Action() {
        private val animationName = "waitAttachments"

        override val name: String
            get() = animationName

        override fun onTick(dt: Float) {
            getSnowmanSpine()?.let {
                if (it.isLoaded) {
                    finish()
                }
            }
        }
    }

    companion object {
        /**
         * Queues a blink on track 1 after a random 1.5 to 8 second delay. The completion callback
         * calls this again, so blinking loops.
         */
        fun playBlink(obj: SpineObject) {
            val delay = ArrayUtil.randomRange(1.5f, 8f)
            val e = obj.state.addAnimation(1, "eye/blink", false, delay)
            e.runOnComplete {
                playBlink(obj)
            }
        }

        fun playIdle(obj: SpineObject) {
            var delay = ArrayUtil.randomRange(10f, 40f)
            var e: SpineTrackEntry
            // On track 2, one time in three a bucket animation plays after 10 to 40 seconds.
            // Otherwise the head turns opposite to the current track 2 animation. If that is
            // head/to_right, it queues head/to_left after only 1 to 6 seconds. With no current
            // entry, it queues head/to_right.
            if (RandomUtil.random.nextInt(3) == 0) {
                e = obj.state.addAnimation(2, "bucket", false, delay)
            }
            else {
                var current = obj.state.getCurrent(2)
                var animationName: String?
                var animationDelay = delay
                if (current != null) {
                    animationName = current.animationName
                }
                else {
                    animationName = null
                }
                if (animationName == "head/to_right") {
                    animationDelay = ArrayUtil.randomRange(1f, 6f)
                }
                var n = if (animationName == "head/to_right") "head/to_left" else "head/to_right"
                e = obj.state.addAnimation(2, n, false, animationDelay)
            }
            e.runOnComplete {
                playIdle(obj)
            }
        }
    }
}
