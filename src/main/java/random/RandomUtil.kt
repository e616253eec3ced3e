package random

import kotlin.random.Random

/** The random source the scripts share. */
object RandomUtil {
    val random: Random = Random.Default
}
