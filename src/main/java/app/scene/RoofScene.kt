/*
 * Runs a roof scene in which the cat sits on the roof, plays a few random idle animations, turns
 * and then leaves by one of three endings: backyard, chimney or bench. onInit picks the repeat
 * count and the ending, shows the cat at the bench zone above the roof depth layer and queues the
 * start animation. onEnterHook depends on those two fields to queue the idles, the ending
 * animations and callbacks that move the cat, and finally an Idle command. Most animation names go
 * through localizeAnimName, and onExit resets the activity and pseudo Z.
 */
package app.scene

import action.AnimationRequest as Animate
import action.Idle
import util.ArrayUtil
import geo.GeoInfo
import location.Location
import geom.Vec2
import assets.Resources
import task.Continuation
import village.arena.AnimTask
import village.arena.DepthLayer
import kotlin.random.Random

class RoofScene : CatActor2() {
    companion object RoofSceneCompanion {
        /**
         * Pool of idle animation names; onEnterHook picks one at random for each repeat.
         */
        private val idleAnimNames: Array<String> = Resources.makeNumberedNames("scene/on_roof/idle_a", 2, 1)
    }

    private enum class FallType {
        CHIMNEY_FALL,
        BACKYARD_FALL,
        BENCH_FALL
    }

    /**
     * Task queued by the chimney ending to build a fresh RoofScene; it starts from the backyard
     * terrain and is not repeatable.
     */
    class RestartScene : AnimTask() {
        override fun createScript(): Continuation {
            return RoofScene()
        }

        init {
            setStartTerrain(Location.Terrain.BACKYARD)
            setChance(0f)

            setRepeatable(false)
        }
    }

    // Outside Russia the international variant of the animation is played
    private fun localizeAnimName(name: String): String {
        // Any country other than RUSSIA gets the suffix, so "scene/on_roof/start" becomes
        // "scene/on_roof/start_inter".
        return if (appContext.geoInfo.country == GeoInfo.Country.RUSSIA) {
            name
        } else {
            name + "_inter"
        }
    }

    override fun onEnterHook() {
        // repeatCount is 0 to 2 from onInit, so a value of 0 skips the idles and goes straight to
        // turn_sit.
        for (i in 0 until this.repeatCount) {
            addAnimation(this.localizeAnimName(ArrayUtil.randomItem(idleAnimNames)))
        }

        addAnimation(this.localizeAnimName("scene/on_roof/turn_sit"))

        if (this.fallType == FallType.BACKYARD_FALL) {
            addAnimation(this.localizeAnimName("scene/on_roof/down"))

            // Queued after the down animation, so the cat moves to the backyard only after that
            // animation; its direction is 1 or 2 at random.
            this.addCallback {
                cat.playAnimation("idle/default")
                cat.setTerrain(Location.Terrain.BACKYARD)
                cat.setWorldX(0f)

                cat.setWorldZ(ground.backyardZone.z)
                cat.setDirection(if (Random.nextBoolean()) 1 else 2)
            }
        } else if (this.fallType == FallType.CHIMNEY_FALL) {
            addAnimation(this.localizeAnimName("scene/on_roof/down_chimney"))
            // chimney_fall and chimney_black are not localized.
            addAnimation("scene/on_roof/chimney_fall")
            addWait(1000)

            // Puts the cat at x 0 on the bench zone before the black animation plays.
            this.addCallback {
                cat.setWorldX(0f)
                cat.setWorldZ(ground.benchZone.z)
            }

            this.enqueueCommand(Animate("scene/on_roof/chimney_black"))

            this.addCallback {
                cat.setTerrain(Location.Terrain.BENCH)
                // Relative to the x of 0 set earlier, so the cat ends at x 380.
                cat.setWorldX(cat.getWorldX() + 380f)
                cat.setDirection(2)

                this@RoofScene.cat.playAnimation("idle/default")

                queueTarget(RestartScene())
            }
        } else if (this.fallType == FallType.BENCH_FALL) {
            // The position of navigation node 34 sets the depth, e.g. y 100 gives pseudo Z 100 +
            // 65 - 1 = 164.
            val catPos = navigation.node(34).position()

            val tileY = catPos.data()[1] + 65f
            cat.setPseudoZ(tileY - 1f)

            addAnimation(this.localizeAnimName("scene/on_roof/fail"))

            // Random.nextInt(4) adds 0 to 3 extra idles before the fall.
            for (i in 0 until Random.nextInt(4)) {
                addAnimation("scene/on_roof/idle")
            }

            addAnimation("scene/on_roof/fall")

            this.addCallback {
                cat.playAnimation("idle/default")
                cat.setTerrain(Location.Terrain.BENCH)
                cat.setWorldX(15f)
                cat.setWorldZ(ground.benchZone.z)
                cat.setDirection(2)
            }

        }

        // Every ending, or none if fallType matches no branch, finishes with Idle.
        enqueueCommand(Idle())
    }

    override fun onExit() {
        this.cat.resetActivity()
        // Replaces the pseudo Z set in onInit or in the bench ending with NaN.
        this.cat.setPseudoZ(Float.NaN)
    }

    override fun onInit() {
        this.repeatCount = Random.nextInt(3)
        this.cat.activity = "cat_roof"

        // One of three endings is picked by ArrayUtil.randomItem; the let hands the value back
        // unchanged.
        this.fallType =
            ArrayUtil.randomItem(arrayOf(FallType.CHIMNEY_FALL, FallType.BACKYARD_FALL, FallType.BENCH_FALL)).let {
                return@let it
            }

        if (!cat.isShown()) {
            cat.show()
        }

        cat.setDirection(2)
        // Starts at x 15 on the bench zone, the same spot the bench ending returns to.
        cat.setWorldPositionXZ(Vec2(15f, villageScene.groundLayout.benchZone.z))
        cat.setPseudoZ(DepthLayer.ROOF.pseudoZ + 1f)

        addAnimation(this.localizeAnimName("scene/on_roof/start"))
    }

    /**
     * Default values only; onInit overwrites both fields.
     */
    private var repeatCount: Int = 0
    private var fallType: FallType = FallType.BACKYARD_FALL

}
