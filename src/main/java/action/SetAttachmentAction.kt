package action

/** Shows [attachment] in the skeleton's [slot]; "" empties the slot. */
class SetAttachmentAction(private val slot: String, private val attachment: String) : Action() {
    override val name: String
        get() = "setAttachment($slot, $attachment)"

    override fun onStart() {
        script.spineObject.setAttachment(slot, attachment)
        finish()
    }
}
