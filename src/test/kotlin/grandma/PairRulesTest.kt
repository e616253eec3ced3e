/*
 * Checks the rules under PairScript and TelleTraBase on a single landscape that each test instance
 * builds. sides starts a Side script on the artist and on grandma, and Pair2 links the two and
 * queues each side's test steps the first time its thinking runs. played records an (actor name,
 * clip) pair for every animation start, and the tests read meeting points, finishes, the ready
 * flag and start modes from it. Turns drives advanceTurn directly and records the round at each
 * even turn.
 */
package grandma

import action.AnimationRequest
import action.Reset
import action.ScriptFinish
import app.telletra.PairScript
import app.telletra.TelleTraBase
import host.VillageHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.spine.SpineObject
import village.arena.ScriptSpineActor

/** The rules the pair scenes rest on: meeting points, turns and rounds, start modes, the pair's finish. */
class PairRulesTest {
    /**
     * The 30-second limit bounds every tickUntil in these tests.
     */
    private val host = VillageHost(mapOf("date" to "2026-06-20", "seconds" to "30"))
    /**
     * Property initialisers and the init block run in declaration order, so the landscape starts
     * before this class's recorder is hooked and its start-up clips are not in played.
     */
    private val landscape = host.landscape.also { it.start() }
    private val played = ArrayList<Pair<String?, String>>()

    init {
        SpineObject.onAnimationStart = { obj, _, name -> played.add(obj.name to name) }
    }

    /** A script whose queue the test fills; it idles (finishes) when left empty. */
    class Side(id: String) : ScriptSpineActor(id)

    /** A pair whose thinking queues the given steps once, then finishes its side. */
    private inner class Pair2(
        a: ScriptSpineActor, b: ScriptSpineActor, mode: StartMode,
        private val stepsA: (ScriptSpineActor) -> Unit, private val stepsB: (ScriptSpineActor) -> Unit,
    ) : PairScript(a, b, mode) {
        /**
         * Counts onEnd calls, so a test can show the pair ended exactly once.
         */
        var ends = 0
        private var thoughtA = false
        private var thoughtB = false

        /**
         * Thinking may run many times; the flag queues the steps only on the first call, and the
         * side then finishes once its queue is empty.
         */
        override fun thinkingA(a: ScriptSpineActor) {
            if (thoughtA) return
            thoughtA = true
            stepsA(a)
        }

        override fun thinkingB(b: ScriptSpineActor) {
            if (thoughtB) return
            thoughtB = true
            stepsB(b)
        }

        override fun onEnd() {
            ends++
        }
    }

    /**
     * The pair is built over scripts already running on two landscape actors, the artist for a and
     * grandma for b.
     */
    private fun sides(): kotlin.Pair<Side, Side> {
        val a = Side("a")
        val b = Side("b")
        landscape.artist.runScript(a)
        landscape.grandma.runScript(b)
        return a to b
    }

    @Test
    fun aResetWaitsForThePartnersResetOfTheSameCount() {
        val (a, b) = sides()
        // Each side's first Reset has the same count: a reaches its Reset at once, b reaches its
        // Reset only after b/1 and b/2, so a/after has to wait for both clips.
        val pair = Pair2(a, b, PairScript.StartMode.BOTH, {
            it.enqueueCommand(Reset())
            it.enqueueCommand(AnimationRequest("a/after"))
        }, {
            it.enqueueCommand(AnimationRequest("b/1"))
            it.enqueueCommand(AnimationRequest("b/2"))
            it.enqueueCommand(Reset())
            it.enqueueCommand(AnimationRequest("b/after"))
        })
        pair.start()
        host.tickUntil { played.any { it.second == "a/after" } }
        // A waited through b's two clips: both go on from the meeting point in the same frame.
        assertEquals(listOf("b/1", "b/2", "a/after", "b/after").sorted(), played.map { it.second }.filter { "/" in it && (it.startsWith("a/") || it.startsWith("b/")) }.sorted())
        assertTrue(played.indexOfFirst { it.second == "a/after" } > played.indexOfFirst { it.second == "b/2" })
    }

    @Test
    fun eitherSidesFinishEndsThePairOnceAndReleasesTheOther() {
        val (a, b) = sides()
        // A finishes at once while b still has two long clips queued.
        val pair = Pair2(a, b, PairScript.StartMode.BOTH, { it.enqueueCommand(ScriptFinish()) }, {
            it.enqueueCommand(AnimationRequest("b/long"))
            it.enqueueCommand(AnimationRequest("b/long"))
        })
        pair.start()
        host.tickUntil { a.isFinished }
        // One more tick after a finishes lets the pair see that finish and end.
        host.tick()
        assertTrue(pair.isFinished)
        assertEquals(1, pair.ends)
        // B's AI was taken out and it is unlinked; it plays what it has queued, then ends.
        assertEquals(null, b.ai)
        assertFalse(b.linkedScripts.contains(a))
        host.tickUntil { b.isFinished }
        assertTrue(b.isFinished)
        // A second finish is refused.
        assertThrows(IllegalStateException::class.java) { pair.finish() }
    }

    @Test
    fun whenNotReadyASignalEndsThePairOnlyOnceThePartnerHasStopped() {
        val (a, b) = sides()
        val pair = Pair2(a, b, PairScript.StartMode.BOTH, { it.enqueueCommand(ScriptFinish()) }, {
            it.enqueueCommand(AnimationRequest("b/long"))
            it.enqueueCommand(ScriptFinish())
        })
        // Set before start: with ready false, a's finish alone does not end the pair; it ends only
        // after b has also finished.
        pair.ready = false
        pair.start()
        host.tickUntil { a.isFinished }
        assertFalse(pair.isFinished)
        host.tickUntil { b.isFinished }
        assertTrue(pair.isFinished)
        assertEquals(1, pair.ends)
    }

    @Test
    fun aStartModeStartsOnlyItsSidesQueue() {
        val (a, b) = sides()
        val pair = Pair2(a, b, PairScript.StartMode.A, { it.enqueueCommand(AnimationRequest("a/go")) }, { it.enqueueCommand(AnimationRequest("b/go")) })
        // Both queues are held, B's at a command of its own.
        a.actionQueue.rewind()
        b.actionQueue.rewind()
        b.enqueueCommand(AnimationRequest("b/queued"))
        pair.start()
        // host.time counts milliseconds, so this runs half a second of frames.
        host.tickUntil { host.time >= 500 }
        assertTrue(played.any { it.second == "a/go" })
        // B's queue stays held until its side is started.
        assertFalse(played.any { it.second == "b/queued" || it.second == "b/go" })
        // Starting b's queue by hand plays its own command first, then the pair's step.
        b.actionQueue.start()
        host.tickUntil { played.any { it.second == "b/go" } }
        assertEquals(listOf("b/queued", "b/go"), played.map { it.second }.filter { it.startsWith("b/") })
    }

    /** Counts the rounds the turns make. */
    private inner class Turns : TelleTraBase(landscape.grandma, landscape.artist) {
        /**
         * Holds the value of round each time onEvenTurn runs.
         */
        val rounds = ArrayList<Int>()
        /**
         * Empty thinking queues nothing, so only the turn counting runs.
         */
        override fun thinkingA(a: ScriptSpineActor) {}
        override fun thinkingB(b: ScriptSpineActor) {}
        override fun onEvenTurn() {
            rounds.add(round)
        }

        fun advance(times: Int): Int {
            // Each call moves to the next turn number, one turn at a time.
            repeat(times) { advanceTurn(turn + 1) }
            return round
        }
    }

    @Test
    fun aRoundSpansTwoTurnsAndStartsOnEachEvenTurn() {
        val turns = Turns()
        // Five turns in all: round reads 0 after the first two and 2 after the next three, while
        // onEvenTurn records 0, 1 and 2.
        assertEquals(0, turns.advance(0))
        assertEquals(0, turns.advance(2))
        assertEquals(2, turns.advance(3))
        assertEquals(listOf(0, 1, 2), turns.rounds)
    }
}
