package village.people

import village.arena.Person

/** How fast the village's people walk, as a factor on their scripts' walking speed. */
object PersonSpeeds {
    private val speeds: Map<Person, Float> = mapOf(Person.GRANDPA to 1f, Person.GRANDMA to 0.8f)

    fun all(): Map<Person, Any> = speeds
}
