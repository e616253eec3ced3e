package action

/** Grandpa runs for shelter: the walks after it are runs. */
class ShelterAction : Action() {
    override fun onStart() {
        script.startRunning()
        finish()
    }
}
