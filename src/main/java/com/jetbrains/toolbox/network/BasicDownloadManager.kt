/*
 * Names a download manager subtype that adds nothing to DownloadManager.
 */
package com.jetbrains.toolbox.network

interface BasicDownloadManager : DownloadManager
