package script

/** A behaviour played at a spot: [x] is its navigation node, where the actor walks first (-1: none). */
abstract class SpotBehavior : Behavior() {
    var x: Int = -1
}
