// Stand-in for the landscape engine's change event (rs.core.event): what changed, as free-form data.
package rs.core.event

open class DeltaEvent(val delta: Any? = null)
