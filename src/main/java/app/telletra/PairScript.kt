package app.telletra

import spine.actor.SpineLandscapeActor
import village.arena.ScriptSpineActor

/**
 * Runs two scripts as a pair: [thinkingA] is injected as the AI of [scriptA] and
 * [thinkingB] as the AI of [scriptB]. While the pair runs the two scripts are linked
 * to each other; [finish] unlinks them and takes the injected AI out again.
 * Subclasses implement the choreography.
 */
abstract class PairScript {

    /** Which side(s) get their queue started in [start]. */
    enum class StartMode { BOTH, A, B, NONE }

    lateinit var scriptA: ScriptSpineActor
    lateinit var scriptB: ScriptSpineActor

    /**
     * Set only by finish and never cleared. The finish listeners test it so that a second signal
     * never reaches the check in finish.
     */
    private var finished = false

    private var startMode: StartMode = StartMode.BOTH

    /** The finish listeners that [start] adds to the two scripts, removed again in [finish]. */
    private var finishListenerA: (script.Script) -> Unit = {}
    private var finishListenerB: (script.Script) -> Unit = {}

    /** When false, a signal from one script ends the pair only if the other one is not running. */
    var ready: Boolean = true

    private var actorA: SpineLandscapeActor? = null
    private var actorB: SpineLandscapeActor? = null

    /**
     * Only this constructor sets startMode. Pairs built from actors keep the default BOTH.
     */
    constructor(scriptA: ScriptSpineActor, scriptB: ScriptSpineActor, startNow: StartMode) {
        this.scriptA = scriptA
        this.scriptB = scriptB
        this.startMode = startNow
    }

    /** The scripts are taken from the actors' current scripts in [start]. */
    constructor(actorA: SpineLandscapeActor, actorB: SpineLandscapeActor) {
        // The scripts stay unset until start reads them, so touching scriptA or scriptB before
        // start throws for an uninitialized lateinit.
        this.actorA = actorA
        this.actorB = actorB
    }

    /** Called from [start] after the scripts are linked, before the AI is injected. */
    protected open fun onSetup() {
    }

    /** AI of [scriptA]. */
    abstract fun thinkingA(a: ScriptSpineActor)

    /** AI of [scriptB]. */
    abstract fun thinkingB(b: ScriptSpineActor)

    /** Called once from [finish]. */
    protected open fun onEnd() {
    }

    val isFinished get() = finished

    open fun finish() {
        check(!finished)
        finished = true
        scriptA.onFinishSignal.removeListener(finishListenerA)
        scriptB.onFinishSignal.removeListener(finishListenerB)
        scriptA.actor.pseudoZ = Float.NaN
        scriptB.actor.pseudoZ = Float.NaN
        if (scriptA.spineActor.hasParentActor()) {
            scriptA.spineActor.detachFromParent()
        }
        if (scriptB.spineActor.hasParentActor()) {
            scriptB.spineActor.detachFromParent()
        }

        onEnd()

        // Unlinking and restarting the queue happen only while the script still runs this pair's
        // thinkingA. A script whose AI was already taken out or replaced is left alone.
        if (scriptA.extractAiIfMatches(::thinkingA)) {
            scriptA.linkedScripts.remove(scriptB)
            scriptA.actionQueue.rewind()
            if (scriptA.isRunning) {
                scriptA.actionQueue.start()
            }
        }
        if (scriptB.extractAiIfMatches(::thinkingB)) {
            scriptB.linkedScripts.remove(scriptA)
            scriptB.actionQueue.rewind()
            if (scriptB.isRunning) {
                scriptB.actionQueue.start()
            }
        }
    }

    fun start() {
        // When built from actors, use the scripts the actors are running now.
        if (actorA != null && actorB != null) {
            // The cast throws if the current script is not a ScriptSpineActor. When only one actor
            // was given, both scripts stay unset.
            scriptA = actorA!!.script as ScriptSpineActor
            scriptB = actorB!!.script as ScriptSpineActor
        }

        // Clearing first leaves each script linked to its partner only.
        scriptA.linkedScripts.clear()
        scriptB.linkedScripts.clear()
        scriptA.linkedScripts.add(scriptB)
        scriptB.linkedScripts.add(scriptA)

        onSetup()

        scriptA.injectAi(::thinkingA)
        scriptB.injectAi(::thinkingB)

        // With ready true, either signal ends the pair. With ready false, the signalling side ends
        // it only once the other script is no longer running.
        finishListenerA = {
            if (!finished && (ready || !scriptB.isRunning)) {
                finish()
            }
        }
        scriptA.onFinishSignal.addListener(finishListenerA)
        finishListenerB = {
            if (!finished && (ready || !scriptA.isRunning)) {
                finish()
            }
        }
        scriptB.onFinishSignal.addListener(finishListenerB)

        when (startMode) {
            StartMode.BOTH -> {
                // Rewinding before start makes each queue begin again from its first command.
                scriptA.actionQueue.rewind()
                scriptB.actionQueue.rewind()
                scriptA.actionQueue.start()
                scriptB.actionQueue.start()
            }

            StartMode.A -> {
                scriptA.actionQueue.rewind()
                scriptA.actionQueue.start()
            }

            StartMode.B -> {
                scriptB.actionQueue.rewind()
                scriptB.actionQueue.start()
            }

            StartMode.NONE -> { /* nothing */
            }
        }
    }
}
