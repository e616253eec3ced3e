package util

import kotlin.random.Random

object ArrayUtil {
    fun <T> randomElement(items: Array<T>): T = items[Random.nextInt(items.size)]

    fun <T> randomItem(items: Array<T>): T = items[Random.nextInt(items.size)]

    /** A whole number from [from] to [to], both included. */
    fun randomLong(from: Long, to: Long): Long = Random.nextLong(from, to + 1)

    /** A random float from [from] to [until]. */
    fun randomRange(from: Float, until: Float): Float = from + Random.nextFloat() * (until - from)

    /** Runs one of the actions, each chosen with a chance in proportion to its weight. */
    fun runWeighted(vararg choices: Pair<Float, () -> Unit>) {
        var r = Random.nextFloat() * choices.sumOf { it.first.toDouble() }.toFloat()
        for ((weight, action) in choices) {
            if (r < weight) {
                action()
                return
            }
            r -= weight
        }
        choices.last().second()
    }
}
