package action

import village.action.MoveOffset

/**
 * Goes to a waypoint: walks the actor to navigation node [node] (a scene's "Wait(2)" before
 * "Stand()" takes him to the door); made with a route of nodes, to one of them picked at random.
 */
class Wait(private val node: Int) : Action() {
    private var route: Array<Int> = arrayOf()
    private var walk: MoveOffset? = null

    constructor(route: Array<Int>) : this(-1) {
        this.route = route
    }

    override val name: String
        get() = "wait($node)"

    override fun onStart() {
        val target = if (route.isNotEmpty()) route.random() else node
        walk = MoveOffset(target, MoveOffset.Mode.MOVE).also { it.start(script) }
    }

    override fun onTick(dt: Float) {
        val w = walk ?: return
        w.update(dt)
        if (w.isFinished()) finish()
    }
}
