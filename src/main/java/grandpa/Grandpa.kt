package grandpa

/** The display of grandpa's scripts is his actor. */
typealias Grandpa = GrandpaActor
