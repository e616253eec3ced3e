/*
 * Holds one factory per action class; create() calls it on each request and throws
 * IllegalStateException for a class never registered.
 */
package script

import action.Action
import kotlin.reflect.KClass

/** Makes a script's actions by their class. */
class ActionMap {
    private val factories = HashMap<KClass<*>, () -> Action>()

    fun register(type: KClass<out Action>, factory: () -> Action) {
        // Registering a class again replaces its earlier factory.
        factories[type] = factory
    }

    fun create(type: KClass<out Action>): Action =
        checkNotNull(factories[type]) { "no action registered for $type" }()
}
