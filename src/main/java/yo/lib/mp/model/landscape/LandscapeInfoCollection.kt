package yo.lib.mp.model.landscape

/**
 * The known landscape infos by id, in the order they were first put. Putting an info with a known id
 * replaces the earlier one.
 */
object LandscapeInfoCollection {
    private val infos = LinkedHashMap<String, LandscapeInfo>()

    fun put(info: LandscapeInfo) {
        infos[info.id] = info
    }

    operator fun get(id: String): LandscapeInfo? = infos[id]

    fun getAll(): List<LandscapeInfo> = infos.values.toList()
}
