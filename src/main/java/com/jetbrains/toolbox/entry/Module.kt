/*
 * Combines the Koin definitions of the listed feature modules into one top-level module and adds a
 * single FrontendLauncher on top of them. Whatever loads mainModule gets every included definition
 * at once. Inside Koin, definitions are resolved only when they are requested, so the order of the
 * list does not control creation order.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.accounts.accountsModule
import com.jetbrains.toolbox.accounts.enterprise.accountsEnterpriseKeychainAuthManagerModule
import com.jetbrains.toolbox.accounts.enterprise.accountsEnterpriseModule
import com.jetbrains.toolbox.accounts.jba.accountsJbaKeychainAuthManagerModule
import com.jetbrains.toolbox.accounts.jba.accountsJbaModule
import com.jetbrains.toolbox.diskUsage.diskUsageModule
import com.jetbrains.toolbox.dotDesktopFiles.dotDesktopFilesModule
import com.jetbrains.toolbox.educational.educationalModule
import com.jetbrains.toolbox.enterprise.enterpriseModule
import com.jetbrains.toolbox.environment.dummyEnvironmentDescriptorModule
import com.jetbrains.toolbox.feed.feedModule
import com.jetbrains.toolbox.feedjet.feedjetModule
import com.jetbrains.toolbox.fileAssociationsWindows.fileAssociationsWindowsModule
import com.jetbrains.toolbox.fleet.core.fleetCoreModule
import com.jetbrains.toolbox.fleet.fleetModule
import com.jetbrains.toolbox.frontend.api.frontendApiModule
import com.jetbrains.toolbox.intellij.intellijModule
import com.jetbrains.toolbox.interop.interopModule
import com.jetbrains.toolbox.jbclient.jbClientModule
import com.jetbrains.toolbox.licensing.jba.licensesJbaModule
import com.jetbrains.toolbox.licensing.licenseModule
import com.jetbrains.toolbox.macos.macOSmodule
import com.jetbrains.toolbox.network.networkModule
import com.jetbrains.toolbox.openssh.openSshModule
import com.jetbrains.toolbox.opensshAskpass.openSshAskpassModule
import com.jetbrains.toolbox.packageextractor.packageExtractorsModule
import com.jetbrains.toolbox.patronus.patronusModule
import com.jetbrains.toolbox.patronus.ui.patronusUiModule
import com.jetbrains.toolbox.project.fleet.projectFleetModule
import com.jetbrains.toolbox.project.intellij.projectIntellijModule
import com.jetbrains.toolbox.project.projectModule
import com.jetbrains.toolbox.project.vs.projectVisualStudioModule
import com.jetbrains.toolbox.protocolhandler.protocolHandlerModule
import com.jetbrains.toolbox.registrationWindows.registrationWindowsModule
import com.jetbrains.toolbox.resharper.resharperModule
import com.jetbrains.toolbox.rhizome.rhizomeModule
import com.jetbrains.toolbox.settings.settingsModule
import com.jetbrains.toolbox.shell.shellModule
import com.jetbrains.toolbox.shortcutsWindows.shortcutsWindowsModule
import com.jetbrains.toolbox.state.sharedStateModule
import com.jetbrains.toolbox.station.comms.stationCommunicationsModule
import com.jetbrains.toolbox.theme.themeModule
import com.jetbrains.toolbox.tools.toolsModule
import com.jetbrains.toolbox.ui.uiModule
import com.jetbrains.toolbox.viewmodel.viewModelModule
import com.jetbrains.toolbox.coreModule
import org.koin.dsl.module

val mainModule = module {
    // If two of these modules declare the same type without a qualifier, Koin's override setting
    // decides what happens: either the later definition wins or loading fails. So the order of
    // this list can matter for duplicates.
    includes(
        accountsModule,
        accountsJbaModule,
        accountsJbaKeychainAuthManagerModule,
        accountsEnterpriseModule,
        accountsEnterpriseKeychainAuthManagerModule,
        licensesJbaModule,
        licenseModule,
        coreModule,
        diskUsageModule,
        dotDesktopFilesModule,
        dummyEnvironmentDescriptorModule,
        educationalModule,
        enterpriseModule,
        feedjetModule,
        feedModule,
        fileAssociationsWindowsModule,
        fleetCoreModule,
        fleetModule,
        frontendApiModule,
        intellijModule,
        interopModule,
        jbClientModule,
        macOSmodule,
        networkModule,
        openSshModule,
        openSshAskpassModule,
        packageExtractorsModule,
        projectModule,
        projectFleetModule,
        projectIntellijModule,
        projectVisualStudioModule,
        protocolHandlerModule,
        registrationWindowsModule,
        resharperModule,
        rhizomeModule,
        settingsModule,
        sharedStateModule,
        shellModule,
        shortcutsWindowsModule,
        stationCommunicationsModule,
        themeModule,
        toolsModule,
        uiModule,
        viewModelModule,
        patronusModule,
        patronusUiModule
    )

    // The launcher is created once, on its first lookup, and shared afterwards, unless the Koin
    // setup asks for eager creation.
    single {
        // The launcher receives the container itself rather than its individual dependencies. This
        // lets it resolve objects from any included module later, after the whole graph is loaded.
        FrontendLauncher(getKoin())
    }
}
