package actorscript

import action.Action
import action.Done
import actions.Delay
import spine.actor.SpineLandscapeActor
import village.arena.ScriptSpineActor
import village.arena.Village
import kotlin.reflect.KClass

/**
 * The base of grandpa's scripts: what they reach through their actor (its display, the village, its
 * layered animations), and the hooks they override.
 */
abstract class ActorHelper(id: String) : ScriptSpineActor(id) {
    /** What the script does now, by the class of its running action. */
    class Step(val stepClass: KClass<*>)

    private val player by lazy { AnimationPlayer(this) }
    private var startDelay = 0

    val currentStep: Step
        get() = Step(actionQueue.current()::class)

    fun getDisplay(): SpineLandscapeActor = spineActor

    fun getVillageScene(): Village = village

    fun getSpine(): AnimationPlayer = player

    /** Waits [ms] milliseconds before the script's first command. */
    fun setStartDelay(ms: Int) {
        startDelay = ms
    }

    /** Plays [animation] at [speed] on the skeleton attached as [attachment]. */
    fun playAttachment(attachment: String, animation: String, speed: Float) {
        val obj = spineActor.attachments[attachment]?.obj ?: return
        obj.setAnimation(0, animation, true).timeScale = speed
    }

    /** Whether the actor's base animation [baseAnim] suits this script. */
    open fun acceptsBaseAnim(baseAnim: String): Boolean = true

    /** The turn animation from [walkAnim]; [body]: the whole body turns. */
    open fun getRotationAnimation(walkAnim: String, body: Boolean): String = "rotation/0"

    open fun getHeadTimeScale(headAnim: String): Float = 1f

    /** Shows the actor and sets it walking. */
    fun prepareWalk() {
        spineActor.setVisible(true)
        startWalking()
    }

    /** The command that ends the script. */
    fun createFinishCommand(): Action = Done()

    /** Gives the actor back the colors of its place in the landscape. */
    fun restoreColors() {
        spineActor.updateColorTransform()
    }

    protected open fun onPrepareScript() {
    }

    override fun prepare() {
        onPrepareScript()
    }

    /** Called as the script finishes, to let go of what it holds. */
    protected open fun doDispose() {
    }

    override fun doInit() {
        super.doInit()
        if (startDelay > 0) enqueueCommand(Delay(startDelay.toLong()))
    }

    override fun doFinish() {
        super.doFinish()
        doDispose()
    }
}
