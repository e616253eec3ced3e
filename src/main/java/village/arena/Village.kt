package village.arena

import animal.ChickenYard
import animal.Pig
import building.Building
import building.House
import door.DoorLayer
import events.EventBus
import grandma.Grandma
import rs.lib.mp.pixi.ActorTrace
import navigation.Navigation
import rs.lib.mp.pixi.DisplayContainer
import scene.SceneEnum
import spine.actor.SpineLandscapeActor
import timeline.AnimationObserver
import village.VillageLandscape

/** The village world: its actors' container, events, walking graph and the scene it plays. */
class Village(val landscape: VillageLandscape) {
    private val container = DisplayContainer()
    private val eventBus = EventBus()
    private val navigation = Navigation(VillagePaths.nodes)
    private val skeletonLoader = SkeletonLoader()
    private var currentScene = SceneEnum.NONE
    val animationTimeline = AnimationObserver()

    fun container(): DisplayContainer = container
    fun eventBus(): EventBus = eventBus
    fun navigation(): Navigation = navigation
    fun scene(): SceneEnum = currentScene
    fun skeletonLoader(): SkeletonLoader = skeletonLoader

    // Grandpa's world: his house with its door, the pig, the chickens, grandma, the buildings.
    val house = House(landscape.view).also {
        it.worldZ = 800f
        it.door = House.Door(it, 0f, 10f)
    }
    val doorLayer = DoorLayer()
    val bench = Bench()
    val pig = Pig(landscape.view)
    val chickenYard = ChickenYard()
    val grandma = Grandma(landscape.view)
    val buildings = listOf(Building(1), Building(25), Building(25))
    /** Debug mode: taps on grandpa change his skin. */
    var isDebugMode = false
    /** The color of the glare on grandpa's glasses. */
    var glareColor = 0xFFFFFF

    /** Shows the trace of [actor]'s walk. */
    fun setShowActorTrace(actor: SpineLandscapeActor, value: Boolean) {
        val traceName = actor.name + "_trace"
        val trace = container.children.firstOrNull { it.name == traceName }
        if (value && trace == null) container.addChild(ActorTrace().also { it.name = traceName })
        if (!value && trace != null) container.removeChild(trace)
    }

    /** Loads the skeleton of the village's actor [name] and poses it at [defAnimation]. */
    inner class SkeletonLoader {
        fun load(name: String, skeletonName: String, atlasName: String, defAnimation: String, scale: Float, onLoaded: (SpineLandscapeActor) -> Unit): SpineLandscapeActor {
            val actor = container.children.first { it.name == name } as SpineLandscapeActor
            actor.assetName = skeletonName
            actor.atlasPath = atlasName
            actor.scale = scale
            actor.loadAsync {
                it.setAnimationFrame(defAnimation)
                onLoaded(it)
            }
            return actor
        }
    }
}
