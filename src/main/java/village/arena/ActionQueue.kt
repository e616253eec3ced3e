package village.arena

import action.Action
import action.Idle
import kotlin.reflect.KClass

/**
 * A script's commands, run one after another. Each tick updates the current one; when none is left,
 * the script enters its idle hook ([ScriptSpineActor.onEnterHook]).
 */
class ActionQueue(private val owner: ScriptSpineActor) {
    private val pending = ArrayDeque<Action>()
    private var currentAction: Action? = null
    private var held = false

    /** Stands for "no command" in [current]. */
    private val none: Action = Idle()

    fun add(action: Action) {
        pending.addLast(action)
    }

    fun addNext(action: Action) {
        pending.addFirst(action)
    }

    /** No command waits; the current one may still run. */
    fun isEmpty(): Boolean = pending.isEmpty()

    fun current(): Action = currentAction ?: none

    fun currentType(): KClass<*>? = currentAction?.let { it::class }

    /** The class of the running command ([Idle] for none). */
    fun currentStateClass(): KClass<*> = current()::class

    fun clearQueue() {
        clear()
    }

    /** Cancels the running command: the queue goes on with the next. */
    fun skipCurrent() {
        currentAction?.cancel()
    }

    fun find(type: KClass<*>): Action? = pending.firstOrNull { type.isInstance(it) }

    /** Starts the next command, cancelling a current one still running; false when none waits. */
    fun processNext(): Boolean {
        if (held) return false
        val next = pending.removeFirstOrNull() ?: return false
        currentAction?.let {
            currentAction = null
            it.cancel()
        }
        currentAction = next
        next.onFinish().once {
            if (currentAction === next) currentAction = null
        }
        next.start(owner)
        return true
    }

    /** Starts commands until one keeps running or none is left. */
    fun advance() {
        while (currentAction == null && processNext()) {
            // commands that finish as they start give way to the next at once
        }
    }

    /** [dt] in seconds. */
    fun tick(dt: Float) {
        if (held) return
        currentAction?.update(dt)
        if (currentAction != null) return
        if (pending.isEmpty()) {
            if (!owner.askAi()) owner.onEnterHook()
        } else {
            advance()
        }
    }

    /** Cancels the current command and drops the waiting ones; the queue goes on with what comes. */
    fun cancelAll() {
        pending.clear()
        currentAction?.let {
            currentAction = null
            it.cancel()
        }
    }

    /** Drops the waiting commands that match [predicate]. */
    fun removeWhere(predicate: (Action) -> Boolean) {
        pending.removeAll(predicate)
    }

    fun clear() {
        pending.clear()
    }

    /** Cancels the current command and holds the queue. */
    fun stop() {
        held = true
        currentAction?.let {
            currentAction = null
            it.cancel()
        }
    }

    /** Drops the waiting commands. */
    fun release() {
        pending.clear()
    }

    /** Holds the queue at its first waiting command until [start]. */
    fun rewind() {
        held = true
    }

    fun start() {
        held = false
        advance()
    }
}
