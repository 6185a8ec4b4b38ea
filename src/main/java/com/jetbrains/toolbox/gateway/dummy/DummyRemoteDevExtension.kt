/*
 * Registers a remote-development provider that lists two fixed environments and shows demo UI
 * pages. The extension's factory builds an anonymous provider that gets a coroutine scope, a
 * string factory and UI components from the service locator, and these feed the environment list
 * and both pages. A login override page is returned until its Log In action sets
 * confirmedDummyPage, after which getOverrideUiPage returns null. The new-environment page runs
 * two coroutines keyed on visibleFlow, which beforeShow sets and afterHide clears, so its counter
 * label and dynamic combo items change only while that flag is true.
 */
package com.jetbrains.toolbox.gateway.dummy

import com.jetbrains.toolbox.api.core.ServiceLocator
import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.remoteDev.AbstractRemoteProvider
import com.jetbrains.toolbox.api.remoteDev.ProviderVisibilityState
import com.jetbrains.toolbox.api.remoteDev.RemoteDevExtension
import com.jetbrains.toolbox.api.remoteDev.RemoteProvider
import com.jetbrains.toolbox.api.remoteDev.ui.EnvironmentUiPageManager
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.api.ui.components.CheckboxField
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.api.ui.components.LabelField
import com.jetbrains.toolbox.api.ui.components.LinkField
import com.jetbrains.toolbox.api.ui.components.TextField
import com.jetbrains.toolbox.api.ui.components.TextType
import com.jetbrains.toolbox.api.ui.components.UiComponents
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class DummyRemoteDevExtension : RemoteDevExtension {

  /**
   * Each call builds a new provider with its own login flag and page, and the services are looked
   * up once, when that provider is created.
   */
  override fun createRemoteProviderPluginInstance(serviceLocator: ServiceLocator) : RemoteProvider {
    return object : AbstractRemoteProvider("Dummy") {
      val scope = serviceLocator.getService(CoroutineScope::class.java)

      val i18n = serviceLocator.getService(LocalizableStringFactory::class.java)

      val components = serviceLocator.getService(UiComponents::class.java)

      override val isSingleEnvironment = false

      /**
       * A fixed two-item list already wrapped as a loaded value; nothing in this provider replaces
       * it later.
       */
      override val environments = SingleStateFlow<LoadableState.Value<List<DummyEnvironment>>>(
        LoadableState.Value(
          listOf(
            DummyEnvironment("reachable",true, null, scope),
            DummyEnvironment("unreachable", false,null, scope)
          )
        )
      )

      override fun getIconResource() = dummyLogo

      override val canCreateNewEnvironments: Boolean = true

      /**
       * Only the login page's action sets this, and nothing shown here resets it.
       */
      private var confirmedDummyPage = false

      /**
       * One instance is kept and handed out on every request, so count and the combo items carry
       * over from one opening to the next.
       */
      private val dummyPage = object : UiPage(i18n.pnotr("Dummy plugin new env - control demo")) {

        val countLabel = LabelField(i18n.pnotr("Created 0 seconds ago"))

        var count = 0

        // collectLatest cancels the running block whenever this value changes, which is what stops
        // the endless loops below once the flag goes back to false.
        val visibleFlow =  MutableStateFlow(false)

        val dynamicItems = MutableStateFlow<List<ComboBoxField.LabelledValue<LocalizableString>>>(emptyList())

        private val comboWithDynamicItems = components.combobox(
          null,
          i18n.pnotr("Combo with dynamic items"),
          dynamicItems,
          MutableStateFlow<LocalizableString?>(i18n.pnotr("a")),
        )

        // Both collectors live as long as the provider's scope, not the page, and they sit idle
        // while visibleFlow is false.
        init {
          scope.launch {
            visibleFlow.collectLatest {
              if (it) {
                // Example: after three seconds with the flag true the label reads "Created 3
                // seconds ago"; clearing the flag cancels the loop, count stays 3, and the next
                // opening resumes at 4.
                while (true) {
                  delay(1.seconds)
                  count++
                  countLabel.textState.value = i18n.pnotr("Created ${count} seconds ago")
                }
              }
            }
          }

          scope.launch {
            visibleFlow.collectLatest {
              if (it) {
                // After an initial 5-second wait the items cycle: one item for 1 second, then two
                // items for 5 seconds, repeating until cancelled.
                delay(5.seconds)
                while (true) {
                  dynamicItems.value = listOf(
                    ComboBoxField.LabelledValue(i18n.pnotr("A"), i18n.pnotr("a"))
                  )
                  delay(1.seconds)
                  dynamicItems.value = listOf(
                    ComboBoxField.LabelledValue(i18n.pnotr("A"), i18n.pnotr("a")),
                    ComboBoxField.LabelledValue(i18n.pnotr("B"), i18n.pnotr("b"))
                  )
                  delay(5.seconds)
                }
              }
            }
          }
        }

        // The list is built once; the instance-type combo offers every InstanceType entry, with
        // Big preselected.
        override val fields: StateFlow<List<UiField>> = SingleStateFlow(

          listOf(
            LabelField(i18n.pnotr("This is UI example")),
            countLabel,
            components.combobox(
              null,
              i18n.pnotr("Instance type"),
              MutableStateFlow(InstanceType.entries.map {
                ComboBoxField.LabelledValue(i18n.pnotr(it.name), it)
              }),
              MutableStateFlow<InstanceType?>(InstanceType.Big)
            ),
            CheckboxField(false, i18n.pnotr("Warmup")),
            TextField(i18n.pnotr("Name"), "", TextType.General),
            LinkField(i18n.pnotr("Go to JetBrains home"), "https://jetbrains.com"),
            comboWithDynamicItems
          )
        )


        override val actionButtons: StateFlow<List<RunnableActionDescription>> = SingleStateFlow(
          listOf(object : RunnableActionDescription {
            override val label = i18n.pnotr("Show empty page with a delay")

            // The work is launched so run returns at once; delay(1_000) is in milliseconds, so the
            // empty page appears about a second later.
            override fun run() {
              scope.launch {
                delay(1_000)
                serviceLocator.getService(ToolboxUi::class.java).showUiPage(UiPage(i18n.pnotr("Empty Page")))
              }
            }
          })
        )

        override val iconResource: ImageResource
          get() = dummyLogo

        override fun beforeShow() {
          visibleFlow.value = true
        }

        override fun afterHide() {
          visibleFlow.value = false
        }
      }

      override fun close() {
      }

      override fun setVisible(visibilityState: ProviderVisibilityState) {
      }

      /**
       * The same page object is returned each time, so its coroutines and counter are shared
       * between openings.
       */
      override fun getNewEnvironmentUiPage(): UiPage {
          return dummyPage
        }

      override val additionalPluginActions: StateFlow<List<ActionDescription>> = SingleStateFlow(
        listOf(
          object : RunnableActionDescription {
            override val label = i18n.pnotr("1/0")

            // The exception is thrown inside the launched coroutine, so it goes to the scope's
            // error handling rather than out of run.
            override fun run() {
              scope.launch {
                throw ArithmeticException()
              }
            }
          }
        )
      )

      override fun getOverrideUiPage(): UiPage? {
          // Until login, each call builds and returns a fresh page object.
          if (confirmedDummyPage) return null
          val page = object : UiPage(i18n.pnotr("Dummy Plugin Login")) {
            // Kept so the nested action can hide this page, because inside the action object this
            // refers to the action.
            val page = this
            override val fields: StateFlow<List<UiField>> = SingleStateFlow(
              listOf(
                LabelField(i18n.pnotr("Just click that button to pretend you logged in")),
              )
            )

            override val actionButtons: StateFlow<List<RunnableActionDescription>> = SingleStateFlow(
              listOf(
                object : RunnableActionDescription {
                  override val label = i18n.pnotr("Log In")

                  // The action closes the page itself through hideUiPage and then asks the
                  // environment page manager to show the environments page.
                  override val shouldClosePage = false

                  override fun run() {
                    // The flag is set first, so any getOverrideUiPage call made while the
                    // environments page is being shown already returns null.
                    confirmedDummyPage = true
                    serviceLocator.getService(ToolboxUi::class.java).hideUiPage(page)
                    serviceLocator.getService(EnvironmentUiPageManager::class.java).showPluginEnvironmentsPage(false)
                  }
                })
            )

            override val description = i18n.pnotr(
              "The dummy plugin serves to demo some UI elements and basic capabilities. " +
                      "This description is intentionally long to test UI layout too."
            )

            override val iconResource: ImageResource
              get() = dummyLogo
          }

          return page
        }
    }
  }

  companion object {
    /**
     * Loaded once from a classpath resource and shared by the provider and both pages.
     */
    val dummyLogo = jvmResourceReader().image("dummy-logo.svg")
  }

}
