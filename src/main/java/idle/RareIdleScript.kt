package idle

import village.dog.DogBase

/** Seldom: the dog sniffs, then sits and howls. */
class RareIdleScript : DogBase("rareIdle") {
    override fun doStart() {
        playAnimation("idle/sniffing")
        playAnimation("pose_change/stand_to_sit")
        enqueueCommand(HowlActivity(1))
        playAnimation("pose_change/sit_to_stand")
        advance()
    }
}
