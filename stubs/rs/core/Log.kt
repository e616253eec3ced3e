// Stand-in for the landscape engine's logging (rs.core): prints to the console.
package rs.core

fun log(message: String) {
    println(message)
}

fun p(message: String) {
    println(message)
}

fun severe(message: String) {
    System.err.println("SEVERE: $message")
}

fun severe(t: Throwable) {
    System.err.println("SEVERE: $t")
}
