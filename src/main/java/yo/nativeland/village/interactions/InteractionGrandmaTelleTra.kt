package yo.nativeland.village.interactions

/** Grandma plays the bow game with the cat in the tree; the cat's side runs as a TreeMouseGame. */
class InteractionGrandmaTelleTra
