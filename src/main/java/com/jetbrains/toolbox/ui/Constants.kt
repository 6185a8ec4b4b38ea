/*
 * Holds the fixed tray widget and full window sizes, and paddings in Crystal unit steps. The
 * report-issue URL is generated once, when these top-level values initialise.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.generateReportIssueUrl
import org.jetbrains.crystal.geometry.unit

val REPORT_ISSUE_URL = generateReportIssueUrl()

val TRAY_WIDGET_WIDTH = 440.dp

val TRAY_WIDGET_HEIGHT = 700.dp

val APP_HORIZONTAL_PADDING = 3.unit

val APP_VERTICAL_PADDING = 2.unit

val APP_FULL_WIDE_WINDOW_HEADER_HEIGHT = 30.dp

val APP_FULL_WINDOW_WIDTH = 800.dp

val APP_FULL_WINDOW_HEIGHT = 800.dp
