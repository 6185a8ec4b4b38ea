/*
 * Runs Patronus UI actions: Space sign-in, loading robot details before navigating, and opening
 * build or robot pages on the desktop. All but openRobotLink run in the injected coroutine scope,
 * so callers return at once.
 */
package com.jetbrains.toolbox.patronus.ui

import com.jetbrains.toolbox.accounts.space.SpaceServiceConfig
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.patronus.PatronusConsts
import com.jetbrains.toolbox.patronus.PatronusUpdater
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptEntity
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PatronusUiService(
    private val cs: CoroutineScope,
    private val patronusUpdater: PatronusUpdater,
    private val serviceManager: ServiceManager,
    private val desktopManager: LocalDesktopManager,
) {
    fun startAuth() {
        cs.launch {
            serviceManager.connect(
                "space",
                SpaceServiceConfig(instanceUrl = PatronusConsts.SPACE_URL)
            )
        }
    }

    fun scheduleRobotLoadingAndNavigate(navigator: Navigator, robotId: String) {
        cs.launch {
            // Navigation waits for updateRobotDetails to return, so the build screen opens only
            // after the details load.
            patronusUpdater.updateRobotDetails(robotId)
            val screen = Screen.PatronusBuild(robotId)
            navigator.navigate(screen)
        }
    }

    fun openTestTeamCity(entity: PatronusRobotCheckAttemptEntity) {
        cs.launch {
            // URI.create throws on a malformed buildUrl and toURL throws on a relative one, both
            // inside the launched coroutine.
            val url = URI.create(entity.buildUrl).toURL()
            desktopManager.openUrl(url)
        }
    }

    fun openRobotLink(robotId: String) {
        desktopManager.openUrl(PatronusConsts.robotUrl(robotId))
    }
}
