/*
 * Runs a state machine whose transitions are looked up by the current state's class and the
 * event's class, without locks. Updates retry through compare-and-set, the state is exposed as a
 * StateFlow, and each applied transition is sent to a shared flow. Queued events wait in an atomic
 * list and are retried after every process or queue call.
 */
package com.jetbrains.toolbox.common

import java.util.concurrent.atomic.AtomicReference
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A concurrency-safe (lock-free) state-machine
 */
class StateMachineImpl<State : Any, Event : Any, QueueableEvent : Event, MultiQueueableEvent : QueueableEvent>(
    private val transitions: Map<KClass<out State>, Map<KClass<out Event>, Transition<State, Event, State>>>,
    initialState: State,
    private val multiQueueableEventClass: KClass<out MultiQueueableEvent>
) : StateMachine<State, Event, QueueableEvent, MultiQueueableEvent> {

    private val _state = MutableStateFlow(initialState)
    override val state: StateFlow<State> = _state.asStateFlow()

    /**
     * tryEmit never suspends, so if subscribers lag while eight items are buffered, the record is
     * dropped even though the state has already changed.
     */
    private val _events = MutableSharedFlow<TransitionEvent<State, Event>>(extraBufferCapacity = 8)
    override val events: SharedFlow<TransitionEvent<State, Event>> = _events.asSharedFlow()

    private val pendingEvents = AtomicReference<List<Event>>(listOf())

    override fun process(event: Event) {
        check(processSingle(event)) {
            "${event::class.simpleName} is not supported in state ${_state.value::class.simpleName}"
        }
        processPending()
    }

    override fun queue(event: QueueableEvent) {
        // Multi-queueable events can be queued multiple times, other events only once
        pendingEvents.updateAndGet {
            if (multiQueueableEventClass.isInstance(event) || !it.contains(event)) {
                it + event
            } else {
                it
            }
        }
        processPending()
    }

    private fun processSingle(event: Event): Boolean {
        while (true) {
            val prevValue = _state.value
            // A missing entry returns false and leaves the state unchanged. If another thread
            // moves the state before compareAndSet, the transition is recomputed from the new
            // state.
            transitions[prevValue::class]?.get(event::class)?.let {
                val nextValue = it.transit(prevValue, event)
                if (_state.compareAndSet(prevValue, nextValue)) {
                    _events.tryEmit(TransitionEvent(prevValue, nextValue, event))
                    return true
                }
            } ?: return false
        }
    }

    private fun processPending() {
        while (true) {
            val queue = pendingEvents.getAndUpdate { listOf() }
            // Process pending events in the queue, keep only those that are still unable to transit
            val unprocessed = queue.filterNot { processSingle(it) }

            if (unprocessed.isEmpty()) {
                return
            }

            // Leftover events go in front of any events queued meanwhile, so queue order is kept.
            pendingEvents.updateAndGet { unprocessed + it }
            // A pass in which nothing fired ends the loop. Otherwise another pass may fire events
            // that the ones just applied have enabled.
            if (unprocessed.size == queue.size) {
                return
            }
        }
    }
}
