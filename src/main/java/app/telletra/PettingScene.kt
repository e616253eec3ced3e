/*
 * Stages a petting exchange between a dog (side A) and a grandparent (side B), choosing the
 * grandpa or grandma animations from the human passed in. Side B counts down petsLeft and, once it
 * reaches zero, queues a finish and sets finished. On its next think, side A then queues its own
 * finish instead of more animations. The two sides share only these two fields, so A keeps petting
 * until B has run out.
 */
package app.telletra

import village.arena.Person
import village.arena.ScriptSpineActor
import village.dog.DogBase
import actions.Delay
import action.Reset
import action.ScriptFinish
import grandpa.GrandpaScene
import grandma.GrandmaScene

class PettingScene(actorA: ScriptSpineActor, actorB: ScriptSpineActor, private val human: Person) : PairScript(actorA, actorB, PairScript.StartMode.BOTH) {
    private var finished = false
    /**
     * At 1, side B queues one pet animation, then finishes on its following turn.
     */
    private var petsLeft = 1

    override fun thinkingA(actor: ScriptSpineActor) {
        require(actor is DogBase)

        if (finished) {
            actor.rootScript.enqueueCommand(ScriptFinish())
            return
        }

        val dog = actor

        actor.enqueueCommand(Reset())
        actor.enqueueCommand(dog.ZBlendAction(true))
        // Any human other than GRANDPA gets the grandma animation here, while side B queues
        // nothing for a person who is neither GRANDPA nor GRANDMA.
        var petAnim = if (human == Person.GRANDPA) "lie/petting_grandpa" else "lie/petting_grandma"
        actor.enqueueCommand(dog.DogAnimation(petAnim))
        actor.enqueueCommand(dog.DogAnimation("idle/lie_default"))
        actor.enqueueCommand(Delay(1000))
    }

    override fun thinkingB(actor: ScriptSpineActor) {
        if (petsLeft == 0) {
            actor.rootScript.enqueueCommand(ScriptFinish())
            finished = true
            return
        }

        petsLeft--

        actor.enqueueCommand(Reset())

        if (human == Person.GRANDPA) {
            check(actor is GrandpaScene)
            val grandpaScript = actor
            actor.enqueueCommand(grandpaScript.PetDogAnim("bench/pet_dog"))
        } else if (human == Person.GRANDMA) {
            check(actor is GrandmaScene)
            val gs = actor
            actor.enqueueCommand(gs.PetDogAnim("bench/pet_dog"))
        }
    }
}
