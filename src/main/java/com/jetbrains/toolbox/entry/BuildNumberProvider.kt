/*
 * A Koin definition function that ignores its scope and parameters and returns Build.buildNumber.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object BuildNumberProvider : Function2<Scope, ParametersHolder, BuildNumber> {

  override fun invoke(scope: Scope, parameters: ParametersHolder): BuildNumber = Build.buildNumber

}
