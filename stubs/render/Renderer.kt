// Stand-in for the engine's renderer (render): its thread, its frame ticker and its configuration.
// Nothing is drawn.
package render

/** The renderer's thread; the host runs everything on one thread. */
class RenderThread {
    fun assertThread() {}
}

/** Engine time in milliseconds, advanced by each frame. */
class Ticker {
    var time: Long = 0
}

class Renderer {
    val thread = RenderThread()
    val ticker = Ticker()
}

class RendererConfig(private val name: String) {
    fun landscapeName(): String = name
}
