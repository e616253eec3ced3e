package secondactivity

import app.scene.CatActor2

/** The cat's second idle activity: it turns back, then washes. */
class SecondActivityScript : CatActor2() {
    override fun onStart() {
        addAnimation("idle/turn_back_and_back")
        addAnimation("idle/washes")
    }
}
