/*
 * Defines a serializable extension descriptor and preset colour sets named for unknown cases;
 * ExtensionJson holds an extension's id, version, meta, API version and optional icon.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.DataUrl
import kotlinx.serialization.Serializable

/**
 * When decoded with kotlinx.serialization, icon may be missing from the input and then becomes
 * null, while the other four properties are required.
 */
@Serializable
public data class ExtensionJson(
  public val id: PluginId,
  public val version: BuildNumber,
  public val meta: Meta,
  public val apiVersion: BuildNumber,
  public val icon: DataUrl? = null,
)

/**
 * Holds six ThemeColor pairs of hex colours, and the second and sixth pairs are identical.
 */
public val UnknownBackgroundColors: BackgroundColors = BackgroundColors(
  ThemeColor(
    Color("#FBCCC5"),
    Color("#492B29"),
  ),
  ThemeColor(
    Color("#F9CDF2"),
    Color("#512139"),
  ),
  ThemeColor(
    Color("#FBAABE"),
    Color("#832093"),
  ),
  ThemeColor(
    Color("#FFDBA4"),
    Color("#372715"),
  ),
  ThemeColor(
    Color("#FBAABE"),
    Color("#2F2348"),
  ),
  ThemeColor(
    Color("#F9CDF2"),
    Color("#512139"),
  ),
)

/**
 * Has the same six-pair shape as UnknownBackgroundColors, but with a different palette.
 */
public val NewUnknownBackgroundColors: BackgroundColors = BackgroundColors(
  ThemeColor(
    Color("#E2DAEC"),
    Color("#2C213A"),
  ),
  ThemeColor(
    Color("#E5DBFA"),
    Color("#211736"),
  ),
  ThemeColor(
    Color("#B898F7"),
    Color("#532A62"),
  ),
  ThemeColor(
    Color("#CFD8FB"),
    Color("#152237"),
  ),
  ThemeColor(
    Color("#DAE1EE"),
    Color("#171B29"),
  ),
  ThemeColor(
    Color("#E5D9FE"),
    Color("#241833"),
  ),
)

/**
 * Each Color passes a second Float argument: 0.9f for white and 0.32f for black.
 */
public val UnknownIslandColors: ThemeColor = ThemeColor(
  Color("#ffffff", 0.9f),
  Color("#000000", 0.32f),
)
