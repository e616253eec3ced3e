package n1

/** Whether this animation name is [group] or one of its clips ("patty_cake/start" is in "patty_cake"). */
fun String.N(group: String): Boolean = this == group || startsWith("$group/")
