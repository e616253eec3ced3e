package scripting

import action.Action
import animal.BaseCatActor
import animal.CatPose
import location.Location
import script.Script
import spine.actor.SpineLandscapeActor
import village.area.Area
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * A village character that lives by itself: it holds its life script, its pose, the terrain it is on,
 * and answers other characters' requests through that script.
 */
abstract class CharacterActor(view: LandscapeView) : SpineLandscapeActor(view) {
    private var pose = CatPose.STAND
    private var location = Location.Terrain.UNDEFINED
    var isShadowEnabled = false
    private var lifeScript: Script? = null

    val terrain: Location.Terrain
        get() = location

    fun setTerrain(value: Location.Terrain) {
        location = value
    }

    /** Puts the character on the ground of [bounds], at its depth. */
    fun setLocation(bounds: Area.Rectangle) {
        worldZ = bounds.z
    }

    /** The ground the character stands on: its x, depth and size. */
    fun bounds(): Area.Rectangle = Area.Rectangle(worldX, worldZ, width, height)

    fun getPose(): CatPose = pose

    fun setPose(value: CatPose) {
        pose = value
    }

    /** The cat script the character runs now, if any. */
    val spineScript: BaseCatActor?
        get() = script as? BaseCatActor

    /** Loads the skeleton, shows the character and runs [s] as its life script. */
    fun attachScript(s: Script) {
        lifeScript = s
        loadAsync {
            isPlay = true
            runScript(s)
        }
    }

    /** Shows the character if it is hidden. */
    fun show() {
        if (!isShown()) spawn()
        isPlay = true
    }

    /** Whether the character takes the request [r]. */
    open fun acceptsRequest(r: String): Boolean = false

    override fun canHandleRequest(request: String): Boolean = acceptsRequest(request)

    open fun applyOrangeSkin() {}

    /** The action that takes the character from its pose to [pose]. */
    abstract fun createPoseTrack(pose: CatPose): Action

    /** Seconds a stop animation moves at [speed] until [cutoff] of it. */
    fun getStopSpeed(name: String, speed: Float, cutoff: Float): Float {
        return spine.state.obj.stateData.getDuration(name) * cutoff
    }

    /** Plays [name] on track 0, looped, as the character's standing animation. */
    fun playAnimation(name: String) {
        trackAnimations[0] = name
        trackEntries[0] = spine.setAnimation(0, name, true)
    }

    fun isBusy(): Boolean = hasActivity()

    /** Ends the activity the character plays: its script drops what it does, the activity is freed. */
    fun stopActivity() {
        spineScript?.disposeScript()
        resetActivity()
    }
}
