/*
 * Specializes ServiceGenerator to produce SpaceServiceInstance objects and declares no members of
 * its own.
 */
package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.datamodel.ServiceGenerator

interface SpaceServiceGenerator : ServiceGenerator<SpaceServiceInstance>
