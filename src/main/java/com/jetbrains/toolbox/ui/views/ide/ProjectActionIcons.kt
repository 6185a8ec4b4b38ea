/*
 * Three composables each draw one generic image key (folder, add, vcs) with a null content
 * description and the caller's modifier, which defaults to an empty one.
 */
package com.jetbrains.toolbox.ui.views.ide

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.ui.images.getImage
import org.jetbrains.crystal.Image

// The icons of the welcome screen's project actions; the caller gives their size.

@Composable
internal fun OpenIcon(modifier: Modifier = Modifier) = Image(GenericImageKeys.folder.getImage(), null, modifier)

@Composable
internal fun NewProjectIcon(modifier: Modifier = Modifier) = Image(GenericImageKeys.add.getImage(), null, modifier)

@Composable
internal fun CloneRepositoryIcon(modifier: Modifier = Modifier) = Image(GenericImageKeys.vcs.getImage(), null, modifier)
