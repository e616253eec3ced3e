package yo.lib.mp.model.landscape

/**
 * A landscape as its description gives it. The trial fields are set by the loader after creation.
 */
class LandscapeInfo(
    val id: String,
    val name: String,
    val width: Int,
    val height: Int,
    val horizonLevel: Int,
    val actions: List<String>
) {
    var trialDaysCounter = 0

    /** Whether the trial is unlocked by a reward; true unless the loader turns it off. */
    var rewardedTrial = true

    /** Flags of the landscape's description; absent ones are false. */
    val flags: MutableMap<String, Boolean> = HashMap()

    fun getBoolean(key: String): Boolean = flags[key] ?: false
}
