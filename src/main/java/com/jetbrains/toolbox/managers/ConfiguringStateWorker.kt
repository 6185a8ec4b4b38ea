package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass

/**
 * Configures a tool after it was installed or updated: the configurators run one after another in
 * order of priority, each on the instance the previous one returned (null leaves it as it was), and
 * the channel is installed with the result. A failing configurator fails the configuration.
 */
abstract class ConfiguringStateWorker<S : ChannelState.Configuring, C : ToolConfigurator>(
    override val state: KClass<S>,
    private val configurators: List<C>,
) : ChannelStateWorker<S> {

    abstract suspend fun apply(state: S, configurator: C, tool: ToolInstance): ToolInstance?

    override suspend fun handle(state: S): ChannelEvent {
        var instance = state.toToolInstance()
        for (configurator in configurators.sortedBy { it.priority }) {
            try {
                instance = apply(state, configurator, instance) ?: instance
            } catch (e: Exception) {
                currentCoroutineContext().ensureActive()
                Logger.error(e, "Configurator ${configurator::class.simpleName} failed for ${displayNameWithVersion(state.channel, state.tool)}")
                return ChannelEvent.Failed()
            }
        }
        return ChannelEvent.Installed(instance)
    }
}
