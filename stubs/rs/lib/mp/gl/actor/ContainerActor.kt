// Stand-in for the engine's container actor (rs.lib.mp.gl.actor): a display container placed in the
// landscape by name and pseudo depth, holding the [content] it was made with.
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.Container

class ContainerActor(val content: Container) : Container() {
    var pseudoZ = Float.NaN
        private set

    @JvmName("nameTo")
    fun setName(value: String) {
        name = value
    }

    fun setPseudoZ(value: Float) {
        pseudoZ = value
    }
}
