/*
 * Copies an enterprise settings request onto URL query parameters.
 */
package com.jetbrains.toolbox.enterprise.rest

import okhttp3.HttpUrl

/**
 * Only the build number, OS, OS version and architecture are added; tools and batch are left out.
 */
fun HttpUrl.Builder.addEnterpriseSettingsRequest(req: EnterpriseSettingsRequest) =
  this.addQueryParameter("toolbox-version", req.toolboxBuildNumber.value)
    .addQueryParameter("os", req.os)
    .addQueryParameter("os-version", req.osVersion)
    .addQueryParameter("arch", req.arch)
