/*
 * Builds StateFlows whose value is computed from several other StateFlows. The list version does
 * the work: it passes DerivedStateFlow a function that reads each flow's current value, plus a
 * combine flow that recomputes when any source emits. Each fixed-arity overload for 2 to 8 flows
 * packs its flows into a vararg for derive, and derive forwards them to the list version. The
 * overload's transform then casts each list element back by index to its flow's type. The receiver
 * forms only forward to the top-level forms. The file-level suppression covers those unchecked
 * casts and the calls between deprecated functions.
 */
@file:Suppress("UNCHECKED_CAST", "DEPRECATION")

package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine

private const val MESSAGE = "Use combine instead. For reasoning see javadoc of [DerivedStateFlow]"

/**
 * Combines the state flows into one state flow whose value is [transform] applied to the current
 * values, in order. An empty list fails here, because combining no flows never emits.
 */
@Deprecated(MESSAGE)
inline fun <reified T, R> combineStates(flows: List<StateFlow<T>>, crossinline transform: (List<T>) -> R): StateFlow<R> {
    // require throws IllegalArgumentException before any flow is touched, so an empty list never
    // yields a flow without a value.
    require(flows.isNotEmpty()) { "The list of flows must contain at least one element." }
    // The first argument reads each flow's value directly. For example, with flows at 1 and 4 and
    // transform sum, it gives 5 without waiting for an emission. The second argument comes from
    // combine, which hands the transform an Array, so asList adapts it to the List the transform
    // expects. combine over an Iterable needs a reified T to build that array, which is why this
    // function is inline and reified.
    return DerivedStateFlow({ transform(flows.map { it.value }) }, combine(flows) { transform(it.asList()) })
}

/**
 * Receiver form of the list version, with the same empty-list check.
 */
@Deprecated(MESSAGE)
@JvmName("combineStatesOf")
inline fun <reified T, R> List<StateFlow<T>>.combineStates(crossinline transform: (List<T>) -> R): StateFlow<R> =
    combineStates(this, transform)

/**
 * Every fixed-arity overload goes through here. Generics are erased at runtime, so the cast to
 * List<StateFlow<Any?>> changes nothing. Correctness rests on the index order: element i of the
 * list comes from the i-th vararg, and each overload casts it[i] back to that flow's type.
 */
private fun <R> derive(vararg flows: StateFlow<*>, transform: (List<Any?>) -> R): StateFlow<R> =
    combineStates(flows.toList() as List<StateFlow<Any?>>, transform)

/**
 * Example: with flows holding 2 and 3 and transform { a, b -> a + b }, the list version computes
 * listOf(2, 3), then it[0] as T1 is 2 and it[1] as T2 is 3, giving 5.
 */
@Deprecated(MESSAGE)
fun <T1, T2, R> combineStates(flow: StateFlow<T1>, flow2: StateFlow<T2>, transform: (T1, T2) -> R): StateFlow<R> =
    derive(flow, flow2) { transform(it[0] as T1, it[1] as T2) }

@Deprecated(MESSAGE)
fun <T1, T2, T3, R> combineStates(
    flow: StateFlow<T1>, flow2: StateFlow<T2>, flow3: StateFlow<T3>, transform: (T1, T2, T3) -> R,
): StateFlow<R> = derive(flow, flow2, flow3) { transform(it[0] as T1, it[1] as T2, it[2] as T3) }

@Deprecated(MESSAGE)
fun <T1, T2, T3, T4, R> combineStates(
    flow: StateFlow<T1>, flow2: StateFlow<T2>, flow3: StateFlow<T3>, flow4: StateFlow<T4>,
    transform: (T1, T2, T3, T4) -> R,
): StateFlow<R> = derive(flow, flow2, flow3, flow4) { transform(it[0] as T1, it[1] as T2, it[2] as T3, it[3] as T4) }

@Deprecated(MESSAGE)
fun <T1, T2, T3, T4, T5, R> combineStates(
    flow: StateFlow<T1>, flow2: StateFlow<T2>, flow3: StateFlow<T3>, flow4: StateFlow<T4>, flow5: StateFlow<T5>,
    transform: (T1, T2, T3, T4, T5) -> R,
): StateFlow<R> = derive(flow, flow2, flow3, flow4, flow5) {
    transform(it[0] as T1, it[1] as T2, it[2] as T3, it[3] as T4, it[4] as T5)
}

@Deprecated(MESSAGE)
fun <T1, T2, T3, T4, T5, T6, R> combineStates(
    flow: StateFlow<T1>, flow2: StateFlow<T2>, flow3: StateFlow<T3>, flow4: StateFlow<T4>, flow5: StateFlow<T5>,
    flow6: StateFlow<T6>, transform: (T1, T2, T3, T4, T5, T6) -> R,
): StateFlow<R> = derive(flow, flow2, flow3, flow4, flow5, flow6) {
    transform(it[0] as T1, it[1] as T2, it[2] as T3, it[3] as T4, it[4] as T5, it[5] as T6)
}

@Deprecated(MESSAGE)
fun <T1, T2, T3, T4, T5, T6, T7, R> combineStates(
    flow: StateFlow<T1>, flow2: StateFlow<T2>, flow3: StateFlow<T3>, flow4: StateFlow<T4>, flow5: StateFlow<T5>,
    flow6: StateFlow<T6>, flow7: StateFlow<T7>, transform: (T1, T2, T3, T4, T5, T6, T7) -> R,
): StateFlow<R> = derive(flow, flow2, flow3, flow4, flow5, flow6, flow7) {
    transform(it[0] as T1, it[1] as T2, it[2] as T3, it[3] as T4, it[4] as T5, it[5] as T6, it[6] as T7)
}

@Deprecated(MESSAGE)
fun <T1, T2, T3, T4, T5, T6, T7, T8, R> combineStates(
    flow: StateFlow<T1>, flow2: StateFlow<T2>, flow3: StateFlow<T3>, flow4: StateFlow<T4>, flow5: StateFlow<T5>,
    flow6: StateFlow<T6>, flow7: StateFlow<T7>, flow8: StateFlow<T8>, transform: (T1, T2, T3, T4, T5, T6, T7, T8) -> R,
): StateFlow<R> = derive(flow, flow2, flow3, flow4, flow5, flow6, flow7, flow8) {
    transform(it[0] as T1, it[1] as T2, it[2] as T3, it[3] as T4, it[4] as T5, it[5] as T6, it[6] as T7, it[7] as T8)
}

// The same, with the first flow as the receiver.
@Deprecated(MESSAGE)
@JvmName("combineStatesOf")
fun <T1, T2, R> StateFlow<T1>.combineStates(flow2: StateFlow<T2>, transform: (T1, T2) -> R) =
    combineStates(this, flow2, transform)

@Deprecated(MESSAGE)
@JvmName("combineStatesOf")
fun <T1, T2, T3, R> StateFlow<T1>.combineStates(flow2: StateFlow<T2>, flow3: StateFlow<T3>, transform: (T1, T2, T3) -> R) =
    combineStates(this, flow2, flow3, transform)

@Deprecated(MESSAGE)
@JvmName("combineStatesOf")
fun <T1, T2, T3, T4, R> StateFlow<T1>.combineStates(
    flow2: StateFlow<T2>, flow3: StateFlow<T3>, flow4: StateFlow<T4>, transform: (T1, T2, T3, T4) -> R,
) = combineStates(this, flow2, flow3, flow4, transform)

@Deprecated(MESSAGE)
@JvmName("combineStatesOf")
fun <T1, T2, T3, T4, T5, R> StateFlow<T1>.combineStates(
    flow2: StateFlow<T2>, flow3: StateFlow<T3>, flow4: StateFlow<T4>, flow5: StateFlow<T5>,
    transform: (T1, T2, T3, T4, T5) -> R,
) = combineStates(this, flow2, flow3, flow4, flow5, transform)

@Deprecated(MESSAGE)
@JvmName("combineStatesOf")
fun <T1, T2, T3, T4, T5, T6, R> StateFlow<T1>.combineStates(
    flow2: StateFlow<T2>, flow3: StateFlow<T3>, flow4: StateFlow<T4>, flow5: StateFlow<T5>, flow6: StateFlow<T6>,
    transform: (T1, T2, T3, T4, T5, T6) -> R,
) = combineStates(this, flow2, flow3, flow4, flow5, flow6, transform)

@Deprecated(MESSAGE)
@JvmName("combineStatesOf")
fun <T1, T2, T3, T4, T5, T6, T7, R> StateFlow<T1>.combineStates(
    flow2: StateFlow<T2>, flow3: StateFlow<T3>, flow4: StateFlow<T4>, flow5: StateFlow<T5>, flow6: StateFlow<T6>,
    flow7: StateFlow<T7>, transform: (T1, T2, T3, T4, T5, T6, T7) -> R,
) = combineStates(this, flow2, flow3, flow4, flow5, flow6, flow7, transform)

@Deprecated(MESSAGE)
@JvmName("combineStatesOf")
fun <T1, T2, T3, T4, T5, T6, T7, T8, R> StateFlow<T1>.combineStates(
    flow2: StateFlow<T2>, flow3: StateFlow<T3>, flow4: StateFlow<T4>, flow5: StateFlow<T5>, flow6: StateFlow<T6>,
    flow7: StateFlow<T7>, flow8: StateFlow<T8>, transform: (T1, T2, T3, T4, T5, T6, T7, T8) -> R,
) = combineStates(this, flow2, flow3, flow4, flow5, flow6, flow7, flow8, transform)
