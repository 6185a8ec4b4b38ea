package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import com.jetbrains.toolbox.gateway.ProjectStub

/**
 * ProjectStub holding imported values as given; only idePath may be null.
 */
data class ImportedProjectStubImpl(
  val _name: String,
  val _description: String,
  val _productCode: String,
  val _buildNumber: String,
  val _projectPath: String,
  val _idePath: String?
) : ProjectStub {

  override val name: String
    get() = _name

  override val description: String
    get() = _description

  override val productCode: String
    get() = _productCode

  override val buildNumber: String
    get() = _buildNumber

  override val projectPath: String
    get() = _projectPath

  override val idePath: String?
    get() = _idePath
}
