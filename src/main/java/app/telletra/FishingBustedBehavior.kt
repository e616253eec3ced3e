/*
 * Plays out a cat being caught. Side A must be a FishingCatActor. It plays the busted clip, turns
 * around, runs 200 units toward lower x, walks to a tree spot and sits. Side B must be a
 * GrandpaBase. It clears its queue and plays an end-of-sleep clip and a busted clip, each picked
 * by season. It then stops the "fishing_sleep" track and starts idle. Both sides end with
 * ScriptFinish.
 */
package app.telletra

import app.scene.CatActor
import app.scene.CatActor2
import app.scene.ChangePoseTask
import app.scene.FishingCatActor
import app.scene.TreeTarget
import grandpa.GrandpaBase
import animal.CatPose as Pose
import util.DirectionHelper
import action.MoveAction
import action.PlayAction
import action.Reset
import action.ScriptFinish
import ai.RandomPicker
import geom.Vec2
import village.arena.ScriptSpineActor

class FishingBustedBehavior(a: ScriptSpineActor, b: ScriptSpineActor) :
    PairScript(a, b, PairScript.StartMode.BOTH) {

    override fun thinkingA(s: ScriptSpineActor) {
        if (s !is FishingCatActor) {
            throw IllegalArgumentException("Failed requirement.")
        }

        // The actor must also be a CatActor; the cast throws otherwise, as does the CatActor2 cast
        // further down.
        val actor = s.actor as CatActor

        s.enqueueCommand(Reset())
        s.addPlayAnimation("grandpa/fisher/fishing_busted", queue = true)
        s.addCallback {
            // Runs after the busted clip, so the cat turns to the flipped direction2 only once
            // that clip is done.
            s.actorDirection = (
                DirectionHelper.flip(s.direction2)
            )
            actor.setPose(Pose.STAND)
        }

        s.enqueueCommand(PlayAction("run"))
        // The run target is taken from the cat's position when this command is queued. At worldX
        // 500, worldZ 80 it is (300, 80), at the same depth. setDirect(true) is applied to this
        // move.
        s.enqueueCommand(
            MoveAction(
                Vec2(
                    s.actor.worldX - 200f,
                    s.actor.worldZ
                )
            ).also {
                it.setDirect(true)
            }
        )

        s.enqueueCommand(PlayAction("walk"))
        // The tree spot is also computed now, from the nav graph and the current worldPosition.
        // This is before the run has moved the cat.
        s.enqueueCommand(
            MoveAction(
                TreeTarget(
                    s as CatActor2
                ).spot(s.nav, s.worldPosition)
            ).also {
                it.setExact(true)
            }
        )

        s.enqueueCommand(ChangePoseTask(Pose.SIT))
        s.enqueueCommand(ScriptFinish())
    }

    override fun thinkingB(s: ScriptSpineActor) {
        val grandpa = s as? GrandpaBase
            ?: throw IllegalStateException("Check failed.")

        // Season is matched as the exact string "winter"; any other id picks the plain fishing
        // clips.
        val isWinter =
            grandpa.landscape
                .context
                .moment
                .seasonId == "winter"

        s.enqueueCommand(Reset())
        // Pending actions are dropped after Reset, so the wake-up clips queued next are not
        // delayed by earlier work.
        s.actionQueue.clear()
        s.playAnimation(
            if (isWinter)
                "winter_fishing/sleep/finish"
            else
                "fishing_sleep_end"
        )
        s.playAnimation(
            if (isWinter)
                "winter_fishing/sleep/fishing_cat_busted"
            else
                "fishing_cat_busted"
        )

        // Runs after both clips. It stops the sleep track and restarts idle with random picking,
        // but only when grandpa has a character.
        s.addCallback {
            s.animationTimeline.stop("fishing_sleep")
            grandpa.character?.startIdle(RandomPicker.Mode.RANDOM)
        }

        s.enqueueCommand(ScriptFinish())
    }
}
