package action

/** Sets the gait ("walk" or "run") that the script's next moves use. */
class PlayAction(private val gait: String) : Action() {
    override val name: String
        get() = "gait($gait)"

    override fun onStart() {
        if (gait == "run") script.startRunning() else script.startWalking()
        finish()
    }
}
