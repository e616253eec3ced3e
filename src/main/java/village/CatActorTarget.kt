package village

import app.scene.CatActor

/** The target of a cat's run: where the cat itself is headed from. */
class CatActorTarget(val cat: CatActor)
