/*
 * Builds the Toolbox "New Environment" form for one template and passes user input to an
 * EnvParametersVm, which owns the name, branch overrides, personal parameter values, validity and
 * busy flags. The page shows a template label, a name field, one branch autocomplete per
 * repository connection, and a personal-parameters section that is rebuilt whenever the vm's
 * parameter state or the loaded parameter list changes. Coroutines launched in the page's own
 * scope keep the branch suggestions and branch overrides in step with what the user types. The
 * Create button follows vm.isValid. A successful creation goes to afterCreationHandle and then
 * closes the page, and cleanup cancels all of the page's coroutines.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.api.ui.components.AutocompleteTextField
import com.jetbrains.toolbox.api.ui.components.CallToActionField
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.api.ui.components.LabelField
import com.jetbrains.toolbox.api.ui.components.SectionField
import com.jetbrains.toolbox.api.ui.components.SectionFieldMutable
import com.jetbrains.toolbox.api.ui.components.TextField
import com.jetbrains.toolbox.api.ui.components.TextType
import com.jetbrains.toolbox.api.ui.components.UiComponents
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.api.ui.components.ValidationResult
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DialogService
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import com.jetbrains.toolbox.gateway.spaceport.utils.LoadingState
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce

internal const val DEFAULT_BRANCH_VALUE = "default"

/**
 * The label also serves as the key for lookups in personalParametersValues and requiredParams: an
 * env var parameter uses its name and a file parameter uses its path.
 */
internal fun PersonalParameter.label(): String = when (this) {
  is PersonalParameter.EnvVarParameter -> name
  is PersonalParameter.FileParameter -> path
}

class EnvParametersPage(
  templateFlow: StateFlow<Template?>,
  pluginScope: CoroutineScope,
  private val toolboxUi: ToolboxUi,
  internal val dialogService: DialogService,
  spaceportActions: SpaceportActions,
  spaceportAccount: SpaceportAccount,
  errorsManager: CodeCanvasErrorManager,
  logger: Logger,
  private val i18n: LocalizableStringFactory,
  private val components: UiComponents,
  internal val afterCreationHandle: (DevEnvCreationResult) -> Unit
) : UiPage(SingleStateFlow(i18n.ptrl("New Environment"))) {

  /**
   * The template is read once at construction, so templateFlow must already hold a non-null value,
   * and later emissions are ignored.
   */
  private val template = templateFlow.value!!
  /**
   * The supervisor job is a child of the plugin scope's job, so the page's coroutines stop when
   * the plugin scope is cancelled, and one failing collector does not cancel the others.
   */
  private val coroutineScope = CoroutineScope(SupervisorJob(pluginScope.coroutineContext.job) + CoroutineName("EnvParametersPage scope"))
  internal val vm = EnvParametersVm(template, spaceportAccount, spaceportActions, errorsManager, logger, i18n, coroutineScope)
  override val isBusy: StateFlow<Boolean> = vm.isBusy

  // Personal parameter fields

  private val createParameterAction = object: RunnableActionDescription {
    override val label: LocalizableString = i18n.ptrl("Create new")

    override fun run() {
      coroutineScope.launch {
        withContext(Dispatchers.IO) {
          val newParameter = try {
            // A dismissed dialog (null) or any failure other than cancellation creates nothing.
            // Cancellation is rethrown so the coroutine still ends as cancelled.
            dialogService.showAddNewParameterDialog("New protected parameter").join()
          } catch (e: CancellationException) {
            throw e
          }
          catch (t: Throwable) {
            null
          }
          if (newParameter == null) return@withContext
          vm.createPersonalParameter(newParameter.key(), newParameter.value())
        }
      }
    }
  }

  /**
   * The first entry is "Not set" with a null id, which lets the user clear a selection. Every
   * other entry shows the parameter key and stores its id.
   */
  private fun parameterFieldsValues(parameters: List<UserParameter>): List<ComboBoxField.LabelledValue<String?>> =
    listOf(ComboBoxField.LabelledValue(i18n.ptrl("Not set"), null)) +
    parameters.map { ComboBoxField.LabelledValue(i18n.pnotr(it.key), it.id) }

  private fun buildParameterFields(
    state: TemplateParametersState,
    availableParameters: LoadingState<List<UserParameter>>
  ): List<UiField> {
    val parameterFields: List<UiField> = state.parameters.mapNotNull {parameter ->
      val key = parameter.label()
      // A parameter gets a combobox only when the vm holds a value flow for its label. Every other
      // parameter is dropped by mapNotNull.
      val value = state.personalParametersValues[key]
      if (value != null) {
        components.combobox(
          null,
          i18n.pnotr("${parameter.label()}:"),
          MutableStateFlow(
            when(availableParameters) {
              // While loading, the only option is a placeholder that carries lastValueId, so the
              // previously chosen id stays selected. The field is also disabled until loading
              // ends.
              LoadingState.Loading -> listOf(ComboBoxField.LabelledValue(i18n.ptrl("Loading..."), parameter.lastValueId))
              is LoadingState.Failed -> emptyList()
              is LoadingState.Loaded -> parameterFieldsValues(availableParameters.result)
            }
          ),
          value,
          null,
          buildList<FieldModifier> {
            if (availableParameters is LoadingState.Loading) add(FieldModifier.Disabled())
            // A required parameter whose selected id is null shows an error on its combobox.
            if (key in state.requiredParams && value.value == null) {
              add(FieldModifier.LocalizableError(i18n.ptrl("Fill in required parameter")))
            }
          }
        )
      }
      else null
    }

    // The "Create new" call-to-action is always appended, even when no parameter fields are built.
    return parameterFields + CallToActionField(i18n.ptrl("If you do not have suitable parameter"), createParameterAction)
  }

  private fun parametersSection(parameterFields: List<UiField>): SectionFieldMutable =
    SectionField("Personal parameters", true, parameterFields)

  // Parameters part end

  // Repo branches part

  private val branchesFieldsValues =
    buildMap {
      // Each repository connection starts with one suggestion: its default branch, or "default"
      // when none is set. The map is keyed by connection id.
      template.repoConnections?.forEach {
        val key = it.connection.id
        val defaultBranch = it.defaultBranch ?: "default"
        put(
          key,
            MutableStateFlow(
              listOf(AutocompleteTextField.ValueItem(defaultBranch))
            )
        )
      }
    }

  private val branchesFields =
    buildMap<String, AutocompleteTextField> {
      template.repoConnections?.forEach {
        val key = it.connection.id
        val flow = SingleStateFlow(i18n.pnotr(it.connection.name))
        // The non-null assertion holds because both maps are built from the same repoConnections
        // list.
        val branchValues = branchesFieldsValues[key]!!
        put(
          key,
          AutocompleteTextField(flow, "", branchValues, SingleStateFlow(null), SingleStateFlow(null))
        )
      }
    }

  private val branchesSectionContent = buildList {
    template.repoConnections?.forEach {
      val field = branchesFields[it.connection.id]!!
      add(field)
    }
  }

  private val branchesSection = SectionField("Repository branches", true, branchesSectionContent)


  /**
   * The field edits vm.name directly. A blank or whitespace-only name shows a validation error.
   */
  private val nameField =
    TextField(
      SingleStateFlow(i18n.ptrl("Name")),
      vm.name,
      SingleStateFlow(TextType.General),
      SingleStateFlow(false),
      SingleStateFlow(null),
      SingleStateFlow(null),
      SingleStateFlow({ v: String ->
        if (v.isBlank()) ValidationResult.Invalid(i18n.ptrl("New environment must have a name"))
        else ValidationResult.Valid
      })
    )

  // Repo branches part end

  init {
    coroutineScope.launch {
      // For each repository with a non-empty branch list, the suggestions are replaced by that
      // list without the default branch. For example, branches [main, dev] with default main give
      // [dev]. An empty list leaves the earlier suggestions in place.
      vm.repoBranches.collectLatest { repoBranches ->
        repoBranches.forEach { (repoId, branches) ->
          if (branches.isNotEmpty()) {
            branchesFieldsValues[repoId]?.let { stateFlow ->
              val defaultBranch = vm.defaultBranches[repoId] ?: "default"
              val branchValues = branches
                .filter { it != defaultBranch }
                .map { AutocompleteTextField.ValueItem(it) }
              stateFlow.value = branchValues
            }
          }
        }
      }
    }

    branchesFields.forEach { (repoId, field) ->
      coroutineScope.launch {
        // Typing is debounced by 300 ms, and collectLatest cancels a fetch still in progress when
        // a newer query arrives. Typing "fe" and then "fea" within 300 ms therefore fetches only
        // for "fea".
        field.contentState
          .debounce(300.toDuration(DurationUnit.MILLISECONDS))
          .collectLatest { branchQuery ->
            val branches = vm.fetchBranchesForQuery(repoId, branchQuery)
            branchesFieldsValues[repoId]?.let { stateFlow ->
              val defaultBranch = vm.defaultBranches[repoId] ?: "default"
              val branchValues = branches
                .filter { it != defaultBranch }
                .map { AutocompleteTextField.ValueItem(it) }
              stateFlow.value = branchValues
            }
          }
      }
    }

    branchesFields.forEach { (repoId, field) ->
      coroutineScope.launch {
        // A repository without an override flow in the vm ends this coroutine at once. Otherwise
        // every text change is copied into the vm's override.
        val branchState = vm.branchOverrides[repoId] ?: return@launch
        field.contentState.collect {
          branchState.value = it
        }
      }
    }
  }

  private val templateNameField = LabelField(i18n.ptrl("Template: ${template.name}"))

  /**
   * The list is recomputed whenever either state changes. The template, name and branch fields are
   * the same instances each time, so what the user entered in them is kept, while the parameter
   * section is rebuilt.
   */
  override val fields: StateFlow<List<UiField>> =
    combineStates(vm.templateParametersState, vm.availableParameters) { state, availableParameters ->
      listOf(
        templateNameField,
        nameField,
        branchesSection,
        parametersSection(buildParameterFields(state, availableParameters))
      )
    }

  private fun buildActionButtons(canCreate: Boolean): List<ActionDescription> =
    listOf(
      object : RunnableActionDescription {
        override val label: LocalizableString = i18n.ptrl("Create")
        // The page does not close on click. It closes itself only after createEnvironment returns
        // a non-null result, so a failed attempt keeps the user's input on screen.
        override val shouldClosePage: Boolean = false
        override val isEnabled: Boolean = canCreate

        override fun run() {
          coroutineScope.launch {
            val result = vm.createEnvironment()
            if (result != null) {
              afterCreationHandle(result)
              close()
            }
          }
        }
      }
    )

  /**
   * The button list is rebuilt on every change of vm.isValid, which enables or disables Create.
   */
  override val actionButtons: StateFlow<List<ActionDescription>> = vm.isValid.mapState { buildActionButtons(it) }

  internal fun close() {
    toolboxUi.hideUiPage(this)
  }

  /**
   * Cancels every coroutine launched by this page, including the collectors started in init.
   */
  fun cleanup() = coroutineScope.cancel()
}
