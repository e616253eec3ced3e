/*
 * Pairs the artist's monalisa routine on A with grandma's reactions on B, and each side queues its
 * whole sequence in a single thinking call. A plays a start clip, then six main clips, each with a
 * one-in-three chance of an extra clip before it, then a seventh extra clip, a reset, a finish
 * clip and a move, and then finishes. B plays start and idle, resets, waits 3000 ms, reacts twice
 * and finishes.
 */
package app.telletra

import kotlin.random.Random
import village.arena.ScriptSpineActor
import actions.Delay
import village.action.MoveOffset
import action.Reset
import action.ScriptFinish
import village.men.ArtistScene
import grandma.GrandmaScene

/**
 * The artist's "monalisa" routine (A) together with grandma's reactions from the bench (B).
 */
class MonaLisaScript(
	a: ScriptSpineActor,
	b: ScriptSpineActor,
	startNow: PairScript.StartMode,
) : PairScript(a, b, startNow) {
	override fun thinkingA(s: ScriptSpineActor) {
		val scene = s as? ArtistScene ?: throw IllegalArgumentException("Failed requirement.")
		scene.enqueueCommand(scene.Anim("artist/monalisa/start"))
		// Each step plays its main clip, sometimes preceded by an extra one.
		for (i in 0 until 6) {
			// nextInt(3) yields 0 to 2, so each step gets its extra clip with probability 1/3.
			// extraClips() needs at least seven entries because index 6 is read after the loop.
			if (Random.nextInt(3) == 0)
				scene.enqueueCommand(scene.Anim(ArtistScene.clips.extraClips()[i]))
			scene.enqueueCommand(scene.Anim(ArtistScene.clips.mainClips()[i]))
		}
		scene.enqueueCommand(scene.Anim(ArtistScene.clips.extraClips()[6]))
		scene.enqueueCommand(Reset())
		scene.enqueueCommand(scene.Anim("artist/monalisa/finish"))
		scene.enqueueCommand(MoveOffset(9, MoveOffset.Mode.MOVE))
		scene.enqueueCommand(ScriptFinish())
	}

	override fun thinkingB(s: ScriptSpineActor) {
		val scene = s as? GrandmaScene ?: throw IllegalArgumentException("grandma on bench expected")
		scene.enqueueCommand(scene.Anim("monalisa/start"))
		scene.enqueueCommand(scene.Anim("monalisa/idle"))
		scene.enqueueCommand(Reset())
		scene.enqueueCommand(Delay(3000L))
		scene.enqueueCommand(scene.Anim("monalisa/reaction"))
		scene.enqueueCommand(scene.Anim("monalisa/reaction"))
		scene.enqueueCommand(ScriptFinish())
	}
}
