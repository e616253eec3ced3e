/*
 * Builds queued command sequences for a grandpa and a dog. Its helpers append Reset, animation,
 * wait, move and callback steps in order, and subclasses combine those helpers. randomize sets the
 * shared state: variant (1 or 2) picks the navigation node and which side things go on, and
 * stickPlay adds optional steps. The walk offset also shapes the route. Callbacks put the dog's
 * world Z one below, one above or at the surface Z of its terrain's location. Other callbacks pass
 * a sausage between a scene sprite and the dog. The inner factories build SitTask for the dog and
 * GoAction for grandpa. Both check that the two actors are active in this activity before going
 * on.
 */
package app.telletra

import action.AnimationRequest
import action.Done
import action.MoveAction
import action.MoveToSpot
import action.PlayAction
import action.Reset
import action.ScriptFinish
import action.StickHold
import geom.Vec2
import kotlin.random.Random
import village.dog.Dog
import village.dog.DogBase
import grandpa.GrandpaActor
import grandpa.GrandpaBase
import location.Location
import pose.DogWalkScript
import village.arena.Pose
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.TrackConfig
import village.arena.AnimTask
import village.arena.ScriptSpineActor
import village.arena.SpineScene
import village.arena.SpriteUtil
import arena.SpineSceneImpl as WanderScene
import task.Continuation
import util.DirectionHelper
import scripts.ScriptAction

abstract class DogActivity(
    private val activityId: String,
    private val grandpa: GrandpaActor,
    private val dog: Dog
) : TelleTraBase(grandpa, dog) {

    companion object {
        /**
         * The x part is mirrored by the variant's sign and the z part is added as is. placeSausage
         * uses it to put the sprite beside grandpa.
         */
        private val stepOffset = Vec2(75f, 15f)
    }

    /**
     * Set only by randomize, to 1 or 2. It picks the node in getFrameIndex and the sign of every
     * side offset.
     */
    private var variant = 1
    private val sausageSprite = SpriteUtil.createSausage(gameScene.container())
    private var walkOffset = 0f
    private var paused = false
    /**
     * When true, grandpa first loops the asking animation and the dog waits one second before its
     * sausage trick.
     */
    private var stickPlay = false

    protected fun whistle(dogScript: ScriptSpineActor) {
        dogScript.enqueueCommand(StickHold(false))
        // StickHold(false) is always queued, but the whistle animation is skipped when flag 1 is
        // set.
        if (!dogScript.hasFlag(1)) {
            dogScript.enqueueCommand(WhistleAction("dog/whistle"))
        }
    }

    inner class WhistleAction(
        animName: String
    ) : AnimationRequest(animName) {
        init {
            setEventListener { soundEventName ->
                if (soundEventName == "snd") {
                    script.spineWrapper.playSound("village/whistle_double.ogg")
                }
            }
        }
    }

    protected fun finish(script: ScriptSpineActor) {
        script.enqueueCommand(Reset())
        // Only the actor named "grandpa" gets the extra StickHold(false) step.
        if (script.actor.name == "grandpa") {
            script.enqueueCommand(StickHold(false))
        }
        // The tracks are cleared when the queue reaches this step, like the steps queued around it.
        script.addCallback { script.spineActor.clearAllTracks() }
        script.enqueueCommand(ScriptFinish())
    }

    protected fun idle(dog: DogBase) {
        // With flag 1 set nothing is queued. Otherwise the dog waits 1000 ms, stands, plays the
        // walk, then walks to WalkToSpot.
        if (!dog.hasFlag(1)) {
            dog.addWait(1000L)
            dog.setPose(Pose.STAND)
            dog.enqueueCommand(PlayAction("walk"))
            dog.runScript(DogWalkScript(WalkToSpot()))
        }
    }

    protected fun playGrandpaEat(grandpaScript: ScriptSpineActor) {
        if (stickPlay) {
            askStickPlay(grandpaScript)
        }
        eatBigSausage(grandpaScript)
        walkAndPet(grandpaScript)
    }

    protected fun playEnd(dogScript: ScriptSpineActor) {
        // The callbacks around dogWinEat raise the dog one unit above the surface Z, then put it
        // back at the surface Z.
        dogScript.addCallback(::raiseZ)
        dogWinEat(dogScript)
        dogScript.addCallback(::resetZ)
    }

    protected fun playSosiskis(dogScript: ScriptSpineActor) {
        eatSosiskis(dogScript)
    }

    protected fun playSausageTrick(dogScript: ScriptSpineActor) {
        if (stickPlay) {
            waitSecond(dogScript)
        }
        eatSosiska(dogScript)
        stickPlayDog(dogScript)
    }

    /**
     * Example: on BENCH, variant 2 gives node 45 and variant 1 gives node 25. Any terrain not
     * listed gives node 0.
     */
    protected fun getFrameIndex(): Int =
        when (getSurfaceType()) {
            Location.Terrain.ROAD -> if (variant == 2) 23 else 1
            Location.Terrain.TREE -> if (variant == 2) 8 else 49
            Location.Terrain.BENCH -> if (variant == 2) 45 else 25
            Location.Terrain.BACKYARD -> if (variant == 2) 11 else 30
            else -> 0
        }

    fun getWalkOffset(): Float = walkOffset

    fun getActivityId(): String = activityId

    /**
     * Returns the first coordinate of the node chosen by getFrameIndex, so it changes with the
     * variant and the terrain.
     */
    fun getAnchorOffsetX(): Float =
        gameScene.navigation().node(getFrameIndex()).position().data()[0]

    fun getDog(): Dog = dog

    fun getGrandpa(): GrandpaActor = grandpa

    fun getPlacement(): Location = gameScene.locations.forTerrain(getSurfaceType())

    fun getSurfaceType(): Location.Terrain = dog.locationId()

    /**
     * This is the base Z that moveBackward, raiseZ and resetZ offset by -1, +1 and 0.
     */
    fun getSurfaceZ(): Float = gameScene.locations.forTerrain(getSurfaceType()).worldZ()

    override fun finish() {
        super.finish()
        // The sprite is hidden after the base finish runs, including when it was left visible by
        // placeSausage.
        sausageSprite.setVisible(false)
    }

    fun getVariant(): Int = variant

    protected fun isPaused(): Boolean = paused

    fun randomize() {
        // variant and stickPlay are each decided by their own even draw.
        variant = if (Random.nextBoolean()) 1 else 2
        stickPlay = Random.nextFloat() < 0.5f
    }

    fun setWalkOffset(offset: Float) {
        walkOffset = offset
    }

    protected fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    /* Scripts */

    private fun askStickPlay(grandpaScript: ScriptSpineActor) {
        grandpaScript.enqueueCommand(Reset())
        // The asking animation loops.
        grandpaScript.addPlayAnimation("grandpa/stick_play/asking", loop = true)
    }

    private fun dogWinEat(dogScript: ScriptSpineActor) {
        dogScript.enqueueCommand(Reset())
        dogScript.playAnimation("grandpa/eat/dog_win")
        dogScript.addCallback { runAway(dogScript) }
    }

    private fun eatBigSausage(grandpaScript: ScriptSpineActor) {
        grandpaScript.enqueueCommand(Reset())
        grandpaScript.enqueueCommand(AnimationRequest("grandpa/eat/big_sausage_start"))
        // Runs once the start animation's step is done. It hides the dog's own sausage and puts
        // the sausage attachment in its mouth.
        grandpaScript.addCallback {
            dog.setSausageVisible(false)
            dog.spine.setAttachment("mouth", "Dog_profile/sausage_1")
        }

        val endRequest = AnimationRequest("grandpa/eat/big_sausage_end")
        endRequest.setUpdateCallback {
            // Throws IllegalStateException if track 0 has no entry while the end animation
            // updates.
            val entry = checkNotNull(grandpaScript.spineActor.trackEntries[0])
            // The sausage passes from the sprite to the dog at frame 20 of the animation
            val i: Int = (entry.trackTime * 30f).toInt()
            sausageSprite.setVisible(i < 20)
            dog.setSausageVisible(i >= 20)
        }
        grandpaScript.enqueueCommand(endRequest)
    }

    private fun eatSosiska(dogScript: ScriptSpineActor) {
        dogScript.enqueueCommand(Reset())
        dogScript.playAnimation("dog/eat/sosiska")
        // After the sosiska animation, the sprite is placed beside grandpa and shown.
        dogScript.addCallback { ctx ->
            placeSausage(ctx)
        }
        dogScript.enqueueCommand(StickHold(false))
    }

    private fun eatSosiskis(dogScript: ScriptSpineActor) {
        dogScript.enqueueCommand(Reset())
        dogScript.enqueueCommand(StickHold(false))
        dogScript.playAnimation("dog/eat/sosiskis")
    }

    private fun waitSecond(dogScript: ScriptSpineActor) {
        dogScript.enqueueCommand(Reset())
        dogScript.addWait(1000L)
    }

    private fun stickPlayDog(dogScript: ScriptSpineActor) {
        dogScript.enqueueCommand(Reset())
        dogScript.playAnimation("dog/stick_play/pet_1")
    }

    private fun walkAndPet(grandpaScript: ScriptSpineActor) {
        grandpaScript.enqueueCommand(Reset())
        grandpaScript.enqueueCommand(PlayAction("walk"))
        // The target is the node from getFrameIndex, shifted 120 in x to the side that
        // DirectionHelper.sign(variant) gives.
        val move = MoveToSpot(getFrameIndex(), Vec2(DirectionHelper.sign(variant) * 120f, 0f))
        move.setDirect(true)
        move.setExact(true)
        grandpaScript.enqueueCommand(move)
        // Runs after grandpa arrives, dropping the dog one unit below the surface Z before the pet
        // loop starts.
        grandpaScript.addCallback(::moveBackward)
        grandpaScript.addPlayAnimation("human/pet/pet_1", loop = true)
    }

    private fun placeSausage(ctx: Continuation?) {
        // Example: with sign s and grandpa at (x, z), the sprite goes to (x + 75s, z + 15).
        sausageSprite.setWorldPositionXZ(Vec2(grandpa.worldX, grandpa.worldZ).add(Vec2(DirectionHelper.sign(variant) * stepOffset.data()[0], stepOffset.data()[1])))
        sausageSprite.setVisible(true)
    }

    private fun moveBackward(ctx: Continuation?) {
        dog.setWorldZ(getSurfaceZ() - 1f)
    }

    private fun raiseZ(ctx: Continuation?) {
        dog.setWorldZ(getSurfaceZ() + 1f)
    }

    private fun resetZ(ctx: Continuation?) {
        dog.setWorldZ(getSurfaceZ())
    }

    private fun runAway(dogScript: ScriptSpineActor) {
        // The dog turns around and jumps 180 units in its new direction. Then it chases to the
        // off-viewport x on that side at its current Z and ends with Done.
        dog.setDirection(DirectionHelper.flip(dog.getDirection()))
        dog.setWorldX(dog.getWorldX() + DirectionHelper.sign(dog.getDirection()) * 180f)
        dog.setAnimationOverride("")
        dogScript.enqueueCommand(SausageChaseMove(dog, Vec2(dog.getOffViewportWorldX(dog.getDirection()), dog.getWorldZ())))
        dogScript.enqueueCommand(Done())
    }

    inner class SitTaskFactory : AnimTask() {
        override fun createScript(): Continuation {
            return SitTask(this@DogActivity)
        }
    }

    /**
     * The constructor arguments are read once, when the object is made. Example: node x 400, walk
     * offset 50 and sign +1 give a target x of 450. The route ends facing opposite to the variant,
     * one unit below the placement's Z.
     */
    inner class WalkToSpot : SpineScene(
        gameScene.navigation().node(getFrameIndex()).position().data()[0] + (DirectionHelper.sign(getVariant()) * getWalkOffset()),
        getSurfaceType()
    ) {
        init {
            setEndDirection(DirectionHelper.flip(getVariant()))
            setPrecise(true)
            setKeepZ(true)
            setEndZ(getPlacement().worldZ() - 1f)
        }
    }


    inner class GoTaskFactory : AnimTask() {

        init {
            setPointId(getFrameIndex())
            // setPointId must come first, because pointId() is read here. The Y value is the
            // placement's Z minus the node's second coordinate.
            setY(getPlacement().worldZ() - gameScene.navigation().node(pointId()).position().data()[1])
            setFacing(getVariant())
            setLocked(true)
        }

        override fun createScript(): GoAction {
            return GoAction()
        }

        inner class GoAction : GrandpaBase("go") {
            /**
             * Rejects every base animation.
             */
            override fun acceptsBaseAnim(baseAnim: String): Boolean {
                return false
            }

            override fun onEnterHook() {
                // If both actors are in this activity and the dog is already running it, grandpa
                // only scratches his head. Otherwise he waits for the dog's script to end and then
                // starts the activity. If either actor is not active, he wanders to a new scene
                // and finishes.
                if (this@DogActivity.grandpa.isActivityActive(getActivityId()) && getDog().isActivityActive(getActivityId())) {
                    if (getDog().activity == getActivityId()) {
                        playAnimation("mini_scene/scratch_head")
                        return
                    }
                    runScript(Continuation.AwaitScript(getDog().script))
                    addCallback {
                        startActivity(this@DogActivity)
                    }
                    return
                }
                val target: SpineScene = WanderScene()
                target.setPrecise(true)
                runScript(ScriptAction(target))
                enqueueCommand(Done())
            }

            override fun doStart() {
                this@DogActivity.grandpa.completeAction()
            }
        }
    }

    private class SausageChaseMove(private val dog: Dog, dst: Vec2) : MoveAction(0, MoveAction.Mode.MOVE_OFFSET) {
        private var chainTrack: SpineTrackEntry? = null

        init {
            // In MOVE_OFFSET mode the offset is the destination minus the position of node 0.
            setOffset(dst.minus(script.nav.node(0).position()))
        }

        override fun doFinish() {
            super.doFinish()
            // After the move ends, track 3 switches to the chain-off animation, which does not
            // loop.
            dog.spine.getState().setAnimation(3, "run/tracks/sausage_chain_off", false)
        }

        override fun doStart() {
            dog.setGait("run")
            // The looping chain track starts on track 3 before the base start runs the move.
            chainTrack = script.animator.play(3, TrackConfig("run/tracks/sausage_chain", true))
            super.doStart()
        }
    }
}
