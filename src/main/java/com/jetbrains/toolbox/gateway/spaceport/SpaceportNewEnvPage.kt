/*
 * The page lets the user pick an environment template from a combo box, then either create an
 * environment from it or open a parameters page to configure it first. A view model holds the
 * templates, the selection and the loading, busy and creation states. One collector copies the
 * combo box selection into the view model. Another rebuilds the fields and action buttons whenever
 * any of seven view model flows changes. updateFields refreshes the combo box values that
 * updateActionButtons then reads, so it must run first. Creation runs in the plugin scope and
 * passes its result to afterCreationHandle.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.api.ui.components.LabelField
import com.jetbrains.toolbox.api.ui.components.LabelStyleType
import com.jetbrains.toolbox.api.ui.components.LinkField
import com.jetbrains.toolbox.api.ui.components.RichComboBoxFieldMutableV2
import com.jetbrains.toolbox.api.ui.components.RichComboBoxFieldV2
import com.jetbrains.toolbox.api.ui.components.RowGroup
import com.jetbrains.toolbox.api.ui.components.RowGroup.RowField
import com.jetbrains.toolbox.api.ui.components.RowGroup.RowFieldSettings
import com.jetbrains.toolbox.api.ui.components.UiComponents
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.api.ui.components.ValidationErrorField
import com.jetbrains.toolbox.gateway.DialogService
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import org.jetbrains.annotations.VisibleForTesting

class SpaceportNewEnvPage(
  private val pluginScope: CoroutineScope,
  private val actions: SpaceportActions,
  private val currentAccount: StateFlow<SpaceportAccount?>,
  private val settingsStore: CodeCanvasSettings,
  private val errorsManager: CodeCanvasErrorManager,
  private val dialogService: DialogService,
  private val logger: Logger,
  private val toolboxUi: ToolboxUi,
  private val i18n: LocalizableStringFactory,
  private val components: UiComponents,
  @VisibleForTesting
  val afterCreationHandle: (creationResult: DevEnvCreationResult?) -> Unit
) : UiPage(i18n.ptrl("New Environment")) {
  /**
   * Mirrors vm.isBusy through the third collector in init, so the page reports busy exactly when
   * the view model does.
   */
  override val isBusy: MutableStateFlow<Boolean> = MutableStateFlow(false)
  @VisibleForTesting
  val vm: NewEnvPageVm = NewEnvPageVm(currentAccount, actions, settingsStore, logger, errorsManager, pluginScope, i18n)
  @VisibleForTesting
  val testActions = CodeCanvasActions(currentAccount, actions)
  /**
   * Starts with no selection and no values; updateDevConfigField fills both once templates load.
   */
  private val devConfigField: RichComboBoxFieldMutableV2<Template> = RichComboBoxFieldV2(
    i18n.ptrl("Select template"),
    null,
    emptyList(),
    i18n.ptrl("Filter by name")
  )


  private var errorNotifier: ((Throwable) -> Unit)? = null

  override val fields = MutableStateFlow(emptyList<UiField>())
  override val actionButtons = MutableStateFlow(emptyList<ActionDescription>())
  /**
   * Holds the configure page while it is open, which keeps a second one from being created;
   * beforeShow clears it.
   */
  private val settingsPage = MutableStateFlow<EnvParametersPage?>(null)

  init {
    pluginScope.launch {
      // Every selection change, including a change to null, goes into vm.selectedTemplate, and
      // that feeds the combined rebuild below.
      devConfigField.selectedValueState.collectLatest {
        vm.selectedTemplate.value = it
      }
    }
    // Rebuild the page whenever any of the view model states changes
    pluginScope.launch {
      // The combined array is never read; it only triggers a rebuild, and the update methods read
      // each flow's current value themselves.
      combine(
        vm.templates,
        vm.selectedTemplate,
        vm.isLoading,
        vm.isBusy,
        vm.creatingInProgress,
        vm.requiredParametersAreSet,
        vm.canCreateEnvironment
      ) { it }.collectLatest {
        updateFields()
        updateActionButtons()
      }
    }
    pluginScope.launch {
      vm.isBusy.collectLatest {
        isBusy.value = it
      }
    }
  }

  override val iconResource: ImageResource
    get() = SpaceportProvider.spacePortLogo

  /**
   * The selection is kept if it still exists, else the preset, else the first template. For
   * example, with selection id a missing from [b, c] and preset c, c is selected; with preset x, b
   * is selected.
   */
  private fun updateDevConfigField() {
    val devConfigurations = vm.templates.value
    if (devConfigurations.isNullOrEmpty()) {
      devConfigField.valuesState.value = emptyList()
      return
    }
    // A selection counts as still valid only when a template with the same id is in the new list.
    val currentSelected = devConfigField.selectedValueState.value?.let { currentSelected ->
      devConfigurations.firstOrNull { it.id == currentSelected.id }
    }
    // Fall back to the preset template, then to the first one
    if (currentSelected == null) {
      val preset = settingsStore.getTemplatePreset()
      devConfigField.selectedValueState.value = if (preset != null)
        devConfigurations.firstOrNull { it.id == preset } ?: devConfigurations.firstOrNull()
      else devConfigurations.firstOrNull()
    }
    devConfigField.valuesState.value = devConfigurations.map {
      // Each repo connection becomes one row: folder icon and connection name with weight 1.0,
      // then branch icon and default branch, shown as "default" when null. A null connection list
      // adds no rows.
      val repoInfo = it.repoConnections?.map {
        RowGroup(
          RowField(
            RowGroup(
              RowField(components.icon(GenericImageKeys.folder)),
              RowField(LabelField(i18n.pnotr(it.connection.name)))
            ),
            RowFieldSettings(1.0f, false)
          ),
          RowField(
            RowGroup(
              RowField(components.icon(GenericImageKeys.vcs)),
              RowField(LabelField(i18n.pnotr(it.defaultBranch ?: "default")))
            )
          )
        )
      } ?: emptyList()
      // The IDE row shows an icon only when ideMapping knows the IDE type id, and a secondary
      // version label only when a version is set.
      val ideInfo = run {
        RowGroup(
          *listOfNotNull(
            RowField(
              RowGroup(
                *listOfNotNull(
                  ideMapping[it.ide.ideType.id]?.icon?.let { RowField(components.icon(it)) },
                  RowField(LabelField(i18n.pnotr(it.ide.ideType.names.backendFullName)))
                ).toTypedArray()
              )
            ),
            it.ide.version?.let {
              RowField(LabelField(text = it.presentationString(), style = LabelStyleType.Secondary))
            }
          ).toTypedArray()
        )
      }
      // The template rides along as extra, and the detail rows list repo rows first, then the IDE
      // row.
      RichComboBoxFieldV2.Value(
        i18n.pnotr(it.name), extra = it,
        additionalInfo = repoInfo + ideInfo
      )
    }
  }


  /**
   * Refreshes content and discards any configure page from an earlier visit, calling cleanup
   * before dropping it, so the next Configure builds a fresh page.
   */
  override fun beforeShow() {
    updateFields()
    updateActionButtons()
    if (settingsPage.value != null) {
      settingsPage.value?.cleanup()
      settingsPage.value = null
    }
  }

  override fun setActionErrorNotifier(notifier: ((Throwable) -> Unit)?) {
    errorNotifier = notifier
  }

  internal fun updateFields() {
    // Checks run in order: loading message, then the empty-list message, then the normal fields.
    if (vm.isLoading.value) {
      fields.value = listOf(LabelField(text = i18n.ptrl("Loading templates…")))
      return
    }
    updateDevConfigField()
    if (devConfigField.valuesState.value.isEmpty()) {
      fields.value = listOf(LabelField(text = i18n.ptrl("There are no templates available")));
      return
    }
    // The link appears only when there is both an account and a selected template, and its URL
    // joins the instance URL with the template id.
    val configureOnCodeCanvas = currentAccount.value?.let { cca ->
      vm.selectedTemplate.value?.id?.let { id ->
        LinkField(i18n.ptrl("Configure on CodeCanvas"), "${cca.instanceUrl}/all-ns/rd/?new=true&new-env-template=${vm.selectedTemplate.value?.id}")
      }
    }
    val requiredParamsNotSet = ValidationErrorField(i18n.ptrl("Required parameters are not provided"))
    // The validation error is shown only while required parameters are missing.
    fields.value = listOfNotNull(devConfigField, configureOnCodeCanvas, if (!vm.requiredParametersAreSet.value) requiredParamsNotSet else null)
  }

  internal fun updateActionButtons() {
    // Depends on updateFields having refreshed the combo box values first; with no templates there
    // are no buttons.
    if (devConfigField.valuesState.value.isEmpty()) {
      actionButtons.value = emptyList()
      return
    }
    actionButtons.value = buildList {
      val createActaion = object : RunnableActionDescription {
        override fun run() {
          // Does nothing when no template is selected.
          val devConfig = vm.selectedTemplate.value ?: return
          // run returns at once; the result, even null, goes to afterCreationHandle when creation
          // finishes.
          pluginScope.launch {
            val result = vm.createEnvironment(devConfig)
            afterCreationHandle(result)
          }
        }

        // Label and enabled state are read from the view model on each access, and rebuilds on
        // creatingInProgress or canCreateEnvironment publish them anew.
        override val label: LocalizableString
          get() = if (vm.creatingInProgress.value) {
            i18n.ptrl("Creating…")
          } else {
            i18n.ptrl("Create")
          }
        override val isEnabled: Boolean
          get() = vm.canCreateEnvironment.value
      }
      add(createActaion)
      // Configure is offered only while a template is selected.
      if (vm.selectedTemplate.value != null) {
        val configureAction = object : RunnableActionDescription {
          override val label: LocalizableString = i18n.ptrl("Configure")

          override fun run() {
            // While a configure page is held, further clicks do nothing.
            if (settingsPage.value == null) {
              // Receives the selection as a read-only flow, so the page sees later selection
              // changes. It needs a current account, because the non-null assertion throws when it
              // is null.
              val newPage = EnvParametersPage(
                vm.selectedTemplate.asStateFlow(),
                pluginScope,
                toolboxUi,
                dialogService,
                actions,
                currentAccount.value!!,
                errorsManager,
                logger,
                i18n,
                components,
                afterCreationHandle
              )
              settingsPage.value = newPage
              toolboxUi.showUiPage(newPage)
            }
          }
        }
        add(configureAction)
      }
    }
  }
}
