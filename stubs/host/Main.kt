package host

fun main(args: Array<String>) {
    println("args: " + args.joinToString(" "))
}
