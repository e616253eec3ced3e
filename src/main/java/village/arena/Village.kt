package village.arena

import animal.ChickenYard
import animal.Pig
import building.Building
import building.House
import creature.DrinkState
import app.scene.CatActor
import door.DoorLayer
import events.EventBus
import geom.Vec2
import grandma.Grandma
import location.Location
import rs.lib.mp.pixi.ActorTrace
import yo.nativeland.village.FoodState
import yo.nativeland.village.interactions.Interactions
import navigation.Navigation
import path.PathGraph
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.spine.SpineObject
import scene.SceneEnum
import sound.SoundPlayer
import spine.actor.SpineLandscapeActor
import timeline.AnimationObserver
import village.VillageLandscape

/** The village world: its actors' container, events, walking graph and the scene it plays. */
class Village(val landscape: VillageLandscape) {
    private val container = DisplayContainer()
    private val eventBus = EventBus()
    private val navigation = Navigation(
        VillagePaths.nodes + listOf(
            // The spots of the pair scenes: (id, world x, z). 25, 11 and 30 in the backyard (25 where
            // the cow is milked), 23 on the road, 49 and 51 by the tree, 45 by the bench.
            PathGraph.Node(25, -380f, 1000f),
            PathGraph.Node(11, -520f, 1000f),
            PathGraph.Node(30, -440f, 1020f),
            PathGraph.Node(23, 60f, 1100f),
            PathGraph.Node(49, 380f, 960f),
            PathGraph.Node(51, 420f, 960f),
            PathGraph.Node(45, -240f, 880f),
        )
    )
    /** The places where characters meet, one a kind of terrain. */
    val locations = Locations(
        listOf(
            Location(Location.Terrain.ROAD, 0f, 1100f),
            Location(Location.Terrain.TREE, 420f, 950f),
            Location(Location.Terrain.BENCH, -200f, 850f),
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
    lateinit var residentCat: CatActor
    lateinit var blackCat: CatActor

    fun getCat(): CatActor = residentCat

    /** The village's own skeleton: its scenery, whose tree holds the climbing cat in its "cat" slot. */
    val spineActor: SpineLandscapeActor by lazy {
        SpineLandscapeActor(landscape.view).also {
            it.name = "village"
            it.assetName = "village"
        }
    }

    val spineObject: SpineObject?
        get() = spineActor.spine
    fun getDrinkState(): DrinkState = drinkState

    /** The story flags, as the cat's scripts reach them. */
    val villageFlags: EventBus
        get() = eventBus

    fun container(): DisplayContainer = container
    fun eventBus(): EventBus = eventBus
    fun navigation(): Navigation = navigation

    /** The snowball fight's throwing spots, and its ground by terrain. */
    val surfaceTable = SurfaceTable(navigation, 1200f)
    val worldTable = WorldTable(surfaceTable)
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

    // Grandpa's world: his house with its door, the pig, the chickens, grandma, the buildings.
    val house = House(landscape.view).also {
        it.worldZ = 800f
        it.door = House.Door(it, 0f, 10f)
    }
    private val doorLayer = DoorLayer()
    fun getDoorLayer(): DoorLayer = doorLayer

    /** The scenery that plays the door's timelines: the house. */
    fun getSceneDisplay(): House = house

    fun getSoundManager(): SoundPlayer = SoundPlayer
    val worldSettings = WorldSettings()
    val bench = Bench()
    val activity = VillageActivity()
    /** The apple tree by the house. */
    val appleTree = SpineLandscapeActor(landscape.view).also {
        it.name = "tree_spn"
        it.assetName = "tree"
        it.worldX = 350f
        it.worldZ = 960f
    }

    /** The swing rig hung on the apple tree: its swing plays the clips of the one on it. */
    val swingsActor = SpineLandscapeActor(landscape.view).also {
        it.name = "swings"
        it.assetName = "swings"
        it.worldX = 350f
        it.worldZ = 961f
    }

    /** The skeleton that scenes at the tree attach grandpa to. */
    fun getSkeletonRoot(): SpineLandscapeActor = appleTree
    val pig = Pig(landscape.view)
    private val chickenYard = ChickenYard()
    fun getChickenYard(): ChickenYard = chickenYard
    val grandma = Grandma(landscape.view)
    val buildings = listOf(Building(1), Building(25), Building(25))
    /** Set once the village is taken down. */
    var isDisposed = false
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
