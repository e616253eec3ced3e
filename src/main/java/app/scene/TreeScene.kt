/*
 * Runs a tree scene: on side 1 the cat climbs, idles in the tree and climbs down, and on any other
 * side it plays a bird-catching climb; either branch ends with Idle. While the idle animations
 * play, the cat's skeleton is attached to the village object's "cat" slot and the cat itself is
 * hidden; the down animation or onExit detaches it and places the cat at a position derived from a
 * bone captured in onInit. A "tree_shake" event removes the pending idles so the climb down comes
 * sooner.
 */
package app.scene

import action.Action
import action.Idle
import events.EventBus
import geom.Vec2
import rs.core.p
import spine.actor.TrackConfig
import util.DirectionHelper

class TreeScene : CatActor2(), EventBus.Listener<EventBus.Event> {
    /**
     * Bone position captured in onInit; catDetachPosition mirrors it by direction.
     */
    private lateinit var idleBone38Pos: Vec2
    /**
     * Remembers the attachment state so that repeated calls to updateCatAttachment do nothing.
     */
    private var _catAttached = false

    /**
     * Plays one animation on track 0, and its start side effects depend on the name: up shows the
     * cat, idle attaches it, down detaches it.
     */
    inner class TreeAnimAction(val animName: String) : Action() {
        override val name: String = "action($animName)"

        override fun onStart() {
            animator.play(0, TrackConfig(animName, false))

            when (animName) {
                "scene/tree/up" -> {
                    cat.setVisible(true)
                }
                "scene/tree/idle" -> {
                    updateCatAttachment(true)
                }
                "scene/tree/down" -> {
                    updateCatAttachment(false)
                }
            }
        }

        override fun onTick(dt: Float) {
            // Inside the advanceTrack block, require throws if the world position is invalid; only
            // down and up_catch_bird reset direction from side.
            advanceTrack(0, dt) {
                require(worldPosition.isValid)

                when (animName) {
                    "scene/tree/down", "scene/tree/up_catch_bird" -> {
                        direction = DirectionHelper.fromSide(side)
                    }
                }
            }
        }
    }

    override fun onEvent(event: EventBus.Event) {
        if (isDebugEnabled || spineActor.isLoggingEnabled()) {
            p("===" + cat.name + ".onEvent(" + event.type + ")")
        }

        if (event.type == "tree_shake") {
            // Drop the queued idle actions when the tree is shaken
            actionQueue.removeWhere {
                it is TreeAnimAction && it.animName == "scene/tree/idle"
            }
        }
    }

    override fun onEnterHook() {

    }

    override fun onExit() {
        // Detaches on exit as well; if down already detached the cat, the state guard makes this a
        // no-op.
        this.updateCatAttachment(false)
    }

    override fun unsubscribe() {
        eventBus().unsubscribe(this)
    }

    override fun subscribe() {
        eventBus().subscribe("tree_shake", this)
    }

    override fun onInit() {
        idleBone38Pos = spineActor.getBonePosition("character6")

        if (side == 1) {
            enqueueCommand(TreeAnimAction("scene/tree/up"))

            run {
                val numIdles = random.nextInt(5, 7)
                if (numIdles < 0) return@run

                // The range is inclusive, so numIdles 5 queues six idles.
                for (i in 0..numIdles) {
                    enqueueCommand(TreeAnimAction("scene/tree/idle"))
                }
            }

            enqueueCommand(TreeAnimAction("scene/tree/down"))
        } else {
            enqueueCommand(TreeAnimAction("scene/tree/up_catch_bird"))
        }

        enqueueCommand(Idle())
    }

    private fun catAttachPosition(): Vec2 {
        // A bone at (10, 20) gives (-12, -21), which is then multiplied by the village actor's
        // scale.
        return spineActor.getBonePositionFlipped("character6").negate().add(Vec2(-2f, -1f))
            .times(villageScene.spineActor.scale)
    }

    private fun catDetachPosition(): Vec2 {
        val bone38Dir = idleBone38Pos.clone()
        // Mirror the bone offset to match the actor's facing
        bone38Dir.data()[0] *= DirectionHelper.sign(spineActor.getDirection())

        // The cat slot position minus the mirrored bone offset, plus (32, 134); a slot at (100, 0)
        // and an offset of (10, 20) give (122, 114).
        return villageScene.spineActor.getSlotPosition("cat").minus(bone38Dir)
            .add(Vec2(32f, 134f))
    }

    private fun updateCatAttachment(attached: Boolean) {
        // Returns early when the state is unchanged, so no slot is attached or removed twice.
        if (attached == _catAttached) {
            return
        }

        _catAttached = attached
        val actor = villageScene.spineObject ?: throw IllegalArgumentException("Required value was null.")

        if (attached) {
            val posOfs = this.catAttachPosition()
            // Hangs cat.spine in the "cat" slot with the offset from catAttachPosition, then hides
            // the standalone cat.
            actor.attachSkeletonToSlot(
                "cat", "cat",
                0f, -cat.scale / villageScene.spineActor.scale,
                0f, 0f, 0f, posOfs.data()[0], posOfs.data()[1],
                0f,
                true, cat.spine
            )

            cat.setVisible(false)
        } else {
            // A disposed cat is not moved or shown, but the slot is still cleared.
            if (!cat.isDisposed()) {
                cat.setWorldPositionXY(this.catDetachPosition())
                cat.setVisible(true)
            }

            actor.removeSkeletonFromSlot("cat")
        }
    }

    companion object TreeSceneCompanion

}
