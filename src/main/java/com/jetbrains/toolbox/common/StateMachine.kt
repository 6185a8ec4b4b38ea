package com.jetbrains.toolbox.common

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * MultiQueueableEvent extends QueueableEvent, which extends Event, so any queueable event can also
 * be passed to process.
 */
interface StateMachine<State : Any, Event : Any, QueueableEvent : Event, MultiQueueableEvent : QueueableEvent> {
    val state: StateFlow<State>

    /**
     * The actual events come in the form of a TransitionEvent that can be a [TransitionEvent.Some] or [TransitionEvent.None].
     * While [TransitionEvent.Some] tells us that we have done a transition and we know which event caused that transition
     * [TransitionEvent.None] just tells us that the event was handled but there was no actual transition due to that
     */
    val events: SharedFlow<TransitionEvent<State, Event>>

    /**
     * Process an event and possibly exercise a transition between states if allowed by the current state and definitions
     */
    fun process(event: Event)

    /**
     * Allow for a queue of events.
     * All events will have their transitions processed sequentially in the order they have been queued.
     */
    fun queue(event: QueueableEvent)

    class Builder<State : Any, Event : Any, QueueableEvent : Event, MultiQueueableEvent : QueueableEvent> @PublishedApi internal constructor(
        private val initialState: State,
        private val multiQueueableEventClass: KClass<out MultiQueueableEvent>,
    ) {
        // Keyed by state class, then event class; each pair holds at most one transition.
        private val transitions = mutableMapOf<KClass<out State>, MutableMap<KClass<out Event>, Transition<State, Event, State>>>()

        @PublishedApi
        internal fun build(): StateMachine<State, Event, QueueableEvent, MultiQueueableEvent> =
            StateMachineImpl(transitions, initialState, multiQueueableEventClass)

        @PublishedApi
        @Suppress("unused")
        internal fun <S : State> state(stateType: KClass<S>, builder: StateBuilder<S, State, Event>.() -> Unit) {
            // Each state class may be defined only once; a second definition throws
            // IllegalStateException.
            check(!transitions.keys.contains(stateType)) { "State ${stateType.simpleName} is already defined" }
            val stateTransitions = mutableMapOf<KClass<out Event>, Transition<State, Event, State>>()
            // The map is stored before the builder runs, because StateBuilder writes into this
            // same map.
            transitions[stateType] = stateTransitions
            builder.invoke(StateBuilder(stateType, stateTransitions))
        }

        inline fun <reified S : State> state(noinline builder: StateBuilder<S, State, Event>.() -> Unit) =
            state(S::class, builder)
    }

    class StateBuilder<Source : State, State : Any, Event : Any>(
        private val sourceType: KClass<Source>,
        private val transitions: MutableMap<KClass<out Event>, Transition<State, Event, State>>
    ) {
        @PublishedApi
        @Suppress("unused", "UNCHECKED_CAST")
        internal fun <E : Event> on(eventType: KClass<E>, transit: (source: Source, event: E) -> State) {
            // A second transition for the same event from one state throws IllegalStateException.
            check(!transitions.keys.contains(eventType)) { "Transition from ${sourceType.simpleName} on ${eventType.simpleName} is already defined" }
            transitions[eventType] = Transition(transit) as Transition<State, Event, State>
        }

        inline fun <reified E : Event> on(noinline transit: (source: Source, event: E) -> State) = on(E::class, transit)
    }
}
