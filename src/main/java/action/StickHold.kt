package action

/** Shows or hides the stick in the actor's hand (its "stick" slot). */
class StickHold(private val hold: Boolean) : Action() {
    override fun onStart() {
        script.spineObject.setAttachment("stick", if (hold) "stick" else "")
        finish()
    }
}
