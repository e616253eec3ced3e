package util

/**
 * Development switches of the landscapes.
 */
object Debug
