package village.arena

import path.PathGraph

/**
 * The nodes of the village's walking graph (world x, z): 2 grandpa's door, 3 and 9 the yard,
 * 8 the snowman's place, 18 the pond's shore, 40 the fishing hole on its ice, 20 the chickens, 34 the bench, 35 the woodpile,
 * 0, 46, 50 and 52 the meadow, 1 the apple tree, 5 and 23 the far yard, 36 the mushroom meadow.
 */
object VillagePaths {
    val nodes = listOf(
        PathGraph.Node(0, -300f, 900f),
        PathGraph.Node(1, 350f, 950f),
        PathGraph.Node(2, 0f, 810f),
        PathGraph.Node(3, 120f, 880f),
        PathGraph.Node(5, 450f, 1050f),
        PathGraph.Node(8, 250f, 1000f),
        PathGraph.Node(9, -120f, 900f),
        PathGraph.Node(18, -600f, 1100f),
        PathGraph.Node(20, 200f, 850f),
        PathGraph.Node(23, 100f, 1150f),
        PathGraph.Node(34, -200f, 850f),
        PathGraph.Node(35, 300f, 820f),
        PathGraph.Node(36, 420f, 950f),
        PathGraph.Node(40, -650f, 1150f),
        PathGraph.Node(46, -400f, 1000f),
        PathGraph.Node(50, -250f, 1050f),
        PathGraph.Node(52, -350f, 1000f)
    )
}
