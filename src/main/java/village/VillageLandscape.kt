package village

import app.scene.CatActor
import app.stork.StorkNest
import actorscript.ActorHelper
import app.telletra.GrandmaMilkingScript
import app.telletra.MonaLisaScript
import app.telletra.DogActivity
import app.telletra.DogEatsSausageBehavior
import village.dog.GrandpaEatDog
import app.telletra.DogSausageScript
import app.telletra.BenchSleepActivity
import app.telletra.BenchSleepScript
import app.telletra.PairScript
import app.telletra.PettingScene
import benchdog.DogBenchScene
import grandpa.GrandpaScene
import village.arena.Person
import app.telletra.StickPlayScene
import app.telletra.PattyCakeBehavior
import app.telletra.SwingsActivity
import app.telletra.SnowballScript
import app.telletra.PhotoScene
import village.arena.SpineScene
import grandma.Grandma
import grandma.GrandmaScene
import spine.actor.SpineLandscapeActor
import livestock.CowActor
import scripts.ScriptAction
import village.men.ArtistScene
import grandpa.GrandpaActor
import grandpa.AppleTreeScene
import grandpa.GrandpaCoffee
import grandpa.GrandpaSnowmanScene
import grandpa.GrandpaSunbathe
import grandpa.GrandpaSwimmingScene
import grandpa.PullUpsScene
import grandpa.ShamanScene
import grandpa.WanderScene
import grandpa.WinterFishingScene
import grandpa.WoodcutterScene
import grandpa.GrandpaSingleAnimation
import grandpa.GrandpaWorkoutScene
import grandpa.GrandpaMushroomsActor
import rs.core.log
import rs.core.p
import village.arena.ScriptSpineActor
import village.arena.Village
import geom.Vec2
import location.Location
import village.cats.CatJobs
import village.dog.BoneStartDog
import village.dog.DigBoneDog
import village.dog.Dog
import village.dog.RandomIdleDog
import events.EventBus
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * The Village landscape: the village world with its actors. [start] puts them on stage and starts
 * them the way their code starts; [runAction] runs one of the ids of the landscape's "actions" list.
 */
class VillageLandscape(info: LandscapeInfo) : Landscape(info) {
    private val village = Village(this)
    val dog = Dog(view)
    val storkNest = StorkNest(view)
    val grandpa = GrandpaActor(view)
    /** The village's one grandma (the pair scenes and grandpa's world share her). */
    val grandma: Grandma
        get() = village.grandma
    val cow = CowActor(view)
    val artist = SpineLandscapeActor(view).apply {
        name = "artist"
        assetName = "artist"
    }

    fun village(): Village = village

    // How fast a scene moves grandpa along by itself while an animation plays (NaN: it does not).
    private var speedFunction: ((String, Float) -> Float)? = null

    /** [function] gives the speed for an animation's name and the part of it played (0..1); null: none. */
    fun setSpeedFunction(function: ((String, Float) -> Float)?) {
        speedFunction = function
    }

    fun speedOf(animation: String, progress: Float): Float = speedFunction?.invoke(animation, progress) ?: Float.NaN

    /** The villagers' walking speed, world units a second. */
    fun getWalkSpeed(): Float = grandpa.walkSpeed

    // The cats: the resident orange cat that lives by itself, the black cat that comes to fight.
    val cat = CatActor(view)
    val blackCat = CatActor(view).apply { name = "black_cat" }
    val catJobs by lazy { CatJobs(this) }

    private fun startCats() {
        village.residentCat = cat
        village.blackCat = blackCat
        village.container().addChild(cat)
        village.container().addChild(blackCat)
        cat.start()
        catJobs.followStory()
    }

    /** The village world, as the pair scenes reach it. */
    val arena: Village
        get() = village

    fun start() {
        stage.addChild(village.container())
        listenForRain()
        // The nest runs its life script as it goes on stage; start() lets it play in stork season.
        village.container().addChild(storkNest)
        storkNest.start()
        // The dog waits in the yard, in front of the house.
        dog.worldZ = 1000f
        village.container().addChild(dog)
        dog.runStartAction()
        // Grandma, the artist and the cow come on stage for the scenes that use them.
        cow.setWorldPositionXZ(Vec2(-1100f, 1040f))
        for (actor in listOf(grandma, artist, cow)) {
            village.container().addChild(actor)
            actor.runStartAction()
        }
        startGrandpa()
        startCats()
    }

    /**
     * When the host's weather turns to rain, the village hears one "rain" event on its bus; none while
     * it keeps raining, none when it stops.
     */
    private fun listenForRain() {
        var raining = context.weather.rain
        context.onChange.add {
            if (context.weather.rain && !raining) village.eventBus().dispatch(EventBus.Event("rain", this))
            raining = context.weather.rain
        }
    }

    /** Grandpa's house, the pig and grandpa, who starts his life in the house. */
    private fun startGrandpa() {
        village.container().addChild(village.house)
        village.house.loadAsync { it.spawn() }
        village.container().addChild(village.appleTree)
        village.appleTree.loadAsync { it.spawn() }
        village.container().addChild(village.pig)
        village.pig.loadAsync { it.isVisible = false }
        grandpa.worldZ = 810f
        village.container().addChild(grandpa)
        grandpa.isPlay = true
        grandpa.start()
    }

    /**
     * Runs [script] on grandpa as a scene; [then] when it has finished. A scene whose conditions
     * fail does not start: false.
     */
    private fun runOnGrandpa(script: ScriptSpineActor, then: () -> Unit): Boolean {
        script.attach(grandpa)
        if (script is ActorHelper && !script.canStart()) {
            log("${script.scriptId}: its conditions are not met, not started")
            return false
        }
        grandpa.runScriptWhenLoaded(script) { then() }
        return true
    }

    /**
     * Runs the scene of action [id]; [onFinished] is called when its scripts have finished. An id
     * with no scene here is logged and ignored, and false is returned.
     */
    fun runAction(id: String, onFinished: () -> Unit = {}): Boolean {
        when (id) {
            // The dog digs up a bone, holds it, then drops it and trots on.
            "bone" -> runOnDog(BoneStartDog()) {
                runOnDog(DigBoneDog()) { onFinished() }
            }
            "dog", "#test_dog" -> runOnDog(RandomIdleDog()) { onFinished() }
            // Grandma's scenes and the pair scenes with her, the artist and the cow.
            "milk" -> runMilking(onFinished)
            "patty_cake" -> {
                val patty = PattyCakeBehavior(grandpa, grandma)
                patty.pickTempoAndSpot()
                // Nothing in the scene's scripts starts it: it starts once both stand on their spots.
                runGrandparents(patty.baseAnim, patty, patty.GrandpaPlacement(), patty.GrandmaPlacement(), onFinished)
                startWhenBothIn(patty.baseAnim, patty)
            }
            "@sugar" -> runWithDog(DogSausageScript(grandpa, dog), onFinished)
            "dog_play" -> runWithDog(StickPlayScene(grandpa, dog), onFinished)
            // Grandpa's sausage trick; then the dog eats the sausage it won.
            "@sausage" -> runWithDog(DogEatsSausageBehavior(grandpa, dog)) { runOnDog(GrandpaEatDog()) { onFinished() } }
            "photo" -> {
                val photo = PhotoScene(grandpa, grandma)
                photo.randomizeSetup()
                runGrandparents(photo.animPrefix, photo, photo.GrandpaPhotoRoutine(), photo.GrandmaPhotoRoutine(), onFinished)
            }
            // Grandpa swings grandma on the tree swing; the rig plays each clip with them.
            "#swings" -> {
                val swings = SwingsActivity(grandpa, grandma)
                if (village.swingsActor.parent == null) village.container().addChild(village.swingsActor)
                village.swingsActor.loadAsync { it.spawn() }
                runGrandparents(swings.activityName, swings, swings.SwingForwardTask(), swings.SwingBackTask(), onFinished)
                startWhenBothIn(swings.activityName, swings)
            }
            // Grandpa invites grandma to a snowball fight: throws and teasing, one of two endings.
            "snowball" -> {
                val snowball = SnowballScript(grandpa, grandma)
                snowball.pickSurface()
                runGrandparents(snowball.tag, snowball, snowball.GrandpaThrow(), snowball.GrandmaThrow(), onFinished)
                startWhenBothIn(snowball.tag, snowball)
            }
            // Grandma's life: one of her scenes, or ("#test_grandma") all of them in turn.
            "grandma" -> grandmaScenes().random()(onFinished)
            "#test_grandma" -> runInTurn(grandmaScenes().shuffled(), onFinished)
            "mona", "artist" -> {
                grandma.setWorldPositionXZ(village.locations.forTerrain(Location.Terrain.BENCH).position())
                artist.setWorldPositionXZ(village.locations.forTerrain(Location.Terrain.BENCH).position().add(Vec2(-260f, 40f)))
                runPair(artist, ArtistScene(), grandma, GrandmaScene(), onFinished) { a, b ->
                    MonaLisaScript(a, b, PairScript.StartMode.BOTH)
                }
            }
            // Grandpa: one day of his life, and his scenes.
            "#test_grandpa" -> grandpa.startScriptRunner().also { it.startLoop(1) }.onFinishSignal.add { onFinished() }
            "sleigh" -> runOnGrandpa(GrandpaSingleAnimation("sleigh/idle")) { onFinished() }
            "sunbathe" -> return runOnGrandpa(GrandpaSunbathe()) { onFinished() }
            "cup" -> return runOnGrandpa(GrandpaCoffee()) { onFinished() }
            // The cats.
            "cat", "#test_cat" -> catJobs.life()
            "cat_roof" -> catJobs.roof(onFinished)
            "@cat_fight" -> catJobs.fight(onFinished)
            // The apple tree: the cat climbs it, grandpa comes to kick and shake it (the cat comes down).
            "tree" -> {
                catJobs.tree {}
                runOnGrandpa(AppleTreeScene()) { onFinished() }
            }
            // The bench, in turn: grandpa and grandma nap, grandpa naps with the dog, the cat comes to grandma.
            "bench" -> runInTurn(listOf({ done -> runBenchNap(false, done) }, { done -> runBenchNap(true, done) }, { done -> catJobs.bench(done) }), onFinished)
            "clew" -> catJobs.clew(onFinished)
            "@grandma_cat_play" -> catJobs.grandmaCatPlay(onFinished)
            "snowman" -> return runOnGrandpa(GrandpaSnowmanScene()) { onFinished() }
            "@pullups" -> return runOnGrandpa(PullUpsScene()) { onFinished() }
            "tamburin" -> return runOnGrandpa(ShamanScene()) { onFinished() }
            "thinking" -> return runOnGrandpa(WanderScene()) { onFinished() }
            "axe" -> return runOnGrandpa(WoodcutterScene()) { onFinished() }
            "fish" -> return runOnGrandpa(WinterFishingScene()) { onFinished() }
            // Mushrooms (summer, autumn): a walk about the meadow with his basket, home on rain or in time.
            "mushroom" -> return runOnGrandpa(GrandpaMushroomsActor()) { onFinished() }
            // Swimming in the pond, or (duck) the duck game in it: the scene brings him out of his house itself.
            "swim", "duck" -> {
                val scene = GrandpaSwimmingScene(id == "duck")
                grandpa.loadAsync {
                    scene.attach(grandpa)
                    scene.prepare()
                    grandpa.startScriptRunner().playNext(scene) { onFinished() }
                }
            }
            // Workout: exercises (type 0) or a mixed program (1); yoga: the lotos poses (2).
            "workout", "yoga" -> {
                val scene = GrandpaWorkoutScene(if (id == "yoga") 2 else (0..1).random())
                scene.season = view.context.seasonInfo.seasonId
                return runOnGrandpa(scene) { onFinished() }
            }
            else -> {
                log("action \"$id\": no scene for it here, ignored")
                return false
            }
        }
        return true
    }

    /**
     * Milking: grandma waits for the cow in the backyard, the cow walks to her spot mooing, grandma
     * comes with the bucket and milks; the scene ends when grandma has set the full bucket down.
     */
    private fun runMilking(onFinished: () -> Unit) {
        val milking = GrandmaMilkingScript(grandma, cow)
        milking.randomizeSettings()
        grandma.interaction = milking
        cow.interaction = milking
        val wait = milking.WaitCowOnTargetTask()
        p("[${renderer.ticker.time}] run script: ${wait::class.simpleName} for ${grandma.name}")
        grandma.runActivityScript(milking.activityName, wait)
        // Grandma's milk goes into the cat's bowl, and the cat comes to drink it.
        wait.onFinishSignal.add { catJobs.milk(onFinished) }
        cow.runActivityScript(milking.activityName, ScriptAction(milking.BackyardCowTarget()))
    }

    /**
     * Grandpa and grandma go to the activity [id] of [pair]: each walks to the spot of its scene and
     * plays the scene's script there; [onFinished] is called when both have finished.
     */
    private fun runGrandparents(id: String, pair: PairScript, grandpaScene: SpineScene, grandmaScene: SpineScene, onFinished: () -> Unit) {
        grandpa.interaction = pair
        grandma.interaction = pair
        var left = 2
        for ((actor, scene) in listOf(grandpa to grandpaScene, grandma to grandmaScene)) {
            val script = ScriptAction(scene)
            actor.loadAsync {
                p("[${renderer.ticker.time}] run script: ${scene::class.simpleName} for ${actor.name}")
                actor.runActivityScript(id, script)
                // Heard after the actor has left the activity.
                script.onFinishSignal.add { if (--left == 0) onFinished() }
            }
        }
    }

    /**
     * Grandpa and the dog play [scene] (its spot picked at random): grandpa goes to the spot, the dog
     * sits where it is (its sit task) until his whistle. [onFinished] is called when both have ended.
     */
    private fun runWithDog(scene: DogActivity, onFinished: () -> Unit) {
        scene.randomize()
        val id = scene.getActivityId()
        var left = 2
        val grandpaScript = ScriptAction(scene.GoTaskFactory())
        val dogScript = scene.SitTaskFactory().createScript() as ScriptSpineActor
        for ((actor, script) in listOf(grandpa to grandpaScript, dog to dogScript)) {
            p("[${renderer.ticker.time}] run script: ${script::class.simpleName} for ${actor.name}")
            actor.runActivityScript(id, script)
            script.onFinishSignal.add { if (--left == 0) onFinished() }
        }
        scene.start()
    }

    /** Starts [pair] once grandpa and grandma have both taken up the activity [id]. */
    private fun startWhenBothIn(id: String, pair: PairScript) {
        var started = false
        val check = { _: SpineLandscapeActor ->
            if (!started && grandpa.activity == id && grandma.activity == id) {
                started = true
                pair.start()
            }
        }
        grandpa.onChanged.add(check)
        grandma.onChanged.add(check)
    }

    /** Grandma's scenes in the village, each started with what to call when it has ended. */
    private fun grandmaScenes(): List<(() -> Unit) -> Unit> = listOf(
        { done -> runBenchNap(false, done) },
        { done -> runPetting(Person.GRANDMA, done) },
        { done -> runMilking(done) },
        { done -> runAction("mona", done) },
        { done -> runAction("patty_cake", done) },
        { done -> runAction("photo", done) },
        { done -> runAction("clew", done) },
    )

    /** Runs [scenes] one after another; each starts with grandma free of what the one before left. */
    private fun runInTurn(scenes: List<(() -> Unit) -> Unit>, onFinished: () -> Unit) {
        if (scenes.isEmpty()) {
            grandma.resetState()
            onFinished()
            return
        }
        grandma.resetState()
        scenes[0] { runInTurn(scenes.drop(1), onFinished) }
    }

    /**
     * A nap on the bench: grandpa with grandma (she falls asleep and wakes, he naps on until then),
     * or grandpa with the dog lying beside him, four steps each, after which he pets the dog.
     */
    fun runBenchNap(withDog: Boolean, onFinished: () -> Unit) {
        val bench = village.locations.forTerrain(Location.Terrain.BENCH).position()
        grandpa.setWorldPositionXZ(bench.add(Vec2(-30f, 0f)))
        if (withDog) {
            dog.setWorldPositionXZ(bench.add(Vec2(40f, 30f)))
            runPair(grandpa, GrandpaScene(), dog, DogBenchScene(), { runPetting(Person.GRANDPA, onFinished) }) { a, b ->
                BenchSleepActivity(a, b, PairScript.StartMode.BOTH)
            }
        } else {
            grandma.setWorldPositionXZ(bench.add(Vec2(30f, 0f)))
            runPair(grandpa, GrandpaScene(), grandma, GrandmaScene(), onFinished) { a, b ->
                BenchSleepScript(a, b, PairScript.StartMode.BOTH)
            }
        }
    }

    /** [human] on the bench pets the dog lying beside the bench. */
    fun runPetting(human: Person, onFinished: () -> Unit) {
        val bench = village.locations.forTerrain(Location.Terrain.BENCH).position()
        val person = if (human == Person.GRANDPA) grandpa else grandma
        val script = if (human == Person.GRANDPA) GrandpaScene() else GrandmaScene()
        person.setWorldPositionXZ(bench)
        dog.setWorldPositionXZ(bench.add(Vec2(40f, 30f)))
        runPair(dog, DogBenchScene(), person, script, onFinished) { a, b -> PettingScene(a, b, human) }
    }

    /** Runs [scriptA] on [actorA] and [scriptB] on [actorB] as the pair [pair] makes of them. */
    private fun runPair(
        actorA: SpineLandscapeActor, scriptA: ScriptSpineActor,
        actorB: SpineLandscapeActor, scriptB: ScriptSpineActor,
        onFinished: () -> Unit, pair: (ScriptSpineActor, ScriptSpineActor) -> PairScript,
    ) {
        var left = 2
        for ((actor, script) in listOf(actorA to scriptA, actorB to scriptB)) {
            p("[${renderer.ticker.time}] run script: ${script::class.simpleName} for ${actor.name}")
            actor.runScript(script) { if (--left == 0) onFinished() }
        }
        pair(scriptA, scriptB).start()
    }

    private fun runOnDog(script: ScriptSpineActor, then: () -> Unit) {
        p("[${renderer.ticker.time}] run script: ${script::class.simpleName} for ${dog.name}")
        dog.runScript(script) { then() }
    }
}
