package village.arena

import events.EventBus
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
    private val navigation = Navigation()
    private val skeletonLoader = SkeletonLoader()
    private var currentScene = SceneEnum.NONE
    val animationTimeline = AnimationObserver()

    fun container(): DisplayContainer = container
    fun eventBus(): EventBus = eventBus
    fun navigation(): Navigation = navigation
    fun scene(): SceneEnum = currentScene
    fun skeletonLoader(): SkeletonLoader = skeletonLoader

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
