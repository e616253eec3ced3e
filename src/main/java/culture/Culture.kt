package culture

/** The user's cultural region, which some characters' looks follow. */
class Culture(val region: Region = Region.EAST) {
    enum class Region { EAST, WEST }
}
