package village.util

import kotlin.random.Random

/** Picks one of the values, each with a chance in proportion to its weight. */
class WeightedPicker<T>(private val items: Array<Pair<Float, T>>) {
    fun pick(): T {
        var r = Random.nextFloat() * items.sumOf { it.first.toDouble() }.toFloat()
        for ((weight, value) in items) {
            if (r < weight) return value
            r -= weight
        }
        return items.last().second
    }
}
