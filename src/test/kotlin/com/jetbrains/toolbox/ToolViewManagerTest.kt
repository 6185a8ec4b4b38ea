/*
 * Builds a ToolViewManagerImpl by reflection and checks that installedToolMeta caches one view per
 * screen. Two separately built screens for channel "a" must yield the same instance, and a screen
 * for channel "b" must yield a different one.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy
import kotlin.test.assertNotSame
import kotlin.test.assertSame

/** The screen body asks for the installed tool's view on every recomposition; the same screen must get the same view. */
class ToolViewManagerTest {
    @Test
    fun `the same tool page gets the same view, another page a new one`() {
        val scope = CoroutineScope(Dispatchers.Default)
        val constructor = ToolViewManagerImpl::class.java.constructors.single()
        // Fills each constructor parameter by its type: the scope, an empty state flow and the
        // system clock where those types appear. Every other type gets a dynamic proxy that
        // answers every call with null, which Proxy only allows when that type is an interface.
        val args = constructor.parameterTypes.map { type ->
            when (type) {
                CoroutineScope::class.java -> scope
                StateFlow::class.java -> MutableStateFlow(null)
                Clock::class.java -> Clock.System
                else -> Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, _ -> null }
            }
        }
        val manager = constructor.newInstance(*args.toTypedArray()) as ToolViewManagerImpl
        // Each call builds new Screen and InstalledToolData objects, so nothing is shared by
        // reference between the two "a" screens.
        fun page(id: String) = Screen.InstalledToolMeta(null, InstalledToolData(ChannelId(id), ApplicationType("demo-ide"), BuildNumber("261.100"), "Demo IDE", "2026.1"))
        try {
            // Because page("a") is rebuilt for each argument, the same view must come back for
            // equal but distinct screens, not just for one reused object.
            assertSame(manager.installedToolMeta(page("a")), manager.installedToolMeta(page("a")))
            assertNotSame(manager.installedToolMeta(page("a")), manager.installedToolMeta(page("b")))
        } finally {
            // The scope handed to the manager is cancelled even when an assertion fails.
            scope.cancel()
        }
    }
}
