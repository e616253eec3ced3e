/*
 * Spine landscape actor for the stork nest. It sets up its skeleton and atlas at scale 0.25, and
 * on init places itself at a fixed world spot just before the horizon depth and runs
 * NestLifeScript. start() runs the start action only in stork season.
 */
package app.stork

import geom.Vec2
import yo.lib.mp.gl.landscape.core.LandscapeView
import time.TimeUtil
import spine.actor.SpineLandscapeActor
import village.arena.SceneDepth
import rs.core.log

class StorkNest(landscapeView: LandscapeView) : SpineLandscapeActor(landscapeView) {
    init {
        name = "storkNest"
        coloredAssetNamePrefix = "storks"
        atlasPath = assetNamePrefix
        val skeletonFiles = arrayOf(assetNamePrefix + ".skel")
        setSkinNames(skeletonFiles)
        facing = 2
        scale = 0.25f
    }

    private fun isStorkSeason(): Boolean {
        val seasonMap = landscape.context.model.location.seasonMap
        val season = landscape.context.moment.seasonId
        // A missing season map returns false, even in spring.
        if (seasonMap == null) return false
        val today = context.moment.time
        val summerDate = seasonMap.findSeasonDate("summer", 0.33333334f)
        // && binds tighter than ||, so spring always qualifies. Summer qualifies only when a
        // summer date was found and today compares earlier than it.
        return season == "spring" || season == "summer" && summerDate != null && TimeUtil.compare(today, summerDate, false) < 0
    }

    override fun onInit() {
        isVisible = true
        worldY = -330f
        setWorldPositionXZ(Vec2(-280f, SceneDepth.horizonZ() - 1f))
        runScript(NestLifeScript())
    }

    fun start() {
        log("StorkNest.start()")
        if (isStorkSeason()) runStartAction()
    }

}
