// Stand-in for the engine's drawing layer (layer): nothing is drawn; it tells the weather it draws.
package layer

import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.context.Weather

class Layer(private val context: LandscapeContext) {
    /** The weather drawn on the layer: the landscape context's. */
    val weatherState: Weather
        get() = context.weather

    val isRaining: Boolean
        get() = context.weather.isRaining()
}
