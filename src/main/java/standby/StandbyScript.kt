package standby

import village.dog.DogBase

/** The dog stands by where it is, idling, until another script takes it. */
class StandbyScript : DogBase("dog_standby") {
    override fun onEnterHook() {
        playAnimation("idle/default")
    }
}
