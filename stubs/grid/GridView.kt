// Stand-in for the engine's grid view (grid): the landscape's drawing grid with its layer and renderer.
package grid

import layer.Layer
import render.Renderer
import render.RendererConfig
import yo.lib.mp.gl.landscape.context.LandscapeContext

class GridView(private val renderer: Renderer, landscapeName: String, context: LandscapeContext) {
    private val layer = Layer(context)
    private val config = RendererConfig(landscapeName)

    fun layer(): Layer = layer
    fun renderer(): Renderer = renderer
    fun rendererConfig(): RendererConfig = config
}
