package core

import kotlin.random.Random

/** An actor's facing: 1 left, 2 right. */
object Direction {
    fun random(): Int = if (Random.nextBoolean()) 1 else 2
}
