/*
 * Declares an OkHttp interceptor type that can be written as a lambda.
 */
package com.jetbrains.toolbox.network

import okhttp3.Interceptor

fun interface AuthInterceptor : Interceptor
