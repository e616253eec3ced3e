package action

/** Leaves the actor as it is: finishes as soon as it starts. */
class Idle : Action() {
    override fun onStart() {
        finish()
        script.onIdle()
    }
}
