package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.resharper.hive.HiveStorage
import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension

class ReSharperSettingsStorage : ActiveBuildStorage, HiveStorage {

    override suspend fun getActiveBuild(extension: ReSharperToolExtension): BuildNumber? {
        return extension.activeBuild
    }

    override suspend fun getStoredHive(extension: ReSharperToolExtension): String? {
        return extension.hive
    }

    /**
     * The value is written straight onto the given extension instance, so only holders of that
     * instance see it.
     */
    override suspend fun setActiveBuild(extension: ReSharperToolExtension, activeBuild: BuildNumber) {
        extension.activeBuild = activeBuild
    }

    override suspend fun storeHive(extension: ReSharperToolExtension, hive: String) {
        extension.hive = hive
    }
}
