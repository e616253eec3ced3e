package idle

import village.arena.Pose
import village.dog.DogBase

/** The dog sits down, scratches behind its ear and stands up again. */
class RestScript : DogBase("rest") {
    override fun doStart() {
        playAnimation("pose_change/stand_to_sit")
        addCallback { setPose(Pose.SIT) }
        playAnimation("sit/old/scratching_behind_the_ear")
        playAnimation("pose_change/sit_to_stand")
        addCallback { setPose(Pose.STAND) }
        advance()
    }
}
