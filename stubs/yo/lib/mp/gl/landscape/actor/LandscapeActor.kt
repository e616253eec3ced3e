// Stand-in for the landscape engine's landscape actor (yo.lib.mp.gl.landscape.actor): an actor of one
// landscape view, with the landscape's context; onInit runs when it first goes on stage.
package yo.lib.mp.gl.landscape.actor

import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView

open class LandscapeActor(val landscapeView: LandscapeView, content: DisplayObject) : Actor(content) {
    private var inited = false

    /** Asset names are made from this prefix. */
    var coloredAssetNamePrefix: String = ""

    val assetNamePrefix: String
        get() = coloredAssetNamePrefix

    val landscape: Landscape
        get() = landscapeView.landscape

    @JvmName("landscapeOf")
    fun getLandscape(): Landscape = landscape

    val context: LandscapeContext
        get() = landscape.context

    /** Distance from the camera in meters. */
    val distanceMeters: Float
        get() = worldZ / landscapeView.camera.pixelsPerMeter

    /** The actor's view position on the ground. */
    fun getX(): Float = landscapeView.camera.screenX(worldX, worldZ)
    fun getY(): Float = landscapeView.camera.screenY(0f, worldZ)

    /** The world x of the view's left (0) or right (1) side at depth [z]. */
    fun getViewportSideWorldX(side: Int, z: Float): Float =
        landscapeView.camera.worldX(if (side == 1) landscapeView.camera.viewWidth else 0f, z)

    protected open fun onInit() {}

    override fun addedToStage() {
        if (!inited) {
            inited = true
            onInit()
        }
        super.addedToStage()
    }
}
