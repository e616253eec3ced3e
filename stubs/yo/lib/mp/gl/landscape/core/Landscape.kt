// Stand-in for the landscape engine's core (yo.lib.mp.gl.landscape.core): a landscape with its renderer,
// context, stage and view, a camera, and the download of a landscape's skeleton. tick() is one engine
// frame: the actors on stage tick, then their skeletons advance.
package yo.lib.mp.gl.landscape.core

import geom.Vec2
import geom.Vec3
import grid.GridView
import render.Renderer
import rs.core.task.Task
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTexture
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.landscape.LandscapeInfo

/** Runs posted work on the landscape's thread: here at once. */
class ThreadController {
    fun post(work: () -> Unit) = work()
}

open class Landscape(val info: LandscapeInfo) {
    val renderer = Renderer()
    val textureManager: Any = Any()
    var directoryUrl = "assets://landscape/" + info.name.lowercase()
    val context = LandscapeContext()
    val threadController = ThreadController()
    val stage = DisplayObjectContainer().also { it.isStage = true }
    val view = LandscapeView(this)

    fun getProjector(): Camera = view.camera

    /** Heard when the view's transform (pan, zoom, size) changes. */
    val onTransformChange = rs.lib.mp.gl.actor.ActorSignal()

    fun tick(deltaMs: Long) {
        renderer.ticker.time += deltaMs
        val actors = ArrayList<Actor>()
        collect(stage, actors)
        for (actor in actors) actor.tick(deltaMs)
        for (actor in actors) {
            val content = actor.content
            if (content is SpineObject && content.isPlaying && content.isLoaded) content.update(deltaMs / 1000f)
        }
    }

    private fun collect(o: DisplayObject, into: MutableList<Actor>) {
        if (o is Actor) into.add(o)
        if (o is DisplayObjectContainer) for (child in o.children) collect(child, into)
    }
}

class LandscapeView(val landscape: Landscape) {
    val renderer: Renderer
        get() = landscape.renderer
    val context: LandscapeContext
        get() = landscape.context
    val camera = Camera(landscape.info.horizonLevel.toFloat(), landscape.info.width / 2f)
    private val grid by lazy { GridView(renderer, landscape.info.name, context) }

    val landscapeInfo: LandscapeInfo
        get() = landscape.info

    fun landscape(): Landscape = landscape

    /** The lighting of objects in the landscape. */
    fun getLightingModel(): LightingModel = LightingModel(context)

    val stage: DisplayObjectContainer
        get() = landscape.stage
    fun camera(): Camera = camera
    fun ticker() = renderer.ticker
    fun gridView(): GridView = grid
}

/** Tints color transforms with the landscape's light at a distance. */
class LightingModel(private val context: LandscapeContext) {
    fun applyTint(ct: FloatArray, distanceMeters: Float, kind: String) {
        context.fillColorTransform(ct, distanceMeters, kind)
    }
}

/** A pinhole camera at height [height] over the ground, looking at the horizon line. */
class Camera(private val horizonY: Float, private val centerX: Float) {
    val pixelsPerMeter = 50f
    private val focal = 1000f
    private val height = 100f

    fun project(p: Vec3): Vec2 = Vec2(screenX(p.data()[0], p.data()[2]), screenY(p.data()[1], p.data()[2]))
    fun screenX(x: Float, z: Float): Float = centerX + x * focal / z
    fun screenY(y: Float, z: Float): Float = horizonY + (height - y) * focal / z
    fun depthAt(screenY: Float): Float = height * focal / (screenY - horizonY)
    fun worldX(screenX: Float, z: Float): Float = (screenX - centerX) * z / focal
    fun worldY(screenY: Float, z: Float): Float = height - (screenY - horizonY) * z / focal

    /** The width of the view. */
    val viewWidth: Float
        get() = centerX * 2f

    fun toViewX(x: Float, z: Float): Float = screenX(x, z)
    fun toViewY(y: Float, z: Float): Float = screenY(y, z)

    /** The point on the ground at world (x, z) in view space. */
    fun toView(worldXZ: Vec2): Vec2 = Vec2(screenX(worldXZ.data()[0], worldXZ.data()[1]), screenY(0f, worldXZ.data()[1]))

    /** The ground point (world x, z) seen at the view point [view]. */
    fun toWorld(view: Vec2): Vec2 {
        val z = depthAt(view.data()[1])
        return Vec2(worldX(view.data()[0], z), z)
    }
}

/** Downloads a landscape's skeleton; here it gives a loaded placeholder at once. */
class SpineDownloadForLandscapeTask(
    val landscape: Landscape,
    val atlasPath: String,
    val skinNames: Array<String>,
    val url: String,
    val flags: Int
) : Task() {
    var obj: SpineObject? = null
        private set

    override fun doStart() {
        obj = SpineObject(landscape.renderer, landscape.textureManager).also {
            it.isLoaded = true
            it.texture = SpineTexture()
            it.path = url
        }
        done()
    }
}
