/*
 * Picks random idle behaviour for the dog. On entry it passes four script launchers, weighted 0.7,
 * 0.5, 0.5 and 0.2, to ArrayUtil.runWeighted, and on start it may play walk/start followed by a
 * weighted choice of peeing or shaking off.
 */
package village.dog

import idle.PlayScript
import idle.RareIdleScript
import idle.RestScript
import yo.nativeland.village.ActivityResult
import util.ArrayUtil
import wander.WanderScript
import kotlin.random.Random

class RandomIdleDog : DogBase() {

    override fun checkActivity(activityId: String): ActivityResult {
        // Passes every activity id, whatever its value.
        return ActivityResult.PASS
    }

    override fun onEnterHook() {
        ArrayUtil.runWeighted(0.7F to { this.runWander() }, 0.5F to { this.runRest() }, 0.5F to { this.runPlay() }, 0.2F to { this.runRareIdle() })
        // With idleThreshold at 0.5, roughly half of all entries advance here.
        if (Random.nextFloat() < idleThreshold) {
            advance()
        }
    }

    override fun doStart() {
        // Half of all starts play the idle and advance; the rest leave doStart without doing
        // anything.
        if (Random.nextFloat() < 0.5F) {
            startRandomIdle()
            advance()
        }
    }

    /**
     * The probability that onEnterHook compares against a random float to decide whether to
     * advance.
     */
    private var idleThreshold = 0.5F

    private fun startRandomIdle() {
        playAnimation("walk/start")
        ArrayUtil.runWeighted(0.5F to { this.playPeeing() }, 0.5F to { this.playShakeOff() })
    }

    private fun playPeeing() {
        playAnimation("idle/peeing")
    }

    private fun playShakeOff() {
        playAnimation("idle/shakes_off")
    }

    private fun runWander() {
        runScript(WanderScript())
    }

    private fun runRest() {
        runScript(RestScript())
    }

    private fun runPlay() {
        runScript(PlayScript())
    }

    private fun runRareIdle() {
        runScript(RareIdleScript())
    }
}
