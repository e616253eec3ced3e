package location

object LocationStore {
    /** A stored location: its json under its id. */
    class Entry(val id: String, val json: String)
}
