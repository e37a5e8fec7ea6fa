package com.oblevex.justinmobile.obscured

/** A state of a flow; the description is for logs. */
interface State {
    fun getDescription(): String
}

/** Marker of the events that move a flow from one state to the next. */
interface Event

/** Raised when an event has no transition from the current state. */
class InvalidEventException(message: String) : Exception(message)

/** An action run when the flow enters a state. */
interface FlowAction<T> {
    fun execute(context: T)
}

/** Told of each transition; an event with no transition from the current state is refused. */
open class DefaultListener {
    open fun onTransition(from: State?, event: Event, to: State) {}

    open fun onInvalidEvent(state: State?, event: Event): Nothing =
        throw InvalidEventException("Event $event is not allowed in state $state")
}

/** One transition: on [event] go to the target; its children are the transitions out of the target. */
class Transition(val event: Event) {
    internal var target: State? = null
    internal val children = mutableListOf<Transition>()

    fun to(state: State) = apply { target = state }
    fun goTo(state: State) = to(state)
    fun transitions(vararg next: Transition) = apply { children += next }
    fun transit(vararg next: Transition) = transitions(*next)
    fun withChildren(vararg next: Transition) = transitions(*next)
    fun then(vararg next: Transition) = transitions(*next)
}

/** The built machine: transitions per state, handlers and the listener, shared by the contexts bound to it. */
internal class FlowDefinition(val initial: State, roots: List<Transition>, val listener: DefaultListener) {
    private val table = HashMap<State, MutableMap<Event, State>>()
    val stateHandlers = HashMap<State, (StateMachine) -> Unit>()
    val eventHandlers = HashMap<Event, (StateMachine) -> Unit>()
    val exitHandlers = HashMap<State, (StateMachine) -> Unit>()

    init {
        add(initial, roots)
    }

    private fun add(from: State, transitions: List<Transition>) {
        for (t in transitions) {
            val to = t.target ?: from
            table.getOrPut(from) { HashMap() }[t.event] = to
            add(to, t.children)
        }
    }

    fun targetOf(state: State?, event: Event): State? = table[state]?.get(event)
}

class StateMachineBuilder<S : State, in E : Event> private constructor(private val initial: S) {
    private val roots = mutableListOf<Transition>()
    private var listener = DefaultListener()

    fun transitions(vararg transitions: Transition) = apply { roots += transitions }
    fun withTransitions(vararg transitions: Transition) = transitions(*transitions)
    fun withListener(listener: DefaultListener) = apply { this.listener = listener }

    /** Binds the machine to a context of its own and returns it. */
    internal fun build(listener: DefaultListener): StateMachine = withListener(listener).bind(StateMachine())

    /** Binds the machine to the given context, which starts in the initial state. */
    fun <T : FlowEvent> bind(context: T): T {
        context.definition = FlowDefinition(initial, roots.toList(), listener)
        context.setState(initial)
        return context
    }

    companion object {
        fun <S : State> from(state: S): StateMachineBuilder<S, Event> = StateMachineBuilder(state)
        fun <S : State> begin(state: S): StateMachineBuilder<S, Event> = from(state)
        fun on(event: Event): Transition = Transition(event)
    }
}

/**
 * The stateful context of a flow: its current state and the machine it is bound to. Events fired
 * from a handler are queued and run after it, in order.
 */
abstract class FlowEvent {
    internal var definition: FlowDefinition? = null
    private var current: State? = null
    private val pending = ArrayDeque<Event>()
    private var dispatching = false

    val state: State get() = current!!
    fun currentState(): State = state
    fun getCurrentState(): State = state
    fun setState(state: State) {
        current = state
    }

    open fun reset() {}

    /** Runs the event, or throws [InvalidEventException] when the current state has no transition for it. */
    fun fire(event: Event) {
        pending.addLast(event)
        if (dispatching) return
        dispatching = true
        try {
            while (pending.isNotEmpty()) step(pending.removeFirst())
        } finally {
            pending.clear()
            dispatching = false
        }
    }

    /** Like [fire], but an event the current state does not take is dropped. */
    fun trigger(event: Event) {
        try {
            fire(event)
        } catch (e: InvalidEventException) {
            // Out-of-order events are not part of the flow.
        }
    }

    fun dispatch(event: Event) = trigger(event)
    fun postEvent(event: Event) = trigger(event)

    /** Returns false when the event is not taken in the current state. */
    fun performAction(event: Event): Boolean = try {
        fire(event); true
    } catch (e: InvalidEventException) {
        false
    }

    private fun step(event: Event) {
        val machine = definition ?: throw InvalidEventException("No state machine bound")
        val from = current
        val to = machine.targetOf(from, event) ?: machine.listener.onInvalidEvent(from, event)
        from?.let { h -> machine.exitHandlers[h]?.invoke(this as StateMachine) }
        current = to
        machine.listener.onTransition(from, event, to)
        machine.eventHandlers[event]?.invoke(this as StateMachine)
        machine.stateHandlers[to]?.invoke(this as StateMachine)
    }

    internal fun on(state: State, handler: (StateMachine) -> Unit) = apply { definition!!.stateHandlers[state] = handler }
    internal fun on(event: Event, handler: (StateMachine) -> Unit) = apply { definition!!.eventHandlers[event] = handler }
    internal fun onExit(state: State, handler: (StateMachine) -> Unit) = apply { definition!!.exitHandlers[state] = handler }
    internal fun onState(state: State, handler: (StateMachine) -> Unit) = on(state, handler)
    internal fun onState(state: State, action: FlowAction<StateMachine>) = on(state) { action.execute(it) }
    internal fun onEvent(event: Event, handler: (StateMachine) -> Unit) = on(event, handler)
    internal fun onStateEntry(state: State, handler: (StateMachine) -> Unit) = on(state, handler)

    /** Binds [context] to this machine (or unbinds it), keeping its current state. */
    fun onStateChanged(bound: Boolean, context: FlowEvent) {
        context.definition = if (bound) definition else null
    }

    /** Binds [context] to this machine in its initial state. */
    fun setListener(context: FlowEvent) {
        context.definition = definition
        definition?.let { context.setState(it.initial) }
    }

    /** Binds [context] and runs [event] on it at once. */
    fun addListener(event: Event, context: FlowEvent) {
        setListener(context)
        context.fire(event)
    }

    fun notifyListener(event: Event, context: FlowEvent) = context.fire(event)
}

/** The connection flow's resting state and the action that ends it. */
internal object DeviceFlow {
    object FlowStatus {
        val IDLE = ConnectionState.IDLE
    }

    object FlowAction {
        val disconnect = ConnectionEvent.disconnect
    }
}

internal typealias ResultCarrier = StateMachine
