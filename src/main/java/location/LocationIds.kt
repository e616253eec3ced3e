package location

object LocationIds {
    /** The id trimmed, or null where there is none. */
    fun normalizeId(id: String?): String? {
        val trimmed = id?.trim() ?: return null
        return trimmed.ifEmpty { null }
    }
}
