package firstactivity

import app.scene.CatActor2
import kotlin.random.Random

/** The cat's first idle activity: it looks about, and sometimes shakes itself. */
class FirstActivityScript : CatActor2() {
    override fun onStart() {
        addAnimation(if (Random.nextBoolean()) "walk/tracks/look_around" else "walk/tracks/look_face")
        if (Random.nextFloat() < 0.3f) addAnimation("idle/shakes_off")
    }
}
