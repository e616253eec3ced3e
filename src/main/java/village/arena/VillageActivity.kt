package village.arena

import time.Clock

/** What the village remembers of what was done in it: the times of its events, by key. */
class VillageActivity {
    private val timestamps = HashMap<String, Long>()

    /** Records now (GMT milliseconds) under [key]. */
    fun setGmtTimestamp(key: String) {
        timestamps[key] = Clock.now()
    }

    fun getGmtTimestamp(key: String): Long? = timestamps[key]
}
