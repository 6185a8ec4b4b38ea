/*
 * Runs two tests of the Patronus code, each on its own Rhizome kernel in a temporary config
 * directory. In the first, the UI initializer adds or removes a sidebar entry as the account list
 * changes; in the second, the main initializer loads robots from ServiceStandIns once a Space
 * account is present. Accounts come from hand-written AccountManager objects whose flows the tests
 * control, and entities are read back through kernel queries turned into flows with asValuesFlow.
 * In each test, one SupervisorJob is shared by the kernel and the initializers and is cancelled
 * and joined at the end, so no coroutine outlives the test.
 */
package com.jetbrains.toolbox.patronus

import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.space.SpaceAccountProvider
import com.jetbrains.toolbox.patronus.entity.PatronusRobotEntity
import com.jetbrains.toolbox.patronus.entity.PatronusStateEntity
import com.jetbrains.toolbox.patronus.ui.PatronusUiInitializer
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.ui.rhizome.SidebarItemEntity
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import java.lang.reflect.Proxy
import java.net.URI
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import standin.ServiceStandIns

/** The Patronus dashboard appears in the sidebar while an internal account is signed in, and lists the Space user's robots. */
class PatronusSidebarTest {
    @Test
    fun `sidebar entry follows the internal account`(@TempDir dir: Path) {
        // The kernel and the initializer share this job, so cancelling it at the end stops both.
        val job = SupervisorJob()
        // Only SidebarItemEntity is registered, because it is the only entity this test reads.
        val kernel = initializeKernel(CoroutineScope(Dispatchers.Default + job), client = false,
            entityTypes = listOf(SidebarItemEntity), configPath = dir.toOkioPath(), filesystem = FileSystem.SYSTEM)
        // No account is signed in at first.
        val accounts = MutableStateFlow<List<Account>>(emptyList())
        val manager = object : AccountManager {
            override val providers = emptyList<AccountProvider<Account>>()
            // Exposes the test's own flow, so assigning accounts.value below plays the part of
            // signing in and out.
            override val accounts = accounts
            override val authEvent = MutableSharedFlow<AuthEvent>()
            override fun canHandle(uri: URI) = false
            override suspend fun handle(uri: URI) = Unit
        }
        runBlocking {
            // The kernel must be in the coroutine context for the initializer and the query to use
            // it.
            withContext(kernel) {
                PatronusUiInitializer(CoroutineScope(Dispatchers.Default + job + kernel), manager)
                // A flow of the screen names of all sidebar items; it emits again whenever the
                // entities change.
                val screens = query { SidebarItemEntity.all().map { it.screen } }.asValuesFlow()
                accounts.value = listOf(JetBrainsAccount("1", "Dev", "dev", "dev@vendor.example"))
                // first waits for the entry to appear, and the list holds exactly one screen,
                // PatronusHome.
                assertEquals(listOf("PatronusHome"), screens.first { it.isNotEmpty() })
                accounts.value = emptyList()
                // Signing out removes the entry again.
                assertEquals(emptyList(), screens.first { it.isEmpty() })
            }
            job.cancelAndJoin()
        }
    }

    @Test
    fun `robots come from the Patronus server once the Space account of its instance is signed in`(@TempDir dir: Path): Unit = ServiceStandIns().use { server ->
        System.setProperty("toolbox.patronus.space.url", server.url)
        System.setProperty("toolbox.patronus.url", server.url)
        val job = SupervisorJob()
        // This kernel registers the Patronus state and robot entities instead of the sidebar
        // entity.
        val kernel = initializeKernel(CoroutineScope(Dispatchers.Default + job), client = false,
            entityTypes = listOf(PatronusStateEntity, PatronusRobotEntity), configPath = dir.toOkioPath(), filesystem = FileSystem.SYSTEM)
        // The account's server URL is the same local server, so it matches the Space URL set
        // above.
        val account = SpaceAccount("Space", "User", "spaceuser", "Stand-in Space", null, server.url, null, null)
        // The provider answers with the single account and a Bearer token; every other method
        // returns null.
        val space = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SpaceAccountProvider::class.java)) { _, m, _ ->
            when (m.name) { "getAccounts" -> MutableStateFlow(listOf(account)); "getAuth" -> AuthToken("Bearer space-1", null, "space-1", null); else -> null }
        }
        // The proxy is cast to AccountProvider<Account>, an unchecked generic cast.
        @Suppress("UNCHECKED_CAST") val manager = object : AccountManager {
            override val providers = listOf(space as AccountProvider<Account>)
            override val accounts = MutableStateFlow<List<Account>>(listOf(account))
            override val authEvent = MutableSharedFlow<AuthEvent>()
            override fun canHandle(uri: URI) = false
            override suspend fun handle(uri: URI) = Unit
        }
        runBlocking {
            withContext(kernel) {
                // The updater is built over the same account manager as the initializer.
                PatronusInitializer(CoroutineScope(Dispatchers.Default + job + kernel), manager, PatronusUpdater(manager))
                val robots = query { PatronusRobotEntity.all().map { it.name } }.asValuesFlow()
                // Loading is asynchronous, so the test waits up to 10 s for the first non-empty
                // list; the server must return exactly one robot, Demo safe push.
                assertEquals(listOf("Demo safe push"), withTimeout(10_000) { robots.first { it.isNotEmpty() } })
            }
            job.cancelAndJoin()
        }
        System.clearProperty("toolbox.patronus.space.url")
        System.clearProperty("toolbox.patronus.url")
    }
}
