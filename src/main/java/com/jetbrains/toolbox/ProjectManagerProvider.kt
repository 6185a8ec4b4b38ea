/*
 * Acts as a function object that resolves ProjectManager from its Koin scope each time it is
 * invoked, using the stored qualifier and parameter supplier, so the lookup happens only at call
 * time.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.project.ProjectManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class ProjectManagerProvider(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> ProjectManager {
    override fun invoke(): ProjectManager {
        return scope.get(qualifier = qualifier, parameters = parameters)
    }
}
