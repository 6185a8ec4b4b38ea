/*
 * Creates a new FusFieldDescriptions.Projects with default arguments each time it is invoked.
 */
package com.jetbrains.toolbox.fus

private object RemoteProjectsFactory : () -> FusFieldDescriptions.Projects {

  override fun invoke(): FusFieldDescriptions.Projects = FusFieldDescriptions.Projects()
}
