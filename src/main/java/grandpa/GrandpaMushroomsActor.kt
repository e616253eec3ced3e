/*
 * Drives a grandpa scene in which he wanders a bounded patch of ground with a basket, picking
 * mushrooms until it rains or two minutes pass. doStart attaches the basket, places him, and
 * subscribes to rain events and landscape transform changes; doFinish undoes those steps. On each
 * onEnterHook call, unless the quick-finish condition holds, one straight walk is queued,
 * sometimes followed by a pick animation. The walk direction comes from findWalkTarget, which
 * tests candidate angles against four cached border segments in world XZ. The segments are rebuilt
 * lazily after a transform change clears the cache.
 */
package grandpa

import action.Idle
import action.PlayAction
import village.action.Stand
import action.WalkAction
import action.Wait
import util.Debug
import events.EventBus
import geom.Segment
import geom.Vec2
import villager.HumanActor
import kotlin.random.Random
import math.SegmentUtil
import rs.core.p
import rs.core.severe
import rs.lib.mp.gl.actor.ContainerActor
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Line
import util.ArrayUtil
import yo.lib.mp.gl.landscape.actor.LandscapeActor

internal class GrandpaMushroomsActor : Actor("grandpa_mushrooms"), EventBus.Listener<EventBus.Event> {
    lateinit var borderMap: Container
    private var rainStarted = false
    /**
     * Built lazily by getBorderSegments and set to null by onLandscapeTransformChange, so the
     * borders follow the current viewport.
     */
    private var cachedSegments: Array<BorderSegment>? = null


    /**
     * angle is the walk direction used when the grandpa is found beyond this segment.
     */
    private class BorderSegment(val segment: Segment, val angle: Int)

    /**
     * worldDelta is an offset from the actor's current world XZ position. gap is the per-direction
     * spacing looked up through the direction index of angle.
     */
    private class WalkStep(actor: LandscapeActor, worldDelta: Vec2, val angle: Int) {
        val segment: Segment
        val gap: Float

        init {
            val angleInfo = HumanActor.directionIndex(angle)
            gap = HumanActor.directionGaps()[angleInfo]
            segment = Segment(actor.getWorldPositionXZ(), actor.getWorldPositionXZ().add(worldDelta))
            // Fails with IllegalStateException if the delta produced a NaN end x, so a bad
            // projection never reaches WalkAction.
            check(!segment.end().data()[0].isNaN())
        }
    }

    override val isAvailable: Boolean get() = super.isAvailable && (season == "summer" || season == "autumn")

    /**
     * Debug-only outline of the borders. Each world point maps to view x through toViewX(x, z) and
     * to view y through toViewY(0, z), which draws the lines at ground height.
     */
    private fun createBorderMap() {
        val map = ContainerActor(Container())
        borderMap = map
        map.setName("borderMap")
        map.setPseudoZ(2000f)
        val sceneProjector = getScene().getLandscape().getProjector()
        for (segment in getBorderSegments()) {
            val line = Line()
            val begin = segment.segment.start().data()
            val end = segment.segment.end().data()
            val startX = sceneProjector.toViewX(begin[0], begin[1])
            line.setStart(Vec2(startX, sceneProjector.toViewY(0f, begin[1])))
            val endX = sceneProjector.toViewX(end[0], end[1])
            line.setEnd(Vec2(endX, sceneProjector.toViewY(0f, end[1])))
            map.addChild(line)
        }

        getScene().getContainer().addChild(borderMap)
    }

    /**
     * Returns the walk angle of the first border, in bottom, left, top, right order, that the
     * grandpa's position is beyond. Returns -1 when he is inside all four.
     */
    private fun findBorderSegmentIndex(): Int {
        for (borderSegment in getBorderSegments()) {
            if (SegmentUtil.isBeyond(borderSegment.segment, getGrandpa().getWorldPositionXZ())) {
                return borderSegment.angle
            }
        }
        return -1
    }

    /**
     * Only borders that the segment's end crosses are tested. Of their intersection fractions
     * along the segment, the smallest is kept, so the nearest crossing wins. Returns null when no
     * border is crossed.
     */
    private fun findBorderIntersection(segment: Segment): Float? {
        var result: Float? = null
        for (borderSegment in getBorderSegments()) {
            val border = borderSegment.segment
            if (SegmentUtil.isBeyond(border, segment.end())) {
                val fraction = segment.intersection(border) ?: continue
                if (result != null) {
                    if (fraction < result) result = fraction
                } else  {
                    result = fraction
                }
            }
        }
        return result
    }

    /**
     * The two pick animations get "rotation/0" as their turn transition and no transition
     * otherwise.
     */
    override fun getTransitionAnimation(walkAnim: String, isTurn: Boolean): String? {
        if (walkAnim == "pluck_the_mushroom/it_seemed" || walkAnim == "pluck_the_mushroom/pluck_the_mushroom") {
            if (isTurn) {
                return "rotation/0"
            }
            return null
        }
        return super.getTransitionAnimation(walkAnim, isTurn)
    }

    /**
     * Takes the view-space size of delta from the grandpa's view position, per axis and as
     * absolute values, and lays it along the direction's unit vector. For diagonals the x part
     * uses the y size, so both parts scale from one magnitude. The result is converted back to
     * world space as an offset from the grandpa.
     */
    private fun projectWalkTarget(angle: Int, delta: Vec2): Vec2 {
        // step along the direction of the angle in view space, returned as a world delta
        val landscape = getActor().getLandscape()
        val p = landscape.getProjector()
        val info = HumanActor.directionIndex(angle)
        val unit = HumanActor.directionVectors()[info]
        val actorWorldOffset = p.toView(getActor().getWorldPositionXZ().add(delta))
        val posView = Vec2(getGrandpa().getX(), getGrandpa().getY())
        val deltaView = actorWorldOffset.minus(posView).abs()
        val value = Vec2(unit.data()[0] * deltaView.data()[0], unit.data()[1] * deltaView.data()[1])
        if (!HumanActor.isAxisAligned(info)) {
            value.data()[0] = unit.data()[0] * deltaView.data()[1]
        }
        val deltaWorldView = posView.add(value)
        val point = p.toWorld(deltaWorldView).minus(getGrandpa().getWorldPositionXZ())
        return point
    }

    override fun isWalkAnimation(baseAnim: String): Boolean = baseAnim.startsWith("walk/0")

    override fun doFinish() {
        getGrandpa().detachItem("basket")
        eventBus().unsubscribe(this)
        landscape.onTransformChange.remove(::onLandscapeTransformChange)
        if (Debug.enabled) {
            removeBorderMap()
        }
    }

    /**
     * Border positions depend on the viewport edges, so the cache is dropped and recomputed on the
     * next use.
     */
    private fun onLandscapeTransformChange() {
        this.cachedSegments = null
        if (Debug.enabled) {
            removeBorderMap()
            createBorderMap()
        }
    }

    override fun onPrepareScript() {
        super.onPrepareScript()
        playAttachment("basket", "animation", 1f)
    }

    /**
     * The quick finish runs once rain has begun or elapsedMs passes 120000.
     */
    override fun onEnterHook() {
        if (rainStarted || elapsedMs > 120000) {
            // quick finish
            animator.setTimeScale(1f)
            enqueueCommand(Wait(2))
            enqueueCommand(Stand())
            enqueueCommand(homeAction())
            enqueueCommand(Idle())
            return
        }
        // A 40% roll turns the walk 45 degrees to a random side, for example 90 to 45 or 135.
        val baseAngle = getCurrentAngle()
        val chance = Random.nextFloat()
        val turnAside = chance < 0.4f
        val angle = if (turnAside) {
            baseAngle + (if (Random.nextBoolean()) 1 else -1) * 45
        } else  {
            baseAngle
        }
        // The x offset is random in 150..250 while y is fixed at 100.
        val shift = ArrayUtil.randomRange(150f, 250f)
        val targetView = Vec2(shift, 100f)
        val walk = findWalkTarget(angle, targetView)
        val target = walk.segment.end()
        val walkAction = WalkAction(target)
        walkAction.setStraight(true)
        walkAction.setAvoidObstacles(false)
        walkAction.setExact(true)
        enqueueCommand(walkAction)
        // A pick animation follows only straight-on walks whose resolved angle is horizontal. Of
        // those, 80% pluck and the rest play "it_seemed".
        if (HumanActor.isHorizontal(walk.angle)) {
            if (!turnAside) {
                val pluckChance = Random.nextFloat()
                val pluck = pluckChance < 0.8f
                val animation = if (pluck) "pluck_the_mushroom/pluck_the_mushroom" else "pluck_the_mushroom/it_seemed"
                addPlayAnimation(animation)
            }
        }
    }

    /**
     * The four segments join into a closed loop: bottom goes from the near right viewport edge to
     * x 360, left goes up to x 250 at the far z, top runs to the far right viewport edge, and
     * right comes back down. The angle tags are 90, 180, 270 and 0.
     */
    private fun getBorderSegments(): Array<BorderSegment> {
        if (cachedSegments == null) {
            cachedSegments = arrayOf(createBottomSegment(), createLeftSegment(), createTopSegment(), createRightSegment())
        }
        return cachedSegments!!
    }

    private val stepCount = 36
    private val rightBorderX = 360f
    private val leftBorderX = 250f
    private var startPoint = Vec2(0f, 0f)
    private fun getTopY() = getScene().getWalkArea().getFar().getZ()
    private fun getTopRightX() = getActor().getViewportSideWorldX(1, getTopY()) + 0.0f
    private fun getLeftBorderX() = leftBorderX - 0.0f

    private fun createTopSegment(): BorderSegment {
        val segment =  Segment(Vec2(getLeftBorderX(), getTopY()), Vec2(getTopRightX(), getTopY()))
        return BorderSegment(segment, 270)
    }

    private fun createRightSegment(): BorderSegment {
        val segment =  Segment(Vec2(getTopRightX(), getTopY()), Vec2(getBottomRightX(), getBottomY()))
        return BorderSegment(segment, 0)
    }

    private fun createLeftSegment(): BorderSegment {
        val segment =  Segment(Vec2(getRightBorderX(), getBottomY()), Vec2(getLeftBorderX(), getTopY()))
        return BorderSegment(segment, 180)
    }

    private fun createBottomSegment(): BorderSegment =
        BorderSegment(Segment(Vec2(getBottomRightX(), getBottomY()), Vec2(getRightBorderX(), getBottomY())), 90)

    private fun getBottomY() = getScene().getWalkArea().getNear().getZ()
    private fun getBottomRightX() = getActor().getViewportSideWorldX(1, getBottomY()) + 0.0f
    private fun getRightBorderX() = rightBorderX - 0.0f

    /**
     * Tries the candidate angles around [angle] in order and returns the walk for the first one
     * that is not cut too short by a border. If the actor is already beyond a border, walks
     * in the direction assigned to that border.
     */
    private fun findWalkTarget(angle: Int, worldDelta: Vec2): WalkStep {
        // If the grandpa is already outside, no candidates are tried and he walks in the border's
        // assigned direction.
        val outsideBorderIndex = findBorderSegmentIndex()
        if (outsideBorderIndex != -1) {
            severe("outside border")

            val targetWorldPos = projectWalkTarget(outsideBorderIndex, worldDelta)
            return WalkStep(getActor(), targetWorldPos, outsideBorderIndex)
        }
        val goodAngles = ArrayList<Pair<Float, WalkStep>>()
        for (angleInfo in angleSteps) {
            val futureAngle = angle + angleInfo.second
            // Normalises to 0..359, for example 0 + -45 gives 315.
            val nextAngle = (futureAngle + 360) % 360
            p("\ntesting angle=$nextAngle...")
            val nextWalkTargetWorldPos = projectWalkTarget(nextAngle, worldDelta)
            var nextWalk = WalkStep(getActor(), nextWalkTargetWorldPos, nextAngle)
            p("nextWalk.segment=${nextWalk.segment}")
            // extend a copy of the segment by the step gap before testing the borders
            val worldSegment = nextWalk.segment.copy()
            worldSegment.extend(nextWalk.gap)
            val stepGap = nextWalk.gap
            p("add gap=$worldSegment, stepGap=$stepGap")
            val maxIntersect = findBorderIntersection(worldSegment)
            p("borderIntersection=$maxIntersect")
            // Null or zero means no crossing that needs trimming, so the projected walk is kept
            // unchanged. Otherwise the segment is cut at the border and then pulled back by the
            // gap.
            if (maxIntersect != null && maxIntersect > 0) {
                worldSegment.scale(maxIntersect)
                p("worldSegment multiplied by intersection=$worldSegment")
                worldSegment.extend(-nextWalk.gap)
                p("subtract gap=$worldSegment")
                if (nextWalk.segment.dot(worldSegment) < 0) {
                    // the shortened segment points backwards
                    continue
                }
                val posView = Vec2(getGrandpa().getX(), getGrandpa().getY())
                val nextPosView = landscape.getProjector().toView(worldSegment.end())
                p("posView=$posView")
                p("nextPosView=$nextPosView")
                val nextWorldDelta = worldSegment.end().minus(worldSegment.start())
                p("nextWorldDelta=$nextWorldDelta")
                p("worldSegment.length=${worldSegment.length()}")
                // Walks shorter than half a gap are dropped as too short to be worth taking.
                if (worldSegment.length() < nextWalk.gap / 2) {
                    if (HumanActor.isHorizontal(nextAngle)) {
                        p("horizontal")
                    }
                    continue
                }
                nextWalk = WalkStep(getActor(), nextWorldDelta, nextAngle)
                p("nextWalk.worldSegment=${nextWalk.segment}")
            }
            goodAngles.add(Pair(angleInfo.first, nextWalk))

        }
        // The first surviving candidate is taken, so angleSteps order sets priority. If every
        // candidate was skipped, the list is empty and indexing it throws.
        val best = goodAngles[0]
        val weight = best.first
        return best.second
    }

    private fun removeBorderMap() {
        getScene().getContainer().removeChildSafe(borderMap)
    }

    /**
     * Only the flag is set here besides the run. The next onEnterHook call sees it and queues the
     * walk home.
     */
    override fun onEvent(event: EventBus.Event) {
        if (event.type == "rain") {
            this.rainStarted = true
            enqueueCommand(PlayAction("run"))
        }
    }

    override fun doStart() {
        getGrandpa().setCarrying(true)
        getGrandpa().attachItem(1, 1, "basket", null, 0f, 1f, Vec2(0f, -45f))
        // Nav node 36 is the start point. In phase 1 he appears there directly; otherwise he comes
        // from the entrance and waits stepCount.
        startPoint = nav.node(stepCount).position()
        if (isInPhase(1)) {
            placeActorAtWorldPos(startPoint)
        } else {
            placeAtEntrance()
            // ComeOut is queued only for a door entrance while he is still inside.
            if (getEntrance().isDoor() && !getGrandpa().isOutside()) {
                enqueueCommand(Actor.ComeOut())
            }
            enqueueCommand(Wait(this.stepCount))
        }
        // Runs animation at 0.6 speed normally and at full speed when Debug is enabled.
        addCallback { updateTimeScale(this) }
        eventBus().subscribe("rain", this)
        landscape.onTransformChange.add(::onLandscapeTransformChange)
        if (Debug.enabled) {
            createBorderMap()
        }
    }

    private fun updateTimeScale(self: GrandpaMushroomsActor) {
        self.animator.setTimeScale(when (Debug.enabled) {
            true -> 1.0f
            else -> 6e-1f
        })
    }

    /**
     * Pairs of weight and angle offset, ordered straight ahead, ±45, ±90, ±135, then 180. Only the
     * order affects findWalkTarget's choice.
     */
    private val angleSteps: Array<Pair<Float, Int>> = arrayOf(
        16f to 0,
        5f to -45,
        5f to 45,
        3f to -90,
        3f to 90,
        2f to -135,
        2f to 135,
        1f to 180,
    )

    companion object
}
