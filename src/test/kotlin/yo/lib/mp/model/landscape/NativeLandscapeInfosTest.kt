/*
 * Loads the native landscape infos into LandscapeInfoCollection and checks their order, their
 * trial settings and the Village entry. It also checks that a reload replaces every info object.
 */
package yo.lib.mp.model.landscape

import kotlin.test.assertEquals
import kotlin.test.assertNotSame
import org.junit.jupiter.api.Test

class NativeLandscapeInfosTest {
    @Test
    fun loadReadsEveryLooseDescriptionInOrderWithTheTrialsOfStationAndOcean() {
        NativeLandscapeInfos.load()
        val infos = LandscapeInfoCollection.getAll()
        assertEquals(
            listOf("Classic", "Village", "Town", "Americana", "Station", "Valley", "Seaside", "Airport", "Pagoda", "Ocean", "Sky"),
            infos.map { it.name }
        )
        for (info in infos) {
            val trial = info.name == "Station" || info.name == "Ocean"
            // Only Station and Ocean get a 7-day trial and no rewarded trial; the rest have 0 days
            // and a rewarded trial.
            assertEquals(if (trial) 7 else 0, info.trialDaysCounter, info.name)
            assertEquals(!trial, info.rewardedTrial, info.name)
        }
        val village = infos.single { it.name == "Village" }
        assertEquals(listOf(960, 960, 650), listOf(village.width, village.height, village.horizonLevel))
        assertEquals(57, village.actions.size)
        // Index 19 is the twentieth of the Village's 57 actions.
        assertEquals("bone", village.actions[19])
    }

    @Test
    fun aSecondLoadPutsFreshInfosForEveryEntry() {
        NativeLandscapeInfos.load()
        val first = LandscapeInfoCollection.getAll()
        first.forEach { it.trialDaysCounter = 3 }
        NativeLandscapeInfos.load()
        val second = LandscapeInfoCollection.getAll()
        assertEquals(first.map { it.id }, second.map { it.id })
        first.indices.forEach { assertNotSame(first[it], second[it]) }
        // The counters set to 3 on the old objects are gone: the new infos show 7 for the two
        // trial entries.
        assertEquals(listOf(7, 7), second.filter { it.trialDaysCounter != 0 }.map { it.trialDaysCounter })
    }
}
