package app.telletra

import spine.actor.SpineLandscapeActor
import village.VillageLandscape

abstract class TelleTraBase(
    actorA: SpineLandscapeActor,
    actorB: SpineLandscapeActor,
) : PairScript(actorA, actorB) {

    private val landscape = actorA.landscape as VillageLandscape
    protected open fun onEvenTurn() {}

    /** Called on every turn, before the round's check: the pair's time-driven state. */
    protected open fun onUpdate() {}

    // Each round spans two turns; a new round starts on every even turn
    protected fun advanceTurn(newTurn: Int) {
        turn = newTurn
        onUpdate()
        if (newTurn % 2 == 0) onEvenTurn()
    }
    val gameScene get() = landscape.arena

    /** Whether the base advances the turns; a pair that advances them itself sets it false. */
    protected var autoAdvance = true
    val stage get() = gameScene
    val node get() = gameScene.node
    /**
     * Starts at -1 so the first advance gives turn 0. round is also 0 before that, because -1 / 2
     * truncates to 0.
     */
    protected var turn = -1
        private set
    protected val round: Int get() = turn / 2
    val edge get() = gameScene.edge

    /** The village's location of [terrain]. */
    protected fun rs.lib.mp.pixi.DisplayContainer.locate(terrain: location.Location.Terrain): location.Location =
        gameScene.locations.forTerrain(terrain)
}
