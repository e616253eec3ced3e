// Stand-in for the landscape engine's context (yo.lib.mp.gl.landscape.context): the moment (time and
// season), the location's season map and the weather that the host sets, and the light colors.
package yo.lib.mp.gl.landscape.context

import rs.core.event.DeltaEvent
import culture.Culture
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

class Weather(var temperature: Float = 15f, var rain: Boolean = false, var sun: Boolean = true) {
    fun isRaining(): Boolean = rain

    /** Whether rain may come: not in frost. */
    fun canRain(): Boolean = temperature > 0f

    /** How hard it rains while it rains, 0..100 (under 20: a light rain). */
    var rainStrength = 100f

    /** The rain now, 0 dry .. 100. */
    val rainLevel: Float
        get() = if (rain) rainStrength else 0f

    /** 0 dry .. 1 heavy rain. */
    fun getRainIntensity(): Float = if (rain) 1f else 0f

    /** Dry weather. */
    fun isFair(): Boolean = !rain
}

/** The daylight: 1 at noon, 0 at night. */
class Light(var intensity: Float = 1f) {
    @JvmName("intensityOf")
    fun getIntensity(): Float = intensity
}

/** The season of the moment. */
class SeasonInfo(private val moment: Moment) {
    val seasonId: String
        get() = moment.seasonId
}

/** The day: its listeners hear when the day (and so the characters' state) changes. */
class DayInfo {
    val onChange = Signal<Any?>()
}

/** The landscape's state: seasonal when a holiday season's decorations are shown. */
class LandscapeState(var seasonal: Boolean = false) {
    fun isSeasonal(): Boolean = seasonal
}

class LandscapeContext {
    val onChange = Signal<DeltaEvent?>()
    var mode: Int = 0
    val moment = Moment()
    val model = ContextModel(moment)
    val weather = Weather()
    val seasonInfo = SeasonInfo(moment)
    val light = Light()
    val dayInfo = DayInfo()
    val state = LandscapeState()
    var culture = Culture()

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
