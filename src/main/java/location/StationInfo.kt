package location

/** The weather station of a location, as the "station" object of its json: {"id": ...}. */
class StationInfo(private var id: String?) {
    fun getId(): String? = id

    fun setId(id: String?) {
        this.id = id
    }
}
