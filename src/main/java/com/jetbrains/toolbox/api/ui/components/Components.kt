/*
 * Models the pages and form fields that a plugin hands to the application to draw. A UiPage
 * exposes its title, fields and buttons as StateFlows, and each field keeps its own state in
 * flows, so the plugin changes what is shown by setting a flow's value rather than rebuilding the
 * page. The concrete fields extend BaseUiField, and their Mutable interfaces expose the flows the
 * plugin may write. Fields nest: RowGroup puts fields side by side, SectionField groups them under
 * a foldable title, and RichComboBoxFieldV2 entries carry RowGroups.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.ImageResource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A page that a plugin shows in the application's window: a title, fields and buttons. */
open class UiPage(val titleFlow: StateFlow<LocalizableString>) {
    /**
     * Wraps a fixed title in its own flow. To retitle the page later, pass a MutableStateFlow to
     * the primary constructor and keep it.
     */
    constructor(title: LocalizableString) : this(MutableStateFlow(title))

    open val iconResource: ImageResource? = null
    open val description: LocalizableString? = null
    /**
     * These defaults are typed as read-only StateFlows. A page that changes its fields, buttons or
     * busy flag overrides them with flows it keeps a handle to.
     */
    open val fields: StateFlow<List<UiField>> = MutableStateFlow(emptyList())
    open val actionButtons: StateFlow<List<ActionDescription>> = MutableStateFlow(emptyList())
    open val defaultButton: StateFlow<ActionDescription?> = MutableStateFlow(null)
    open val isBusy: StateFlow<Boolean> = MutableStateFlow(false)

    /** Whether the page is busy creating an environment; on a new-environment page that is [isBusy]. */
    open val isBusyCreatingNewEnvironment: StateFlow<Boolean> get() = isBusy
    /**
     * Starts false. A page that sets it true needs its own cancel(), since the one here does
     * nothing.
     */
    open val isCancellable: StateFlow<Boolean> = MutableStateFlow(false)

    /** The id of an element the page asks the application to mark, or null. */
    open val highlightElementId: StateFlow<String?> = MutableStateFlow(null)

    /**
     * Empty hooks named for the page being shown and hidden; override them for work tied to
     * display.
     */
    open fun beforeShow() {}
    open fun afterHide() {}

    /** Called when the user cancels a busy page. */
    open fun cancel() {}

    /** The application passes how a failing action's error is shown. */
    open fun setActionErrorNotifier(notifier: ((Throwable) -> Unit)?) {}
}

/** A field of a [UiPage]. */
interface UiField {
    /**
     * modifiers carries field-level marks such as an error text or the disabled state, as
     * FieldModifier values.
     */
    val visibility: StateFlow<Boolean>
    val modifiers: StateFlow<List<FieldModifier>>
}

/** A field whose visibility and modifiers the plugin changes. */
interface UiFieldMutable : UiField {
    /**
     * Narrows both flows to MutableStateFlow so the plugin can set them, for example
     * visibility.value = false.
     */
    override val visibility: MutableStateFlow<Boolean>
    override val modifiers: MutableStateFlow<List<FieldModifier>>
}

/** Holds the state every mutable field has. */
abstract class BaseUiField : UiFieldMutable {
    /**
     * Each field instance gets its own pair of flows, starting visible and with no modifiers.
     */
    override val visibility: MutableStateFlow<Boolean> = MutableStateFlow(true)
    override val modifiers: MutableStateFlow<List<FieldModifier>> = MutableStateFlow(emptyList())
}

sealed interface FieldModifier {
    data class LocalizableError(val error: LocalizableString) : FieldModifier
    /**
     * A plain class, not a data class or object, so two Disabled instances are never equal.
     * Removing it from a modifier list needs the same instance, or a filter by type.
     */
    class Disabled : FieldModifier
}

/** Makes fields that the application draws itself. */
interface UiComponents {
    fun icon(icon: ImageKey): IconComponent
    fun icon(icon: ImageResource): IconComponent

    /** A choice among [values]; [selectedValue] holds the chosen one. */
    fun <T> combobox(
        selectedItemIcon: IconComponent?,
        labelText: LocalizableString,
        values: StateFlow<List<ComboBoxField.LabelledValue<T>>>,
        selectedValue: MutableStateFlow<T>,
        filterOptions: ComboBoxField.FilterOptions? = null,
        fieldModifiers: List<FieldModifier> = emptyList(),
    ): UiField
}

interface IconComponent : UiField

enum class TextType { General, Integer }

/** The result of checking a field's input. */
sealed interface ValidationResult {
    /**
     * Null only for Valid, since Invalid requires a message, so a non-null message means the input
     * was rejected.
     */
    val errorMessage: LocalizableString?

    data object Valid : ValidationResult {
        override val errorMessage: LocalizableString? get() = null
    }

    /**
     * A validator of type (String) -> ValidationResult, as TextField takes, returns Valid for
     * accepted input and this, with its message, otherwise.
     */
    data class Invalid(override val errorMessage: LocalizableString) : ValidationResult
}

enum class LabelStyleType { Normal, Secondary }

interface LabelFieldMutable : UiFieldMutable {
    val textState: MutableStateFlow<LocalizableString>
    val labelStyleState: MutableStateFlow<LabelStyleType>
}

/**
 * Text and style start from the arguments and can be changed later through their flows; Normal is
 * the default style.
 */
class LabelField(text: LocalizableString, style: LabelStyleType = LabelStyleType.Normal) : BaseUiField(), LabelFieldMutable {
    override val textState: MutableStateFlow<LocalizableString> = MutableStateFlow(text)
    override val labelStyleState: MutableStateFlow<LabelStyleType> = MutableStateFlow(style)
}

interface LinkFieldMutable : UiFieldMutable {
    val textState: MutableStateFlow<LocalizableString>
    val urlState: MutableStateFlow<String>
}

/**
 * Text and target are separate flows, so either can change alone; the url is kept as a plain
 * string.
 */
class LinkField(text: LocalizableString, url: String) : BaseUiField(), LinkFieldMutable {
    override val textState: MutableStateFlow<LocalizableString> = MutableStateFlow(text)
    override val urlState: MutableStateFlow<String> = MutableStateFlow(url)
}

interface CheckboxFieldMutable : UiFieldMutable {
    val checkedState: MutableStateFlow<Boolean>
    val labelState: StateFlow<LocalizableString>
}

/**
 * The checked flag is a MutableStateFlow, the place to read or set the box's value; the label is
 * exposed read-only.
 */
class CheckboxField(checked: Boolean, label: LocalizableString) : BaseUiField(), CheckboxFieldMutable {
    override val checkedState: MutableStateFlow<Boolean> = MutableStateFlow(checked)
    override val labelState: StateFlow<LocalizableString> = MutableStateFlow(label)
}

interface TextFieldMutable : UiFieldMutable {
    val labelState: StateFlow<LocalizableString>
    val contentState: MutableStateFlow<String>
    val textTypeState: StateFlow<TextType>
    val isReadOnlyState: StateFlow<Boolean>
    val placeholderState: StateFlow<LocalizableString?>
    val descriptionState: StateFlow<LocalizableString?>
    val validatorState: StateFlow<((String) -> ValidationResult)?>
}

/**
 * Every property is a flow supplied by the caller, so a plugin can share a flow between fields or
 * keep a writable handle, for example to flip isReadOnlyState later.
 */
class TextField(
    override val labelState: StateFlow<LocalizableString>,
    override val contentState: MutableStateFlow<String>,
    override val textTypeState: StateFlow<TextType>,
    override val isReadOnlyState: StateFlow<Boolean>,
    override val placeholderState: StateFlow<LocalizableString?>,
    override val descriptionState: StateFlow<LocalizableString?>,
    override val validatorState: StateFlow<((String) -> ValidationResult)?>,
) : BaseUiField(), TextFieldMutable {
    /**
     * Builds every flow itself: content starts at initialValue, the field is editable, there is no
     * placeholder or description, and the validator defaults to null.
     */
    constructor(
        label: LocalizableString,
        initialValue: String,
        textType: TextType = TextType.General,
        validator: ((String) -> ValidationResult)? = null,
    ) : this(
        MutableStateFlow(label), MutableStateFlow(initialValue), MutableStateFlow(textType),
        MutableStateFlow(false), MutableStateFlow(null), MutableStateFlow(null), MutableStateFlow(validator),
    )
}

interface ValidationErrorFieldMutable : UiFieldMutable {
    val textState: MutableStateFlow<LocalizableString>
}

class ValidationErrorField(text: LocalizableString) : BaseUiField(), ValidationErrorFieldMutable {
    override val textState: MutableStateFlow<LocalizableString> = MutableStateFlow(text)
}

interface ActionLinkFieldMutable : UiFieldMutable {
    val actionState: MutableStateFlow<RunnableActionDescription>
}

/** A link that runs an action. */
class ActionLinkField(action: RunnableActionDescription) : BaseUiField(), ActionLinkFieldMutable {
    /**
     * The action sits in a flow, so assigning a new one swaps both the link's label and what it
     * runs in one step.
     */
    override val actionState: MutableStateFlow<RunnableActionDescription> = MutableStateFlow(action)
}

interface CallToActionFieldMutable : UiFieldMutable {
    val textState: MutableStateFlow<LocalizableString>
    val actionState: MutableStateFlow<RunnableActionDescription>
}

/** A text with a button that runs an action. */
class CallToActionField(text: LocalizableString, action: RunnableActionDescription) : BaseUiField(), CallToActionFieldMutable {
    override val textState: MutableStateFlow<LocalizableString> = MutableStateFlow(text)
    override val actionState: MutableStateFlow<RunnableActionDescription> = MutableStateFlow(action)
}

/**
 * Has no Mutable interface like the other fields, so its icon is reached only through iconState.
 */
@Deprecated("Use UiComponents.icon")
class IconField(icon: SvgIcon) : BaseUiField() {
    val iconState: MutableStateFlow<SvgIcon> = MutableStateFlow(icon)
}

/** Fields in a row. */
class RowGroup(vararg rows: RowField) : BaseUiField() {
    val fields: Array<out RowField> = rows

    /** How a row's field takes up space: a positive [weight] shares the free width. */
    data class RowFieldSettings(val weight: Float = 0f, val fill: Boolean = true)

    /**
     * With the default settings, weight 0 and fill true, the field takes no share of the free
     * width.
     */
    data class RowField(val field: UiField, val settings: RowFieldSettings = RowFieldSettings())
}

interface SectionFieldMutable : UiFieldMutable {
    val titleState: StateFlow<String>
    val isExpandedState: MutableStateFlow<Boolean>
    val fieldsState: MutableStateFlow<List<UiField>>
}

/** A titled group of fields that can be folded. */
class SectionField(title: String, expanded: Boolean, fields: List<UiField>) : BaseUiField(), SectionFieldMutable {
    /**
     * The title is fixed once built and exposed read-only, while the expanded flag and the child
     * list stay writable; assigning a new list to fieldsState replaces the section's contents.
     */
    override val titleState: StateFlow<String> = MutableStateFlow(title)
    override val isExpandedState: MutableStateFlow<Boolean> = MutableStateFlow(expanded)
    override val fieldsState: MutableStateFlow<List<UiField>> = MutableStateFlow(fields)
}

/** A choice among labelled values. */
interface ComboBoxField<T> : UiField {
    /**
     * label is what the user sees and value what the plugin gets back; combobox's selectedValue
     * holds the value of the chosen entry.
     */
    data class LabelledValue<out T>(val label: LocalizableString, val value: T)

    /** Lets the user filter the values by typing; [placeholder] is shown in the empty filter. */
    data class FilterOptions(val placeholder: LocalizableString)
}

interface RichComboBoxFieldMutableV2<T> : UiFieldMutable {
    val labelState: StateFlow<LocalizableString>
    val valuesState: MutableStateFlow<List<RichComboBoxFieldV2.Value<T>>>
    /**
     * Holds a T that matches the extra of one entry in valuesState, not the Value itself; null
     * means nothing is chosen.
     */
    val selectedValueState: MutableStateFlow<T?>
    val filterPlaceholderState: StateFlow<LocalizableString?>
}

/** A choice among values shown with extra rows of information. */
class RichComboBoxFieldV2<T>(
    label: LocalizableString,
    selectedValue: T?,
    values: List<Value<T>>,
    filterPlaceholder: LocalizableString? = null,
) : BaseUiField(), RichComboBoxFieldMutableV2<T> {
    override val labelState: StateFlow<LocalizableString> = MutableStateFlow(label)
    override val valuesState: MutableStateFlow<List<Value<T>>> = MutableStateFlow(values)
    override val selectedValueState: MutableStateFlow<T?> = MutableStateFlow(selectedValue)
    override val filterPlaceholderState: StateFlow<LocalizableString?> = MutableStateFlow(filterPlaceholder)

    /**
     * label is shown, extra is what a selection yields, and additionalInfo adds rows under the
     * entry, none by default.
     */
    data class Value<T>(val label: LocalizableString, val extra: T, val additionalInfo: List<RowGroup> = emptyList())
}

interface AutocompleteTextFieldMutable : UiFieldMutable {
    val labelState: StateFlow<LocalizableString>
    val contentState: MutableStateFlow<String>
    val valuesState: MutableStateFlow<List<AutocompleteTextField.ValueItem>>
    val autocompleteSuggestionsVisibilityState: StateFlow<Float?>
    val validatorState: StateFlow<((String) -> ValidationResult)?>
}

/** A text field with suggestions. */
class AutocompleteTextField(
    override val labelState: StateFlow<LocalizableString>,
    initialValue: String,
    override val valuesState: MutableStateFlow<List<ValueItem>>,
    override val autocompleteSuggestionsVisibilityState: StateFlow<Float?>,
    override val validatorState: StateFlow<((String) -> ValidationResult)?>,
) : BaseUiField(), AutocompleteTextFieldMutable {
    /**
     * Wraps each plain argument in its own flow; suggestion visibility and validator default to
     * null.
     */
    constructor(
        labelText: LocalizableString,
        initialValue: String,
        items: List<ValueItem>,
        autocompleteSuggestionsVisibility: Float? = null,
        validator: ((String) -> ValidationResult)? = null,
    ) : this(MutableStateFlow(labelText), initialValue, MutableStateFlow(items), MutableStateFlow(autocompleteSuggestionsVisibility), MutableStateFlow(validator))

    /**
     * Not a constructor property: each field makes its own content flow from initialValue, so the
     * current text is read from here.
     */
    override val contentState: MutableStateFlow<String> = MutableStateFlow(initialValue)

    sealed interface AutocompleteItem

    /** A heading that suggestions are grouped under. */
    data class ItemGroup(val name: LocalizableString, val icon: ImageResource?)

    /** A suggestion; [onDelete], when given, lets the user remove it. */
    data class ValueItem(val value: String, val group: ItemGroup? = null, val onDelete: (() -> Unit)? = null) : AutocompleteItem
}

/** The account chooser of a provider, with the sign-out action. */
class AccountDropdownField(val labelText: LocalizableString, val onLogout: () -> Unit) : BaseUiField()
