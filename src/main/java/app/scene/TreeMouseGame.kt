package app.scene

/** The cat in the tree plays with grandma below: it watches, swipes at her bow and climbs down. */
class TreeMouseGame : CatActor2() {
    override fun onStart() {
        addAnimation("scene/tree/idle")
        addAnimation("scene/tree/down")
    }
}
