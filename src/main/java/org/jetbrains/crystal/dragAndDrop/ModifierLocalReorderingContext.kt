package org.jetbrains.crystal.dragAndDrop

import androidx.compose.ui.modifier.modifierLocalOf

/**
 * we have saved reorderingContext in a modifier local
 */
val ModifierLocalReorderingContext = modifierLocalOf<ReorderingContext?>{null}
