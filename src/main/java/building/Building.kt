package building

/** A building of the village, by its type. */
class Building(val typeId: Int)
