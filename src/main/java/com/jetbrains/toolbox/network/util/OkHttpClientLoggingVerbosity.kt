/*
 * Adds application and network logging interceptors at the given verbosity to an OkHttp builder;
 * verbosity None adds neither.
 */
package com.jetbrains.toolbox.network.util

import com.jetbrains.toolbox.network.HttpLogger
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity

import okhttp3.OkHttpClient

internal fun OkHttpClient.Builder.setupLoggingVerbosity(httpLoggingVerbosity: HttpLoggingVerbosity): OkHttpClient.Builder = apply {
  if (httpLoggingVerbosity != HttpLoggingVerbosity.None) {
    addInterceptor(HttpLogger.app(httpLoggingVerbosity))
    addNetworkInterceptor(HttpLogger.network(httpLoggingVerbosity))
  }
}
