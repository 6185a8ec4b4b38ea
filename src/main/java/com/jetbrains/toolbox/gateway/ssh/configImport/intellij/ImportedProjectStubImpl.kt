/*
 * Stores a project's name, description, product code, build number, project path and optional IDE
 * path, and returns each field unchanged through the ProjectStub getters.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import com.jetbrains.toolbox.gateway.ProjectStub

data class ImportedProjectStubImpl(
  val _name: String,
  val _description: String,
  val _productCode: String,
  val _buildNumber: String,
  val _projectPath: String,
  val _idePath: String?
) : ProjectStub {

  override fun getName(): String =
    _name

  override fun getDescription(): String =
    _description

  override fun getProductCode(): String =
    _productCode

  override fun getBuildNumber(): String =
    _buildNumber

  override fun getProjectPath(): String =
    _projectPath

  /**
   * Null when no IDE path is recorded.
   */
  override fun getIdePath(): String? =
    _idePath
}
