package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.enterprise.isOverriddenAuth
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalApplicationsRefresher
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.CheckingForUpdatesMessage
import com.jetbrains.toolbox.ui.components.DynamicWarningMessage
import com.jetbrains.toolbox.ui.components.MessageTextAndActions
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

// Footer of the main view: session and authorization token expiry warnings,
// the update check status and the CWM notifications.
@Composable
fun MainFooter(
    modifier: Modifier = Modifier,
    notificationModifier: Modifier = Modifier,
    ) {
    val accountManager = LocalAccountManager.current
    val uriHandler = LocalUriHandler.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val accountJbaProvider = accountManager.jba
    val accountEnterpriseProvider = accountManager.enterprise
    val activeJbaAccountDelegate = accountJbaProvider.activeAccount.collectAsState()
    val activeEnterpriseAccountDelegate = accountEnterpriseProvider.activeAccount.collectAsState()
    val enterpriseConfigManager = LocalEnterpriseConfigManager.current
    val enterpriseConfigDelegate = enterpriseConfigManager.config.collectAsState()

    // With no active account the value is false, so a signed-out user never sees the
    // session-expired warning; only an account marked expired triggers it.
    with(activeJbaAccountDelegate.value?.expired ?: false) {
        DynamicWarningMessage(
            isWarning = this,
            modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit),
        ) {
            // Every tag in the template leads to the same handler, since the tag name is ignored.
            // The handler is remembered against its three inputs so it is rebuilt only when one of
            // them changes.
            TaggedText(
                template = i18n.tr("Your session has expired. Please [url]log in[/url] again."),
                onTagClick = remember(statisticsManager, uriHandler, accountJbaProvider) {
                    { _: String ->
                        statisticsManager.logger.log(
                            Fus.Counters.UI.jetBrainsAccount,
                            FusEnums.UIAction.LOGIN,
                            FusEnums.UIGenerator.MOUSE
                        )
                        // The login URI is requested on each click, not during composition.
                        uriHandler.openUri(accountJbaProvider.initiateLogin())
                    }
                },
            )
        }
    }
    // A null account counts as expired here, so the company-auth warning still shows when no
    // enterprise account is signed in.
    with(activeEnterpriseAccountDelegate.value) {
        // Shown when there is no valid enterprise account and the company-provided auth is in use
        DynamicWarningMessage(
            isWarning = (this?.expired != false) && isOverriddenAuth(enterpriseConfigDelegate.value),
            modifier = Modifier
                .padding(start = 1.unit, end = 1.unit, bottom = 1.unit)
                .testTag("overriddenAuthNotification"),
        ) {
            MessageTextAndActions(
                text = i18n.tr("The authorization token provided by your company has expired. Please contact your administrator to resolve the issue. Until then, the Toolbox App will be unable to fetch new updates for you."),
            ) {
            }
        }
    }

    val refreshStatusDelegate = LocalApplicationsRefresher.current.status.collectAsState()
    // Only the notifications inside this column get the notification island color; the two
    // warnings above keep the surrounding one.
    CompositionLocalProvider(LocalIslandColor provides CrystalPalette.General.notificationBackground) {
        Column(
            modifier = modifier.animateContentSize(fastTween()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            with(refreshStatusDelegate.value) {
                when {
                    // A refresh started because the window was shown does not display the checking
                    // message; it falls through to the self-update warning like any idle status.
                    this is ApplicationsRefreshStatus.Refreshing && reason != ModelUpdateReason.WINDOW_SHOWN -> {
                        CheckingForUpdatesMessage(modifier = notificationModifier)
                    }
                    else -> SelfUpdateWarningNotification(modifier = notificationModifier)
                }
            }
            // The CWM list always follows the status message, whichever branch was taken.
            CWMNotificationsList(modifier = notificationModifier)
        }
    }
}
