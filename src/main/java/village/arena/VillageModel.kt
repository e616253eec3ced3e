package village.arena

import time.Clock

/** What the village remembers: the times its events last happened. */
class VillageModel {
    val timestamps = Timestamps()

    class Timestamps {
        private val times = HashMap<String, Long>()

        /** Records now (engine clock, GMT milliseconds) as the time of [key]. */
        fun setGmtTimestamp(key: String) {
            times[key] = Clock.now()
        }

        fun getGmtTimestamp(key: String): Long? = times[key]
    }
}
