package yo.nativeland.village

/** A script's answer to an activity request: take it, refuse it, or leave it to the next one asked. */
enum class ActivityResult {
    ACCEPT,
    REJECT,
    PASS
}
