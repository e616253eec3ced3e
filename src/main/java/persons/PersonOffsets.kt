package persons

import village.arena.Person

/** Where each of the village's people sits on the bench: the world x offset from the bench's spot. */
object PersonOffsets {
    val offsets: Map<Person, Float> = mapOf(Person.GRANDPA to 60f, Person.GRANDMA to -40f)
}
