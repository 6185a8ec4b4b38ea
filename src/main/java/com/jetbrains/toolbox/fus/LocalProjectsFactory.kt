/*
 * Creates a new FusFieldDescriptions.LocalProjects with default arguments on each invocation.
 */
package com.jetbrains.toolbox.fus

private object LocalProjectsFactory : () -> FusFieldDescriptions.LocalProjects {

  override fun invoke(): FusFieldDescriptions.LocalProjects = FusFieldDescriptions.LocalProjects()
}
