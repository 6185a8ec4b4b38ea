/*
 * Runs onboarding against real storage in a temporary folder, a real agreement manager with a
 * fresh name, and a screen manager. Other dependencies are reflection proxies that answer only the
 * methods they are given. It checks the start screen before and after onboarding. It also checks
 * that finishing without an accepted agreement does not call the completion callback. After
 * acceptance, the callback runs once and a new storage manager over the same file reads the
 * finished flag.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.EndUserAgreementManagerImpl
import com.jetbrains.toolbox.EuaConfig
import com.jetbrains.toolbox.UIGlobalStateManager
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManagerImpl
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.navigation.Screen
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A first run opens onboarding; finishing it needs the ticked agreement, is stored, and later runs start on Main. */
class OnboardingViewModelTest {
  /**
   * Each call is answered by method name from answers; getValue throws for a name that is not
   * listed, so any unexpected call fails the test.
   */
  private inline fun <reified T> fake(vararg answers: Pair<String, Any?>): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> answers.toMap().getValue(m.name) } as T

  @Test
  fun `onboarding finishes once the agreement is ticked and stays finished`(@TempDir dir: Path) {
    // Points the Java user preferences root at a new temporary folder, so this run reads no
    // acceptance stored by an earlier one; it must be set before preferences are first used.
    System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString())
    val scope = CoroutineScope(Dispatchers.Unconfined)
    val file = dir.toOkioPath() / ".storage.json"
    val storage = StorageManagerImpl(file, false, false, FileSystem.SYSTEM, scope)
    // The nanoTime suffix makes the first EuaConfig value different on every run.
    val eua = EndUserAgreementManagerImpl(EuaConfig("eua_onb_${System.nanoTime()}", "k", "eua.html", false), JavaPreferences) {}
    val screens = ScreenManager(eua, storage, UIGlobalStateManager())
    // Nothing is stored yet, so the first start opens onboarding.
    assertEquals(Screen.Onboarding, screens.initialScreen(null))

    // updateSettings is answered with Unit, so setting changes are dropped and getSettings keeps
    // returning the defaults.
    val settings = fake<SettingsManager>("getSettings" to MutableStateFlow(SelfSettings()), "updateSettings" to Unit)
    val euaModel = EndUserAgreementViewModelImpl(settings, eua)
    var done = 0
    val model = OnboardingViewModelImpl(settings, storage, fake("getConfig" to MutableStateFlow(null)), fake(), fake(), fake(),
      scope, scope, euaModel, fake(), IntellijPreferenceManager(scope), fake("isWindowFocused" to MutableStateFlow(false))) { done++ }
    model.showEndUserAgreement()
    assertEquals(OnboardingViewScreenState.EndUserAgreement, model.state.value.screen)
    model.finishOnboarding()
    // The agreement is not accepted yet, so finishing is refused and the callback stays at zero.
    assertEquals(0, done)
    assertFalse(euaModel.state.value.valid)

    euaModel.setAccepted(true)
    model.finishOnboarding()
    assertEquals(1, done)
    assertTrue(eua.accepted)
    assertEquals(Screen.Main, screens.initialScreen(null))
    // A new storage manager over the same file reads what the first one wrote, as the next start
    // would.
    val nextRun = StorageManagerImpl(file, false, false, FileSystem.SYSTEM, scope)
    assertTrue(nextRun.storage.value.onboarding.isTechnicalOnboardingFinished)
  }
}
