package village.arena

import creature.DrinkState
import events.EventBus
import geom.Vec2
import location.Location
import yo.nativeland.village.FoodState
import yo.nativeland.village.interactions.Interactions
import navigation.Navigation
import path.PathGraph
import rs.lib.mp.pixi.DisplayContainer
import scene.SceneEnum
import spine.actor.SpineLandscapeActor
import timeline.AnimationObserver
import village.VillageLandscape

/** The village world: its actors' container, events, walking graph and the scene it plays. */
class Village(val landscape: VillageLandscape) {
    private val container = DisplayContainer()
    private val eventBus = EventBus()
    private val navigation = Navigation(
        // The walking graph's nodes that the scenes name: (id, world x, z).
        listOf(
            PathGraph.Node(2, -520f, 980f), // backyard, where grandma waits for the cow
            PathGraph.Node(9, -1300f, 900f), // the artist's way off, left of the view
            PathGraph.Node(25, -380f, 1000f), // backyard, where the cow is milked
            PathGraph.Node(34, -150f, 900f), // the bench, where the cat sits by grandma
        )
    )
    /** The places where characters meet, one a kind of terrain. */
    val locations = Locations(
        listOf(
            Location(Location.Terrain.ROAD, 0f, 1100f),
            Location(Location.Terrain.TREE, 420f, 950f),
            Location(Location.Terrain.BENCH, -150f, 900f),
            Location(Location.Terrain.BACKYARD, -450f, 1000f),
        )
    )

    class Locations(private val all: List<Location>) {
        fun forTerrain(terrain: Location.Terrain): Location = all.first { it.terrain == terrain }
    }
    private val skeletonLoader = SkeletonLoader()
    private var currentScene = SceneEnum.NONE
    val animationTimeline = AnimationObserver()

    // The cats: the resident orange cat, the black cat that comes to fight, the milk bowl and where
    // the terrains lie.
    val groundLayout = GroundLayout()
    private val drinkState = DrinkState()
    val foodState = FoodState(drinkState)
    val interactions = Interactions()
    fun getDrinkState(): DrinkState = drinkState

    /** The story flags, as the cat's scripts reach them. */
    val villageFlags: EventBus
        get() = eventBus

    fun container(): DisplayContainer = container
    fun eventBus(): EventBus = eventBus
    fun navigation(): Navigation = navigation
    val model = VillageModel()
    val props = Props(landscape.view, container, "stick") { locations.forTerrain(Location.Terrain.ROAD).position() }
    val buckets = Props(landscape.view, container, "bucket") { locations.forTerrain(Location.Terrain.BACKYARD).position() }

    /** The display node that holds the village's actors. */
    val node: DisplayContainer
        get() = container

    /** The spine actors of the village's ground, in the order they came on stage. */
    val edge = Edge()

    inner class Edge {
        fun spineAt(index: Int): SpineLandscapeActor = container.children.filterIsInstance<SpineLandscapeActor>()[index]
    }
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
