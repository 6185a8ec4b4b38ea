/*
 * Offers static entry points for combining, transforming and watching kotlinx.coroutines flows.
 * Every method forwards its arguments unchanged to one of the FlowExtensionsKt__…Kt classes and
 * returns what that call returns. Methods ending in a Continuation follow the Kotlin suspend
 * calling convention: their Object result is either the value or the coroutine suspension marker,
 * and Java callers must supply the continuation. The combineStates family, mapState and
 * flatMapState are marked deprecated in favour of combine or map followed by stateIn.
 */
package com.jetbrains.toolbox.common.coroutines.flow;

import java.util.List;

import kotlin.ReplaceWith;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.functions.Function5;
import kotlin.jvm.functions.Function6;
import kotlin.jvm.functions.Function7;
import kotlin.jvm.functions.Function8;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Final with no fields, so every method is static and keeps no state between calls.
 */
public final class FlowExtensionsKt {
    /**
     * This is the two-flow overload, whose transform takes one T1 and one T2 and yields R.
     * kotlin.Deprecated is a Kotlin annotation: Kotlin callers get the warning and replacement
     * quick-fix, but javac reports no deprecation for Java callers.
     */
    @kotlin.Deprecated(message = "Use combine instead. For reasoning see javadoc of [DerivedStateFlow]", replaceWith = @ReplaceWith(expression = "combine(flow, flow2, transform).stateIn(coroutineScope)", imports = {"kotlinx.coroutines.flow.combine", "kotlinx.coroutines.flow.stateIn"}))
    @NotNull
    public final static <T1, T2, R> StateFlow<R> combineStates(@NotNull StateFlow<? extends T1> flow, @NotNull StateFlow<? extends T2> flow2, @NotNull Function2<? super T1, ? super T2, ? extends R> transform) {
        // The replacement in replaceWith needs a coroutineScope, which this method never receives.
        // Migrating therefore means choosing a scope at the call site.
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow, flow2, transform);
    }

    /**
     * This is the three-flow overload. Each overload up to eight pairs N flows with a FunctionN
     * transform, so the transform's arity must equal the number of flows passed.
     */
    @kotlin.Deprecated(message = "Use combine instead. For reasoning see javadoc of [DerivedStateFlow]", replaceWith = @ReplaceWith(expression = "combine(flow, flow2, flow3, transform).stateIn(coroutineScope)", imports = {"kotlinx.coroutines.flow.combine", "kotlinx.coroutines.flow.stateIn"}))
    @NotNull
    public final static <T1, T2, T3, R> StateFlow<R> combineStates(@NotNull StateFlow<? extends T1> flow, @NotNull StateFlow<? extends T2> flow2, @NotNull StateFlow<? extends T3> flow3, @NotNull Function3<? super T1, ? super T2, ? super T3, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow, flow2, flow3, transform);
    }

    /**
     * This is the four-flow overload. The flows use ? extends and the transform inputs use ?
     * super, so a transform written for supertypes still fits. For example, a Function4 over
     * Object parameters accepts four flows of String.
     */
    @kotlin.Deprecated(message = "Use combine instead. For reasoning see javadoc of [DerivedStateFlow]", replaceWith = @ReplaceWith(expression = "combine(flow, flow2, flow3, flow4, transform).stateIn(coroutineScope)", imports = {"kotlinx.coroutines.flow.combine", "kotlinx.coroutines.flow.stateIn"}))
    @NotNull
    public final static <T1, T2, T3, T4, R> StateFlow<R> combineStates(@NotNull StateFlow<? extends T1> flow, @NotNull StateFlow<? extends T2> flow2, @NotNull StateFlow<? extends T3> flow3, @NotNull StateFlow<? extends T4> flow4, @NotNull Function4<? super T1, ? super T2, ? super T3, ? super T4, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow, flow2, flow3, flow4, transform);
    }

    /**
     * This is the five-flow overload. R is inferred from the transform's return type, and the
     * resulting StateFlow<R> carries exactly that type.
     */
    @kotlin.Deprecated(message = "Use combine instead. For reasoning see javadoc of [DerivedStateFlow]", replaceWith = @ReplaceWith(expression = "combine(flow, flow2, flow3, flow4, flow5, transform).stateIn(coroutineScope)", imports = {"kotlinx.coroutines.flow.combine", "kotlinx.coroutines.flow.stateIn"}))
    @NotNull
    public final static <T1, T2, T3, T4, T5, R> StateFlow<R> combineStates(@NotNull StateFlow<? extends T1> flow, @NotNull StateFlow<? extends T2> flow2, @NotNull StateFlow<? extends T3> flow3, @NotNull StateFlow<? extends T4> flow4, @NotNull StateFlow<? extends T5> flow5, @NotNull Function5<? super T1, ? super T2, ? super T3, ? super T4, ? super T5, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow, flow2, flow3, flow4, flow5, transform);
    }

    /**
     * This is the six-flow overload. Its deprecation message and import list match the others, and
     * only the replacement expression grows by one flow.
     */
    @kotlin.Deprecated(message = "Use combine instead. For reasoning see javadoc of [DerivedStateFlow]", replaceWith = @ReplaceWith(expression = "combine(flow, flow2, flow3, flow4, flow5, flow6, transform).stateIn(coroutineScope)", imports = {"kotlinx.coroutines.flow.combine", "kotlinx.coroutines.flow.stateIn"}))
    @NotNull
    public final static <T1, T2, T3, T4, T5, T6, R> StateFlow<R> combineStates(@NotNull StateFlow<? extends T1> flow, @NotNull StateFlow<? extends T2> flow2, @NotNull StateFlow<? extends T3> flow3, @NotNull StateFlow<? extends T4> flow4, @NotNull StateFlow<? extends T5> flow5, @NotNull StateFlow<? extends T6> flow6, @NotNull Function6<? super T1, ? super T2, ? super T3, ? super T4, ? super T5, ? super T6, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow, flow2, flow3, flow4, flow5, flow6, transform);
    }

    @kotlin.Deprecated(message = "Use combine instead. For reasoning see javadoc of [DerivedStateFlow]", replaceWith = @ReplaceWith(expression = "combine(flow, flow2, flow3, flow4, flow5, flow6, flow7, transform).stateIn(coroutineScope)", imports = {"kotlinx.coroutines.flow.combine", "kotlinx.coroutines.flow.stateIn"}))
    @NotNull
    public final static <T1, T2, T3, T4, T5, T6, T7, R> StateFlow<R> combineStates(@NotNull StateFlow<? extends T1> flow, @NotNull StateFlow<? extends T2> flow2, @NotNull StateFlow<? extends T3> flow3, @NotNull StateFlow<? extends T4> flow4, @NotNull StateFlow<? extends T5> flow5, @NotNull StateFlow<? extends T6> flow6, @NotNull StateFlow<? extends T7> flow7, @NotNull Function7<? super T1, ? super T2, ? super T3, ? super T4, ? super T5, ? super T6, ? super T7, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow, flow2, flow3, flow4, flow5, flow6, flow7, transform);
    }

    /**
     * This is the eight-flow overload, the largest arity here. Since each result is itself a
     * StateFlow, combining more flows means feeding one result into another call.
     */
    @kotlin.Deprecated(message = "Use combine instead. For reasoning see javadoc of [DerivedStateFlow]", replaceWith = @ReplaceWith(expression = "combine(flow, flow2, flow3, flow4, flow5, flow6, flow7, flow8, transform).stateIn(coroutineScope)", imports = {"kotlinx.coroutines.flow.combine", "kotlinx.coroutines.flow.stateIn"}))
    @NotNull
    public final static <T1, T2, T3, T4, T5, T6, T7, T8, R> StateFlow<R> combineStates(@NotNull StateFlow<? extends T1> flow, @NotNull StateFlow<? extends T2> flow2, @NotNull StateFlow<? extends T3> flow3, @NotNull StateFlow<? extends T4> flow4, @NotNull StateFlow<? extends T5> flow5, @NotNull StateFlow<? extends T6> flow6, @NotNull StateFlow<? extends T7> flow7, @NotNull StateFlow<? extends T8> flow8, @NotNull Function8<? super T1, ? super T2, ? super T3, ? super T4, ? super T5, ? super T6, ? super T7, ? super T8, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow, flow2, flow3, flow4, flow5, flow6, flow7, flow8, transform);
    }

    /**
     * This suspending form works on any Flow and takes an initialValue of T. Its operation is a
     * suspend function of two T values that returns Unit.
     */
    @Nullable
    public static final <T> Object onChange(@NotNull Flow<? extends T> $this$onChange, T initialValue, @NotNull Function3<? super T, ? super T, ? super Continuation<? super Unit>, ? extends Object> operation, @NotNull Continuation<? super Unit> continuation) {
        return FlowExtensionsKt__FlowExtensionsKt.onChange($this$onChange, initialValue, operation, continuation);
    }

    /**
     * This suspending form takes a predicate that is a suspend function of two T values returning
     * Boolean. The Flow<T> comes back either directly or later through the continuation.
     */
    @Nullable
    public static final <T> Object filterChanged(@NotNull Flow<? extends T> $this$filterChanged, T initialValue, @NotNull Function3<? super T, ? super T, ? super Continuation<? super Boolean>, ? extends Object> predicate, @NotNull Continuation<? super Flow<? extends T>> continuation) {
        return FlowExtensionsKt__FlowExtensionsKt.filterChanged($this$filterChanged, initialValue, predicate, continuation);
    }

    /**
     * This form does not suspend. It acts on a MutableStateFlow holding a List<T>, takes an update
     * from T to T and a predicate on T, and returns a single nullable T rather than a list.
     */
    @Nullable
    public static final <T> T getAndUpdateInPlace(@NotNull MutableStateFlow<List<T>> $this$getAndUpdateInPlace, @NotNull Function1<? super T, ? extends T> update, @NotNull Function1<? super T, Boolean> predicate) {
        return FlowExtensionsKt__MutableStateFlowExtensionsKt.getAndUpdateInPlace($this$getAndUpdateInPlace, update, predicate);
    }

    /**
     * This suspending form accepts only a StateFlow, and its continuation is completed with a T.
     */
    @Nullable
    public static final <T> Object firstNotNull(@NotNull StateFlow<? extends T> $this$firstNotNull, @NotNull Continuation<? super T> continuation) {
        return FlowExtensionsKt__StateFlowExtensionsKt.firstNotNull($this$firstNotNull, continuation);
    }

    /**
     * This is deprecated in favour of map followed by stateIn with an explicit scope. Unlike that
     * replacement, it takes no scope and returns a StateFlow directly.
     */
    @kotlin.Deprecated(message = "Use map{}.stateIn(scope). For reasoning see javadoc of [DerivedStateFlow]")
    @NotNull
    public final static <T1, R> StateFlow<R> mapState(@NotNull StateFlow<? extends T1> $this$mapState, @NotNull Function1<? super T1, ? extends R> transform) {
        return FlowExtensionsKt__StateFlowExtensionsKt.mapState($this$mapState, transform);
    }

    /**
     * Like mapState, but the transform returns a StateFlow<R> for each T1 value, while the method
     * still returns one StateFlow<R>.
     */
    @kotlin.Deprecated(message = "Use map{}.stateIn(scope). For reasoning see javadoc of [DerivedStateFlow]")
    @NotNull
    public final static <T1, R> StateFlow<R> flatMapState(@NotNull StateFlow<? extends T1> $this$flatMapState, @NotNull Function1<? super T1, ? extends StateFlow<? extends R>> transform) {
        return FlowExtensionsKt__StateFlowExtensionsKt.flatMapState($this$flatMapState, transform);
    }

    /**
     * This StateFlow overload of onChange has no initialValue parameter, unlike the Flow overload,
     * so callers pass only the operation and the continuation.
     */
    @Nullable
    public static final <T> Object onChange(@NotNull StateFlow<? extends T> $this$onChange, @NotNull Function3<? super T, ? super T, ? super Continuation<? super Unit>, ? extends Object> operation, @NotNull Continuation<? super Unit> continuation) {
        return FlowExtensionsKt__StateFlowExtensionsKt.onChange($this$onChange, operation, continuation);
    }
}
