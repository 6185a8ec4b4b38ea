/*
 * Defines the welcome screen's contract: an observable, possibly null view state plus one command
 * per screen action, from creating and opening projects to updating, downgrading and uninstalling.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.tools.model.ProjectId

import kotlinx.coroutines.flow.StateFlow

/**
 * Welcome screen actions; only launchProject takes an argument, the project id.
 */
interface WelcomeScreenModel {
    val state: StateFlow<WelcomeScreenViewState?>
    
    fun createProject()
    fun openProject()
    fun cloneFromVcs()
    fun customizeIde()
    fun plugins()
    fun learn()
    fun settings()
    fun whatsNew()
    fun otherVersions()
    fun update()
    fun skipUpdate()
    fun downgrade()
    fun uninstall()
    fun launchProject(id: ProjectId)
}
