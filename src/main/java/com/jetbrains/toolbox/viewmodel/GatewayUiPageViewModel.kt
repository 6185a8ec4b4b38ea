/*
 * Adapts a UiPage for display by wrapping its title, fields and buttons, turning button
 * descriptions into localized ActionModel flows. It also forwards showing and closing to the
 * page's beforeShow and afterHide hooks.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.i18n.gettext.I18n

class GatewayUiPageViewModel(
    private val form: UiPage,
    private val i18n: I18n,
) {

    /**
     * Built once at construction, so pageWrapper always wraps the same form.
     */
    val pageWrapper = wrap(form)

    private fun wrap(page: UiPage) = UiPageWrapper(
        title = page.titleFlow,
        fields = page.fields,
        actions = page.actionButtons.mapState { actions ->
            actions.map { ActionModel.fromActionDescription(it, i18n) }
        },
        defaultAction = page.defaultButton.mapState { descr ->
            descr?.let { ActionModel.fromActionDescription(it, i18n) }
        },
        form = page
    )

    fun showForm() {
        form.beforeShow()
    }

    fun closeForm() {
        form.afterHide()
    }
}
