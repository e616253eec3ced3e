package task

/** A step of a script's work that goes on to the next one when it is done. */
abstract class Continuation
