package grandpastate

import geom.Vec2
import rs.core.log
import villager.HumanActor
import yo.lib.mp.gl.landscape.core.LandscapeView
import java.time.Instant
import java.time.ZoneOffset

/**
 * Grandpa's mood and the stage of his day, read from the landscape's context by [update]: the mood
 * is happy (1) in warm dry sunny weather, sad (2) in rain, plain (0) otherwise; the stage is 0 by day
 * and 1 in the evening and at night. [chance] is the chance of his door scenes; his actor lowers it.
 */
class GrandpaState(private val landscapeView: LandscapeView) {
    /** What grandpa wears for sport. */
    enum class Type { NAKED, HEADBAND, WINTER_HAT }

    /** Grandpa, whom [setSkin] dresses; his actor sets itself here. */
    lateinit var wearer: HumanActor

    /** Dresses grandpa in skin [name] now. */
    fun setSkin(name: String) {
        wearer.setLook(name)
    }

    var mood = 0
        private set
    var stage = 0
        private set
    var chance = 0.3f

    /** The props attached to grandpa, by name. */
    val attachments: MutableSet<String> = LinkedHashSet()

    /** What grandpa holds in his hands; null: nothing. */
    var heldItem: String? = null

    /** Attaches the prop [name] to grandpa's [track] and [layer], with its place and look. */
    fun attach(track: Int, layer: Int, name: String, listener: ((String) -> Unit)?, scale: Float, alpha: Float, offset: Vec2, pivot: Vec2, rotation: Float, mix: Float) {
        attachments.add(name)
        log("grandpa: attached $name")
        listener?.invoke(name)
    }

    fun detach(name: String) {
        if (attachments.remove(name)) log("grandpa: detached $name")
    }

    fun hasAttachment(): Boolean = attachments.isNotEmpty()

    /** How lively grandpa is, 0..1: below 0.3 he is stiff and stretches first. */
    var vigor = 0.5f
        private set

    fun boost(amount: Float) {
        vigor = (vigor + amount).coerceAtMost(1f)
    }

    fun isStiff(): Boolean = vigor < 0.3f

    /** How much strength he has left, 0..1. */
    fun energy(): Float = vigor

    /** The part of his day: 0 by day, 1 in the evening and at night. */
    fun phase(): Int = stage

    /** Whether grandpa plays with a prop in his hands. */
    var isPlaying = false

    fun isHolding(): Boolean = heldItem != null

    fun update() {
        val context = landscapeView.context
        val weather = context.weather
        mood = when {
            weather.rain -> 2
            weather.sun && weather.temperature >= 15f -> 1
            else -> 0
        }
        val hour = Instant.ofEpochMilli(context.moment.time).atZone(ZoneOffset.UTC).hour
        stage = if (hour in 6..19) 0 else 1
    }
}
