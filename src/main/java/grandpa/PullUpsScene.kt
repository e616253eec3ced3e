/*
 * Builds the pull-up activity as a queue of animation requests and callbacks that onEnterHook
 * fills and then starts with advance(). Each PullUpAnimation also sets the same animation on the
 * landscape skeleton root. Callbacks queued around the sequence attach the grandpa to the
 * skeleton's branch_behind_trunk point and later detach it, and resetState detaches it if it is
 * still attached.
 */
package grandpa

import action.AnimationRequest
import task.Continuation
import util.ArrayUtil
import village.util.WeightedPicker
import spine.actor.SpineLandscapeActor
import village.arena.AnimTask
import village.arena.SpineScene

class PullUpsScene : GrandpaBase("grandpa_pullups") {

    /**
     * The settings task is created on the first read of character and then reused.
     */
    private val settingsLazy = lazy { createSettings() }

    private fun createSettings(): PullUpsSettings {
        return PullUpsSettings()
    }

    init {
        endAnimation = "activity_pullups"
    }

    override val character: SpineScene get() {
        return settingsLazy.value
    }

    override fun resetState() {
        val root = getSkeleton()
        // Detaching only when attached lets resetState run whether or not the attach callback from
        // onEnterHook has run yet.
        if (root.hasAttachment(getGrandpa())) {
            root.detachActor(getGrandpa())
        }
    }

    override fun onEnterHook() {
        val rng = WeightedPicker(
            arrayOf(
                0.5f to 0,
                0.2f to 1,
                0.1f to 2,
                0.05f to 3
            )
        )
        // Fail attempts before succeeding
        val failCount = rng.pick()
        // The range is inclusive, so a pick of 2 queues three start_fail requests.
        for (i in 0..failCount) {
            enqueueCommand(PullUpAnimation("pull_up/start_fail"))
        }
        // Queued after the failed starts, so the skeleton load and the attach happen at this point
        // in the queue.
        addCallback { setupSkeletonListener(this, it) }
        enqueueCommand(PullUpAnimation("pull_up/start"))

        val repCount = ArrayUtil.randomLong(2L, 20L)
        var rep = 0L
        // The loop also runs for repCount itself, so repCount + 1 default reps are queued; a draw
        // of 5 yields six.
        while (rep <= repCount) {
            enqueueCommand(PullUpAnimation("pull_up/default"))
            rep++
        }
        enqueueCommand(PullUpAnimation("pull_up/fail"))
        enqueueCommand(PullUpAnimation("pull_up/end"))
        // Queued after pull_up/end so that the detach undoes the attach made by
        // setupSkeletonListener.
        addCallback { removeBranchBehindTrunk(this, it) }
        advance()
    }

    private fun setupSkeletonListener(s: PullUpsScene, it: Continuation) {
        s.getSkeleton().loadAsync { addBranchBehindTrunk(s, it) }
    }

    private fun addBranchBehindTrunk(s: PullUpsScene, it: SpineLandscapeActor) {
        val root = s.getSkeleton()
        // Passes the name branch_behind_trunk twice and an offset of 40, 170.
        root.attachActor(
            s.getGrandpa(),
            "branch_behind_trunk", "branch_behind_trunk",
            40f, 170f
        )
    }

    private fun removeBranchBehindTrunk(s: PullUpsScene, it: Continuation) {
        s.getSkeleton().detachActor(s.getGrandpa())
    }

    private inner class PullUpsSettings : AnimTask() {
        init {
            setLoops(8)
            setSpeed(-1f)
            setPriority(1)
        }

        override fun getOwner(): Continuation = this@PullUpsScene
    }

    inner class PullUpAnimation(private val animName: String) :
        AnimationRequest(animName) {

        override fun onStart() {
            super.onStart()
            val skeleton = getSkeleton()
            skeleton.spine.setAnimation(animName)
        }
    }

    private fun getSkeleton(): SpineLandscapeActor {
        return villageScene.getSkeletonRoot()
    }
}
