package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.i18n.gettext.I18n

class GatewayUiPageViewModel(
    private val form: UiPage,
    private val i18n: I18n,
) {

    val pageWrapper = wrap(form)

    /**
     * Buttons are derived state flows, so later changes to the page's actions reach the wrapper
     * without wrapping it again.
     */
    private fun wrap(page: UiPage) = UiPageWrapper(
        titleFlow = page.titleFlow,
        fields = page.fields,
        actionButtons = page.actionButtons.mapState { actions ->
            actions.map { ActionModel.fromActionDescription(it, i18n) }
        },
        defaultButton = page.defaultButton.mapState { descr ->
            descr?.let { ActionModel.fromActionDescription(it, i18n) }
        },
        _source = page
    )

    fun showForm() {
        form.beforeShow()
    }

    fun closeForm() {
        form.afterHide()
    }
}
