package scripting

import script.Script

/** A script that only holds its actor until it is finished from outside. */
open class WaitScript : Script()
