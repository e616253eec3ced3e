package village.arena

/** The two people of the village. */
enum class Person { GRANDPA, GRANDMA }
