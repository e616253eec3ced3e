// Stand-in for the landscape engine's context (yo.lib.mp.gl.landscape.context): the moment (time and
// season), the location's season map and the weather that the host sets, and the light colors.
package yo.lib.mp.gl.landscape.context

import rs.core.event.DeltaEvent
import rs.core.event.Signal
import java.time.LocalDate
import java.time.ZoneOffset

/** What changed in the context. */
class LandscapeContextDelta(val all: Boolean = false, val light: Boolean = false)

/** Season starts of a northern location: spring in March, summer in June, autumn in September, winter in December. */
class SeasonMap(private val moment: Moment) {
    private val starts = listOf("spring" to 3, "summer" to 6, "autumn" to 9, "winter" to 12)

    fun seasonAt(time: Long): String {
        val month = LocalDate.ofEpochDay(Math.floorDiv(time, 86_400_000L)).monthValue
        return starts.lastOrNull { month >= it.second }?.first ?: "winter"
    }

    /** The time at [fraction] of [season] in the moment's year, or null for an unknown season. */
    fun findSeasonDate(season: String, fraction: Float): Long? {
        val month = starts.firstOrNull { it.first == season }?.second ?: return null
        val year = LocalDate.ofEpochDay(Math.floorDiv(moment.time, 86_400_000L)).year
        val start = LocalDate.of(year, month, 1).atStartOfDay().toEpochSecond(ZoneOffset.UTC) * 1000
        val end = LocalDate.of(year, month, 1).plusMonths(3).atStartOfDay().toEpochSecond(ZoneOffset.UTC) * 1000
        return start + ((end - start) * fraction).toLong()
    }
}

class Moment(var time: Long = System.currentTimeMillis()) {
    var seasonId: String = "summer"
}

class ContextLocation(var seasonMap: SeasonMap?)

class ContextModel(moment: Moment) {
    val location = ContextLocation(SeasonMap(moment))
}

class Weather(var temperature: Float = 15f, var rain: Boolean = false, var sun: Boolean = true)

class LandscapeContext {
    val onChange = Signal<DeltaEvent?>()
    var mode: Int = 0
    val moment = Moment()
    val model = ContextModel(moment)
    val weather = Weather()

    /** Fills the color transform for an object at [distance] meters; the placeholder has no light colors. */
    fun fillColorTransform(colorTransform: FloatArray, distance: Float, kind: String = "ground") {
        colorTransform.fill(0f)
        colorTransform[0] = 1f
        colorTransform[6] = 1f
        colorTransform[12] = 1f
        colorTransform[18] = 1f
    }

    /** Tells the listeners that the host changed the context. */
    fun changed() {
        onChange.dispatch(DeltaEvent(LandscapeContextDelta(all = true)))
    }
}
